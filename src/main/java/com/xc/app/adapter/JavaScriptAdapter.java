/*
 * Bridges a WebView page and the native app: methods marked @JavascriptInterface are called from
 * page script, and results go back by evaluating window.adapter.<key>(...) in the same WebView.
 * setWebView and setActivity must be called before the bridge is used, since nearly every method
 * dereferences the held activity or webView. Location, QR scanning and socket work are started
 * here. Their results are pushed to the page through locationResult, scanCodeResult,
 * shopSocketResult, newsSocketMessage and userNewsListener, each ending in basicEventListener.
 * Socket state lives in static fields of ShopSocketService and NewsSocketService, not in this
 * class.
 */
package com.xc.app.adapter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.xc.app.MainActivity;
import com.xc.app.R;
import com.xc.app.activity.components.scan.ScanCodeActivity;
import com.xc.app.activity.components.scan.utils.Constant;
import com.xc.app.api.dto.UserNewsDto;
import com.xc.app.api.socket.NewsSocketService;
import com.xc.app.api.socket.ShopSocketService;
import com.xc.app.config.Constants;
import com.xc.app.enums.SocketStatus;
import com.xc.app.model.SocketModel;
import com.xc.app.utils.NewsUtils;
import com.xc.app.utils.SystemUtils;
import com.xc.tool.utils.JSONUtils;

import java.util.ArrayList;

public class JavaScriptAdapter {
    private MainActivity activity;
    private WebView webView;
    //定位管理器
    private LocationManager locationManager;
    // 位置监听
    private LocationListener locationListener = new LocationListener() {
        // All three callbacks are empty, so the position sent to the page is read from last-known
        // fixes in locationResult, not from these updates.
        @Override
        public void onLocationChanged(@NonNull Location location) {
        }
        @Override
        public void onProviderEnabled(@NonNull String provider) {
        }
        @Override
        public void onProviderDisabled(@NonNull String provider){
        }
    };

    /**
     * 关闭定位事件
     */
    public void removeLocation(){
        // locationManager is only assigned inside locationResult, so this does nothing until a
        // location request has reached that point.
        if(locationManager!=null)
        locationManager.removeUpdates(locationListener);
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String getAndroid() {
        // Returns the text "true" rather than a boolean, so page script can detect that it runs
        // inside the app.
        return "true";
    }

    /**
     * html界面传递的参数
     */
    @JavascriptInterface
    public void setAppMap(String json) {
        // Replaces the stored map with the parsed object; malformed JSON makes fastjson throw back
        // into the bridge call.
        Constants.setAppMap(JSON.parseObject(json));
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        return SystemUtils.getDeviceInfo(activity);
    }

    /**
     * The object is converted to text by JSONUtils.getStringByObject and inserted unquoted, so
     * that text is evaluated as a script expression.
     */
    public void addEventListener(String key, Object obj){
        this.basicEventListener(key, JSONUtils.getStringByObject(obj));
    }
    /**
     * Booleans and longs concatenate to true, false or plain digits, which are already valid JS
     * literals.
     */
    public void addEventListener(String key, boolean obj){
        this.basicEventListener(key, obj);
    }
    public void addEventListener(String key, long obj){
        this.basicEventListener(key, obj);
    }
    public void addEventListener(String key, String obj){
        // 转义后作为JS字符串字面量传入，避免内容破坏或注入脚本
        String escaped = String.valueOf(obj).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // Example: it's becomes 'it\'s', and a null argument becomes 'null', a string rather than
        // a JS null.
        this.basicEventListener(key, "'"+escaped+"'");
    }

    /**
     * Bridge calls run on a WebView background thread and evaluateJavascript must run on the UI
     * thread, hence the post. For example, key locationResult runs
     * window.adapter.locationResult({...}). obj is inserted as is, so callers must pass valid
     * literal text, and the callback only prints the key.
     */
    public void basicEventListener(String key, Object obj){
        webView.post(()->webView.evaluateJavascript("javascript:window.adapter."+key+"(" + obj + ")", s->System.out.println(key)));
    }

    /**
     * 动态设置标题
     **/
    @JavascriptInterface
    public void setTitle(String title){
        // The view update is moved to the UI thread; R.id.id_title must be in the activity's
        // current layout or findViewById returns null.
        activity.runOnUiThread(() -> {
            TextView titleTv = activity.findViewById(R.id.id_title);
            titleTv.setText(title);
            titleTv.setGravity(Gravity.CENTER);
        });
    }

    /**
     * 扫描二维码
     */
    @JavascriptInterface
    public void scanQRCode(){
        Intent intent = new Intent();
        intent.setClass(activity, ScanCodeActivity.class);
        // The result is handled by the activity's webScanLauncher callback, not here;
        // scanCodeResult is what forwards a scanned string to the page.
        activity.webScanLauncher.launch(intent);
    }

    @JavascriptInterface
    public String isOpenLocation(){
        // Uses a local manager, separate from the field, and answers "true" if either the GPS or
        // the network provider is enabled.
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return String.valueOf(locationManager!=null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)));
    }

    @JavascriptInterface
    public void openLocation(){
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Only opens the system settings screen; the page must call isOpenLocation again to learn
        // the outcome.
        activity.startActivity(intent);
    }
    /**
     * Not exposed to JS; getLocation runs it on the UI thread once permission is held. It
     * registers the listener on both providers (1000 ms, 1 m), then scans the enabled providers'
     * last known fixes, keeping the smallest accuracy radius, e.g. a 5 m GPS fix beats a 30 m
     * network fix.
     */
    public void locationResult(){
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if(locationManager==null)return;
        //权限检查
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without either permission it returns silently and the page gets no callback.
            return;
        }
        // 启用位置监听
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, locationListener);

        Location location = null;
        for (String provider : locationManager.getProviders(true)) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l != null && (location == null || l.getAccuracy() < location.getAccuracy())) {
                location = l;
            }
        }
        if(location==null){
            // With no cached fix on any provider the page is not notified.
            return;
        }

        // Longitude, latitude and provider are all sent as strings, not numbers.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("longitude", String.valueOf(location.getLongitude()));
        jsonObject.put("latitude", String.valueOf(location.getLatitude()));
        jsonObject.put("provider", String.valueOf(location.getProvider()));
        addEventListener("locationResult", jsonObject);
    }
    @JavascriptInterface
    public void getLocation() {
        // 权限检查
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Nothing reaches the page here; the answer comes to the activity's
            // onRequestPermissionsResult under Constant.REQ_PERM_ACCESS_LOCATION.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, Constant.REQ_PERM_ACCESS_LOCATION);
        }else {
            // Runs on the shared Constants.javaScriptAdapter instance, so the manager and listener
            // that removeLocation later uses belong to that instance.
            activity.runOnUiThread(() -> Constants.javaScriptAdapter.locationResult());
        }
    }
    public void scanCodeResult(String res){
        addEventListener("scanCodeResult", res);
    }

    @JavascriptInterface
    public String shopSocketStatus(String shopNo){
        SocketModel socketModel = ShopSocketService.socketModelMap.get(shopNo);
        if(socketModel!=null){
            return socketModel.getStatus().getStatus();
        }
        // A shop with no entry in the static map reports CLOSE's status string.
        return SocketStatus.CLOSE.getStatus();
    }
    @JavascriptInterface
    public void shopSocketConnect(String shopNo, String cipherText){
        // The service-wide status, not a per-shop one, gates the start: it is set to CONNECTING
        // before startService, so calls while it is anything but CLOSE are dropped.
        if(ShopSocketService.status.equals(SocketStatus.CLOSE)){
            ShopSocketService.status = SocketStatus.CONNECTING;
            Intent intent = new Intent(activity, ShopSocketService.class);
            intent.putExtra("shopNo", shopNo);
            intent.putExtra("cipherText", cipherText);
            activity.startService(intent);
        }
    }
    @JavascriptInterface
    public void shopSocketClose(String shopNo){
        // Closing also proceeds only while the service-wide status is CLOSE; a null shopNo closes
        // every shop in the map.
        if(ShopSocketService.status.equals(SocketStatus.CLOSE)){
            if(shopNo==null){
                // A copy of the key set is iterated so socketClose can change the map without
                // breaking the loop.
                for (String key : new ArrayList<>(ShopSocketService.socketModelMap.keySet())) {
                    ShopSocketService.socketClose(key);
                }
            }else {
                ShopSocketService.socketClose(shopNo);
            }
            // The service is stopped only once no shop entries remain.
            if(ShopSocketService.socketModelMap.size()==0){
                Intent intent = new Intent(activity, ShopSocketService.class);
                activity.stopService(intent);
            }
        }
    }

    public void shopSocketResult(String res){
        addEventListener("shopSocketResult", res);
    }

    @JavascriptInterface
    public void newsSocketConnect(String url){
        // A running service blocks a second start, so the url of a later call is ignored.
        if(!NewsUtils.isServiceRunning(activity, NewsSocketService.class)){
            Intent intent = new Intent(activity, NewsSocketService.class);
            intent.putExtra("url", url);
            activity.startService(intent);
        }
    }

    @JavascriptInterface
    public void newsSocketSend(String message){
        // Messages sent while the service is not running are dropped without notice.
        if(NewsUtils.isServiceRunning(activity, NewsSocketService.class)){
            //发送消息
            NewsSocketService.sendMessage(message);
        }
    }

    public void newsSocketMessage(Object message){
        // Strings that parse as JSON are forwarded as parsed values; others fall back to the raw
        // string, which toJSONString quotes. Example: hello becomes "hello" while {"a":1} stays an
        // object.
        Object value = message;
        if (message instanceof String) {
            try {
                value = JSON.parse((String) message);
            } catch (JSONException e) {
                value = message;
            }
        }
        this.basicEventListener("newsSocketMessage", JSON.toJSONString(value));
    }

    @JavascriptInterface
    public void newsSocketClose(){
        if(NewsUtils.isServiceRunning(activity, NewsSocketService.class)){
            Intent intent = new Intent(activity, NewsSocketService.class);
            activity.stopService(intent);
        }
    }

    public void userNewsListener(UserNewsDto userNewsDto){
        // The DTO goes through the Object overload, so it reaches the page as a script object.
        this.addEventListener("userNewsListener", userNewsDto);
    }
    @JavascriptInterface
    public void userNewsRefresh(){
        NewsUtils.sendNotice(activity,0L);
    }

}
