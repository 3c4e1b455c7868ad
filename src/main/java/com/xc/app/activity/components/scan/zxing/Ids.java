/*
 * Seven distinct int codes, 1001 to 1007, named for decode, preview, quit and result events, used
 * to tell messages apart.
 */
package com.xc.app.activity.components.scan.zxing;

public class Ids {
    public static final int DECODE = 1001;
    public static final int DECODE_FAILED = 1002;
    public static final int DECODE_SUCCEEDED = 1003;
    public static final int QUIT = 1004;
    public static final int RESTART_PREVIEW = 1005;
    public static final int RETURN_SCAN_RESULT = 1006;
    public static final int DECODE_ERROR = 1007;
}
