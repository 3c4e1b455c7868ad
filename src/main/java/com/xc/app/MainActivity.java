/*
 * Hosts the app's web page in a WebView and ties it to native features through one adapter held
 * statically in Constants. onCreate points that adapter at this activity and its WebView,
 * registers it as the page's "android" object, restores cookies, then loads either the "newsUrl"
 * extra or the base URL. Results from the scanner, the head menu and location permission prompts
 * come back here and either go to the adapter or are handled directly. On first start a consent
 * dialog is shown, and refusing it finishes the activity.
 */
package com.xc.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.xc.app.activity.AgreementActivity;
import com.xc.app.activity.components.HeadMenuActivity;
import com.xc.app.activity.components.scan.ScanCodeActivity;
import com.xc.app.activity.components.scan.utils.Constant;
import com.xc.app.activity.components.xcDialog.XcDialog;
import com.xc.app.activity.components.xcDialog.XcDialogConfig;
import com.xc.app.config.Constants;
import com.xc.app.utils.TokenUtils;

/**
 * 主界面：标题栏和网页，网页通过"android"接口调用JavaScriptAdapter
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Public, unlike menuLauncher, so it can be launched from outside this class. Both launchers
     * are registered in onCreate, before the activity starts, as the Activity Result API requires.
     */
    public ActivityResultLauncher<Intent> webScanLauncher;
    private ActivityResultLauncher<Intent> menuLauncher;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        //扫码结果
        webScanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // ScanCodeActivity finishes with its own SCAN_CODE_RESULT_CODE rather than RESULT_OK,
            // so backing out (RESULT_CANCELED) sends nothing to the page.
            if (result.getResultCode() == Constant.SCAN_CODE_RESULT_CODE && result.getData() != null) {
                Constants.javaScriptAdapter.scanCodeResult(result.getData().getStringExtra(Constant.RESULT_STR));
            }
        });
        //菜单结果
        menuLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // A dismissed menu, or any result that isn't RESULT_OK with data, is ignored. An
            // unknown key also falls through every branch below.
            if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                return;
            }
            String key = result.getData().getStringExtra(Constants.MENU_RESULT_KEY);
            if ("refresh".equals(key)) {
                webView.reload();
            } else if ("scan".equals(key)) {
                webScanLauncher.launch(new Intent(this, ScanCodeActivity.class));
            } else if ("invite".equals(key)) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Shares the URL of the page shown now, not the base URL, through the system
                // chooser.
                intent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
                startActivity(Intent.createChooser(intent, "邀请"));
            }
        });
        findViewById(R.id.id_menu).setOnClickListener(v -> menuLauncher.launch(new Intent(this, HeadMenuActivity.class)));

        webView = findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Cookies are saved after every finished page load so that the next start can restore
        // them.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                //保存Cookie
                TokenUtils.cookieHandle(MainActivity.this, Constants.getBasicUrl(), false);
            }
        });
        // The adapter is shared and held statically, so it must be pointed at this activity and
        // WebView before the page can reach it.
        Constants.javaScriptAdapter.setActivity(this);
        Constants.javaScriptAdapter.setWebView(webView);
        webView.addJavascriptInterface(Constants.javaScriptAdapter, "android");
        //恢复Cookie
        TokenUtils.cookieHandle(this, Constants.getBasicUrl(), true);
        // Cookies are restored above, before any load, so the first request already carries them.
        String newsUrl = getIntent().getStringExtra("newsUrl");
        webView.loadUrl(newsUrl != null ? newsUrl : Constants.getBasicUrl());
        showAgreement();
    }

    /**
     * 首次启动时的用户协议
     */
    private void showAgreement() {
        // Consent is kept as "agree" in the private "agreement" preferences and is set only on
        // confirm, so the dialog appears on every start until the user agrees.
        SharedPreferences sp = getSharedPreferences("agreement", MODE_PRIVATE);
        if (sp.getBoolean("agree", false)) {
            return;
        }
        XcDialogConfig xcDialogConfig = new XcDialogConfig();
        xcDialogConfig.setTitle("提示")
            .setContent("请阅读并同意《用户协议》后使用本应用。")
            .setConfirm("同意").setCancel("不同意")
            .setOnCustom("《用户协议》", v -> {
                // Opens the base URL plus "/agreement" in AgreementActivity and leaves the dialog
                // open behind it.
                Intent intent = new Intent(this, AgreementActivity.class);
                intent.putExtra("url", Constants.getBasicUrl() + "/agreement");
                startActivity(intent);
            })
            .setOnConfirm(v -> {
                sp.edit().putBoolean("agree", true).apply();
                XcDialog.INSTANCE.dismissDialog();
            })
            .setOnCancel(v -> {
                XcDialog.INSTANCE.dismissDialog();
                // Refusing closes this screen with the flag still unset.
                finish();
            });
        XcDialog.INSTANCE.showDialog(this, xcDialogConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // locationResult checks the permissions itself.
        if (requestCode == Constant.REQ_PERM_ACCESS_LOCATION) {
            Constants.javaScriptAdapter.locationResult();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter outlives this activity because it is held in Constants, so its
        // removeLocation is called here.
        Constants.javaScriptAdapter.removeLocation();
    }
}
