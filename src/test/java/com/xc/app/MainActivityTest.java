/*
 * Robolectric tests that start MainActivity against a local base URL and act as the web page by
 * calling the adapter registered under "android" directly. They cover the first load and cookie
 * persistence, the scan, location and head-menu flows, the first-start consent dialog, and the
 * tips toast. Results that Android would deliver are fed back through shadow helpers. The main
 * looper is idled wherever work posted there must run before an assertion.
 */
package com.xc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xc.app.activity.AgreementActivity;
import com.xc.app.activity.components.HeadMenuActivity;
import com.xc.app.activity.components.scan.ScanCodeActivity;
import com.xc.app.activity.components.scan.utils.Constant;
import com.xc.app.adapter.JavaScriptAdapter;
import com.xc.app.config.Constants;
import com.xc.app.utils.TipsUtils;
import com.xc.tool.utils.AesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app as it starts, with the page's calls made through the interface MainActivity registers.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String URL = "http://localhost:8080";

    private MainActivity activity;
    private WebView webView;
    private JavaScriptAdapter page;

    @Before
    public void start() {
        // Must come before the activity is built, because onCreate loads and restores cookies for
        // whatever base URL is set at that point.
        Constants.setBasicUrl(URL);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.web_view);
        // The registered interface object itself, so each test calls it the way the page would.
        page = (JavaScriptAdapter) shadowOf(webView).getJavascriptInterface("android");
    }

    private String lastScript() {
        // Queued main-thread work runs first, so a script posted there has been evaluated before
        // the last one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void startLoadsThePageAndAnswersItsCalls() {
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals("true", page.getAndroid());
        page.setTitle("首页");
        assertEquals("首页", ((TextView) activity.findViewById(R.id.id_title)).getText().toString());
        String serialNo = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Device info arrives encrypted with AesUtils under Constants.appId. Once decrypted,
        // serialNo must be ANDROID_ID, and brand and model must match Build.
        JSONObject info = JSON.parseObject(AesUtils.decrypt(page.getDeviceInfo(), Constants.appId));
        assertEquals(serialNo, info.getString("serialNo"));
        assertEquals(Build.BRAND, info.getString("brand"));
        assertEquals(Build.MODEL, info.getString("model"));

        // the page's cookies are saved once it has loaded, and restored at the next start
        CookieManager.getInstance().setCookie(URL, "session=s1");
        // Calling onPageFinished directly triggers the save. Clearing all cookies afterwards shows
        // that the next start restores them rather than finding them still set.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);
        CookieManager.getInstance().removeAllCookies(null);
        // A second start with a "newsUrl" extra loads that page instead of the base URL.
        Intent tapped = new Intent(activity, MainActivity.class).putExtra("newsUrl", URL + "/news");
        MainActivity fromNews = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        assertEquals(URL + "/news", shadowOf((WebView) fromNews.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("session=s1", CookieManager.getInstance().getCookie(URL));
    }

    @Test
    public void scanResultReachesThePage() {
        page.scanQRCode();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanCodeActivity.class.getName(), scan.getComponent().getClassName());
        // The custom result code is what MainActivity's scan launcher checks; a plain RESULT_OK
        // would not reach the page.
        shadowOf(activity).receiveResult(scan, Constant.SCAN_CODE_RESULT_CODE,
            new Intent().putExtra(Constant.RESULT_STR, "it's"));
        // The value is escaped for a single-quoted script string, so it's becomes 'it\'s', which
        // the Java literal writes with a doubled backslash.
        assertEquals("javascript:window.adapter.scanCodeResult('it\\'s')", lastScript());
    }

    @Test
    public void locationAsksPermissionThenReachesThePage() throws InterruptedException {
        page.getLocation();
        // With no location permission granted yet, the call asks for it under
        // REQ_PERM_ACCESS_LOCATION.
        assertEquals(Constant.REQ_PERM_ACCESS_LOCATION, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // An enabled GPS provider with a known last location (longitude 114.25, latitude 30.5)
        // gives the adapter something to report.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(114.25);
        location.setLatitude(30.5);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // Calls the activity directly, which forwards this request code to the adapter's
        // locationResult.
        activity.onRequestPermissionsResult(Constant.REQ_PERM_ACCESS_LOCATION,
            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
            new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        String script = lastScript();
        assertTrue(script, script.startsWith("javascript:window.adapter.locationResult({"));
        // The JSON argument is cut out between the first '{' and the last '}' of the script.
        JSONObject result = JSON.parseObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
        assertEquals("114.25", result.getString("longitude"));
        assertEquals("30.5", result.getString("latitude"));
        assertEquals(LocationManager.GPS_PROVIDER, result.getString("provider"));

        // asked again with only approximate location granted, from the bridge's own thread as on a device
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Latitude moves to 31.5 so the second script can be told apart from the first.
        location.setLatitude(31.5);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Thread bridge = new Thread(page::getLocation);
        bridge.start();
        // Joined before reading, so everything the thread posted to the main looper is queued when
        // lastScript idles it.
        bridge.join();
        script = lastScript();
        assertEquals("31.5", JSON.parseObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1)).getString("latitude"));
    }

    /**
     * Opens the head menu from the header and returns it.
     */
    private HeadMenuActivity openMenu() {
        activity.findViewById(R.id.id_menu).performClick();
        // The click goes through menuLauncher, so the result has to be matched to this started
        // intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HeadMenuActivity.class.getName(), intent.getComponent().getClassName());
        // Built from that same intent so closeMenu can hand the result back against it.
        return Robolectric.buildActivity(HeadMenuActivity.class, intent).setup().get();
    }

    /**
     * Hands the menu's result back to MainActivity, as Android does when it closes.
     */
    private void closeMenu(HeadMenuActivity menu) {
        assertTrue(menu.isFinishing());
        ShadowActivity shadowMenu = shadowOf(menu);
        // Returns whatever code and intent the menu set before finishing, then idles the main
        // looper so the result callback has run.
        shadowOf(activity).receiveResult(menu.getIntent(), shadowMenu.getResultCode(), shadowMenu.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headMenuRefreshesInvitesAndCloses() {
        HeadMenuActivity menu = openMenu();
        menu.findViewById(R.id.menu_refresh).performClick();
        closeMenu(menu);
        // The refresh key reloads the WebView exactly once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        menu = openMenu();
        menu.findViewById(R.id.menu_invite).performClick();
        closeMenu(menu);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the real share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(webView.getUrl(), share.getStringExtra(Intent.EXTRA_TEXT));

        menu = openMenu();
        long now = SystemClock.uptimeMillis();
        // A touch at y 5000 closes the menu without a choice, so the result is RESULT_CANCELED and
        // MainActivity starts nothing.
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 5000, 0));
        closeMenu(menu);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(menu).getResultCode());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The user's answer to a permission prompt, delivered as Android delivers it.
     */
    private static void answerPermission(Activity activity, int requestCode, String permission, int grant) {
        // The extras use the names Activity reads when it turns a requestPermissions result into
        // onRequestPermissionsResult. Dispatching under the "@android:requestPermissions:" who
        // routes the result there.
        Intent answer = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode,
            Activity.RESULT_OK, answer);
    }

    @Test
    public void headMenuScanAsksConsentAndPermissions() {
        HeadMenuActivity menu = openMenu();
        menu.findViewById(R.id.menu_scan).performClick();
        // Confirming the menu's consent dialog leads on to the camera permission request.
        ShadowDialog.getLatestDialog().findViewById(R.id.xc_dialog_confirm).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(menu).getLastRequestedPermission();
        assertEquals(Constant.REQ_PERM_CAMERA, asked.requestCode);
        answerPermission(menu, Constant.REQ_PERM_CAMERA, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        // one toast, and the closing menu asks for nothing more
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("请至权限中心打开本应用的相机访问权限", ShadowToast.getTextOfLatestToast());
        // The same request object shows that no second permission prompt followed the denial.
        assertSame(asked, shadowOf(menu).getLastRequestedPermission());
        closeMenu(menu);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(menu).getResultCode());
        assertFalse(scanStarted());

        // With the camera already granted, the flow moves on to asking for external storage.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        menu = openMenu();
        menu.findViewById(R.id.menu_scan).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.xc_dialog_confirm).performClick();
        assertEquals(Constant.REQ_PERM_EXTERNAL_STORAGE, shadowOf(menu).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        answerPermission(menu, Constant.REQ_PERM_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            PackageManager.PERMISSION_GRANTED);
        closeMenu(menu);
        // Granting storage closes the menu with a result that makes MainActivity start
        // ScanCodeActivity.
        assertTrue(scanStarted());
    }

    /**
     * Whether ScanCodeActivity is among the activities started since the last look.
     */
    private boolean scanStarted() {
        boolean started = false;
        // Drains every started intent, so later checks see only new starts. An intent without a
        // component counts as not started.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started |= intent.getComponent() != null
                && ScanCodeActivity.class.getName().equals(intent.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void firstStartAsksConsentOnce() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView content = dialog.findViewById(R.id.xc_dialog_content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] agreement = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("《用户协议》", text.subSequence(text.getSpanStart(agreement[0]), text.getSpanEnd(agreement[0])).toString());
        agreement[0].onClick(content);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // AgreementActivity is built from the started intent. Its loaded URL is the base URL plus
        // "/agreement", with appId, redirectUri and state as query parameters.
        AgreementActivity agreementActivity = Robolectric.buildActivity(AgreementActivity.class, intent).setup().get();
        Uri loaded = Uri.parse(shadowOf(agreementActivity.webView).getLastLoadedUrl());
        assertEquals(URL + "/agreement", loaded.buildUpon().clearQuery().toString());
        assertEquals(Constants.appId, loaded.getQueryParameter("appId"));
        assertEquals("", loaded.getQueryParameter("redirectUri"));
        assertEquals("", loaded.getQueryParameter("state"));
        // dark status bar icons on its white status bar
        assertTrue(WindowCompat.getInsetsController(agreementActivity.getWindow(),
            agreementActivity.getWindow().getDecorView()).isAppearanceLightStatusBars());

        dialog.findViewById(R.id.xc_dialog_confirm).performClick();
        assertFalse(dialog.isShowing());
        // After confirming, a new MainActivity start shows no further dialog because the stored
        // flag skips it.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void tipsShowsAToastAndReturns() throws InterruptedException {
        Thread worker = new Thread(() -> TipsUtils.tips(activity, "已保存"));
        worker.start();
        // tips runs off the main thread and must return by itself. The main looper is idled only
        // afterwards, so a call that waited on the main thread would leave the worker alive after
        // two seconds.
        worker.join(2000);
        assertFalse("tips never returned", worker.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedConsentClosesTheApp() {
        ShadowDialog.getLatestDialog().findViewById(R.id.xc_dialog_cancel).performClick();
        // Refusing consent finishes MainActivity at once.
        assertTrue(activity.isFinishing());
    }
}
