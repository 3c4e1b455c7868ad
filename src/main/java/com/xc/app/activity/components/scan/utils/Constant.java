/*
 * Holds the intent extra keys, result code and request codes shared by the scan screens and
 * permission requests. HeadMenuActivity matches permission answers against REQ_PERM_CAMERA and
 * REQ_PERM_EXTERNAL_STORAGE.
 */
package com.xc.app.activity.components.scan.utils;

public interface Constant {
    public static final String REQUEST_SCAN_MODE = "ScanMode";

    /**
     * Combines the 256 and 512 bits into 768.
     */
    public static final int REQUEST_SCAN_MODE_ALL_MODE = 256 | 512;
    /**
     * 二维码扫描成功
     */
    public static final int SCAN_CODE_RESULT_CODE = 2;

    public static final String RESULT_STR = "ResultStr";

    /**
     * 摄像头权限申请
     */
    public static final int REQ_PERM_CAMERA = 11003;
    /**
     * 文件读写权限申请
     */
    public static final int REQ_PERM_EXTERNAL_STORAGE = 11004;

    /**
     * 定位权限申请
     */
    int REQ_PERM_ACCESS_LOCATION = 11005;

    /**
     * 录音权限申请
     */
    int REQ_RECORD_AUDIO = 11006;
}
