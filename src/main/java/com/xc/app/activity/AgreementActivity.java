/*
 * Shows the page named by the "url" intent extra in a WebView. onCreate turns the status bar white
 * with dark icons and has StringUtils.analysisParam fold appId and an empty redirectUri and state
 * into the URL. initWebView then loads that URL and sets up script, storage, cookie and layout
 * behaviour.
 */
package com.xc.app.activity;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.xc.app.R;
import com.xc.app.config.Constants;
import com.xc.tool.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class AgreementActivity extends AppCompatActivity {

    private ValueCallback<Uri[]> valueCallback;
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agreement_activity);
        getWindow().setStatusBarColor(Color.WHITE);
        // The controller may be null, so dark status bar icons are set only when one is returned;
        // without them the icons would be white on the white bar.
        WindowInsetsControllerCompat windowInsetsControllerCompat = ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        if (windowInsetsControllerCompat != null) {
            windowInsetsControllerCompat.setAppearanceLightStatusBars(true);
        }
        String url = getIntent().getStringExtra("url");
        Map<String, Object> urlParam = new HashMap<>();
        urlParam.put("appId", Constants.appId);
        urlParam.put("redirectUri", "");
        urlParam.put("state", "");
        url = StringUtils.analysisParam(url, urlParam);
        initWebView(url);
    }

    private void initWebView(String url) {
        webView = findViewById(R.id.agreementWebView);
        webView.loadUrl(url);
        WebSettings settings = webView.getSettings();
        // Fixing text zoom at 100 keeps the system font size setting from scaling the page text.
        settings.setTextZoom(100);
        settings.setBlockNetworkImage(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        // With both settings on, the page's viewport meta tag decides its layout width, and the
        // page starts zoomed out to fit the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        // WebView accepts no third-party cookies by default, so this is turned on for this view
        // only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        // This lets an HTTPS page load HTTP resources instead of having them blocked.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }
}
