/*
 * Runs a popup menu that ends with a result code and a string for the caller to read. Refresh and
 * invite return at once. Scan first shows an XcDialog asking for consent to camera and storage
 * access. After consent it goes through initPermission, which requests one missing permission at a
 * time. onRequestPermissionsResult calls initPermission again after each grant until both are
 * held, and only then is the scan result returned. Any path that finishes without setResult leaves
 * the caller with RESULT_CANCELED.
 */
package com.xc.app.activity.components;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.xc.app.R;
import com.xc.app.activity.components.scan.utils.Constant;
import com.xc.app.activity.components.xcDialog.XcDialog;
import com.xc.app.activity.components.xcDialog.XcDialogConfig;
import com.xc.app.config.Constants;

import java.util.function.Supplier;

/**
 * Menu shown as its own activity. Each item closes it with RESULT_OK and a MENU_RESULT_KEY extra of
 * "refresh", "scan" or "invite" for the caller to act on.
 */
public class HeadMenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.head_menu);
        // The menu is as wide as the screen and only as tall as its items.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout menu_refresh = findViewById(R.id.menu_refresh);
        menu_refresh.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra(Constants.MENU_RESULT_KEY, "refresh");
            setResult(RESULT_OK, intent);
            finish();
        });

        LinearLayout menu_scan = findViewById(R.id.menu_scan);
        menu_scan.setOnClickListener(v -> {
            XcDialogConfig xcDialogConfig = new XcDialogConfig();
            xcDialogConfig.setTitle("提示")
                .setContent("扫一扫功能需要你开启相机和文件（相册）读写权限，不开启无法使用哦！")
                .setConfirm("同意").setCancel("取消")
                .setOnConfirm(confirmView -> {
                    // XcDialog is used through a shared INSTANCE, so it is dismissed here before
                    // the permission flow can finish this activity.
                    XcDialog.INSTANCE.dismissDialog();
                    // This callback runs right away only when both permissions are already
                    // granted. Otherwise the result is sent later from onRequestPermissionsResult.
                    initPermission(() -> {
                        Intent intent = new Intent();
                        intent.putExtra(Constants.MENU_RESULT_KEY, "scan");
                        setResult(RESULT_OK, intent);
                        finish();
                        return true;
                    });
                })
                .setOnCancel(cancelView -> {
                    // Cancel closes the menu without a result, so the caller sees RESULT_CANCELED.
                    XcDialog.INSTANCE.dismissDialog();
                    finish();
                });
            XcDialog.INSTANCE.showDialog(getContext(), xcDialogConfig);
        });

        LinearLayout menu_invite = findViewById(R.id.menu_invite);
        menu_invite.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra(Constants.MENU_RESULT_KEY, "invite");
            setResult(RESULT_OK, intent);
            finish();
        });
    }

    /**
     * Checks the camera first, then read-storage, and requests only the first permission that is
     * missing before returning. The Boolean the callback returns is ignored. For example, with the
     * camera granted and storage not, one storage prompt appears and the callback runs after the
     * answer.
     */
    private void initPermission(Supplier<Boolean> callback) {
        if (ActivityCompat.checkSelfPermission(this,
            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.CAMERA}, Constant.REQ_PERM_CAMERA);
            return;
        }
        if (ActivityCompat.checkSelfPermission(this,
            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, Constant.REQ_PERM_EXTERNAL_STORAGE);
            return;
        }
        callback.get();
    }


    /**
     * Runs after each system prompt. An empty grantResults means the prompt was dismissed without
     * a choice. A refusal closes the menu; otherwise it calls initPermission again, so the next
     * missing permission is requested or, when both are granted, "scan" is returned.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Constant.REQ_PERM_CAMERA:
                // 用户取消了权限弹窗
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "请至权限中心打开本应用的相机访问权限", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            // The camera case has no break, so a granted camera falls through. The same
            // grantResults[0] is tested again, passes, and control reaches initPermission, which
            // then asks for storage if needed.
            case Constant.REQ_PERM_EXTERNAL_STORAGE:
                // 用户取消了权限弹窗
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "请至权限中心打开本应用的文件读写权限", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
        }
        // Request codes other than these two also reach this call.
        initPermission(() -> {
            Intent intent = new Intent();
            intent.putExtra(Constants.MENU_RESULT_KEY, "scan");
            setResult(RESULT_OK, intent);
            finish();
            return true;
        });
    }

    /**
     * Only touches that no view in the layout handles arrive here, such as taps outside the rows.
     * They close the menu with no result set.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

    /**
     * Gives the dialog this activity as its Context.
     */
    private Context getContext() {
        return this;
    }
}
