/*
 * Shows a camera preview and hands decoding to a CameraScanner attached to the preview surface. On
 * the first decoded code it returns the text under RESULT_STR with SCAN_CODE_RESULT_CODE and
 * finishes. Errors only show their message, and the rescan button reopens the camera.
 */
package com.xc.app.activity.components.scan;

import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;
import com.xc.app.R;
import com.xc.app.activity.components.scan.utils.Constant;
import com.xc.app.activity.components.scan.zxing.CameraScanner;
import com.xc.app.activity.components.scan.zxing.ScanListener;

import butterknife.BindView;

/**
 * 扫一扫：相机预览交给ZXing解码，结果以SCAN_CODE_RESULT_CODE返回
 */
public class ScanCodeActivity extends AppCompatActivity implements ScanListener {

    /**
     * These fields stay non-private because ButterKnife's generated binding assigns them directly.
     * They are null until the binding is created in onCreate.
     */
    @BindView(R.id.service_register_rescan)
    Button rescan;
    @BindView(R.id.scan_image)
    ImageView scan_image;
    @BindView(R.id.id_return)
    ImageView authorize_return;
    @BindView(R.id.id_title)
    TextView title;
    @BindView(R.id.scan_hint)
    TextView scan_hint;
    @BindView(R.id.tv_scan_result)
    TextView tv_scan_result;

    private ScanCodeActivity_ViewBinding binding;
    private CameraScanner cameraScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_code_activity);
        // Must run after setContentView and before any bound view below is used.
        binding = new ScanCodeActivity_ViewBinding(this);
        title.setText("扫一扫");
        scan_hint.setText("将二维码放入框内，即可自动扫描");
        authorize_return.setOnClickListener(v -> finish());
        SurfaceView surfaceView = findViewById(R.id.scan_surface);
        cameraScanner = new CameraScanner(this);
        // The camera opens only once the surface exists, through the scanner's surfaceCreated.
        surfaceView.getHolder().addCallback(cameraScanner);
        rescan.setOnClickListener(v -> {
            tv_scan_result.setText("");
            // Closing and reopening the camera also restarts frame requests, for example after an
            // error.
            cameraScanner.restart(surfaceView.getHolder());
        });
    }

    @Override
    public void scanResult(Result rawResult, Bundle rawBundle) {
        scan_image.setImageBitmap(rawBundle.getParcelable(CameraScanner.THUMBNAIL));
        tv_scan_result.setText(rawResult.getText());
        Intent intent = new Intent();
        intent.putExtra(Constant.RESULT_STR, rawResult.getText());
        // The result is set before finish so the caller's launcher receives it.
        setResult(Constant.SCAN_CODE_RESULT_CODE, intent);
        finish();
    }

    @Override
    public void scanError(Exception e) {
        tv_scan_result.setText(e.getMessage());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera and ends the decode thread before the views are unbound.
        cameraScanner.quit();
        binding.unbind();
    }
}
