/*
 * Bridge object that page scripts call through the name set in `BaseWebView.init`. Each
 * `@JavascriptInterface` method forwards to the hosting `IWebView`, to shared preferences or to
 * the push SDK. Some calls, like `requestPermission`, only finish when the host passes results
 * back into the web view.
 */
package com.torvirex.suite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import com.torvirex.App;
import com.torvirex.util.BaseInfo;

public class JsInterface {
    IWebView baseWebView;

    public JsInterface(IWebView baseWebView) {
        this.baseWebView = baseWebView;
    }

    @JavascriptInterface
    public void closeWindow() {
        Intent intent = new Intent();
        // Only sends the broadcast; whichever receiver listens for this action decides what
        // closes.
        intent.setAction(BaseInfo.action_finish_activity);
        baseWebView.getViewContext().sendBroadcast(intent);
    }

    @JavascriptInterface
    public void canScrollRefresh(int on) {
        // 1 enables pull-to-refresh and any other value disables it, until the next scroll or
        // `loadUrl` resets it.
        baseWebView.setSwipeRefreshEnable(on == 1);
    }

    @JavascriptInterface
    public void setBarElevation(float elevation) {
        baseWebView.setBarElevation(elevation);
    }

    @JavascriptInterface
    public void setLandView(boolean isLand) {
        if (isLand) baseWebView.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横
        else baseWebView.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @JavascriptInterface
    public void login(String uid) {
        // Stores the privacy agreement flag and the user id asynchronously through `apply`. The
        // push SDK is initialised at most once, guarded by the `App.JPushInit` flag, and every
        // login sets the alias to the user id with sequence 0.
        SharedPreferences.Editor editor = baseWebView.getViewContext().getSharedPreferences(BaseInfo.SharedPreferencesUser, Context.MODE_PRIVATE).edit();
        editor.putBoolean(BaseInfo.sp_privacy_agree, true);
        editor.putString(BaseInfo.sp_uid, uid);
        editor.apply();
        //极光推送
        if (!App.JPushInit) {
            JCollectionAuth.enableAutoWakeup(baseWebView.getViewContext(), false);
            JPushInterface.setDebugMode(true);
            JPushInterface.init(baseWebView.getViewContext());
            JPushInterface.setAlias(baseWebView.getViewContext(), 0, uid);
            App.JPushInit = true;
        } else JPushInterface.setAlias(baseWebView.getViewContext(), 0, uid);
    }

    @JavascriptInterface
    public void logout(String uid) {
        // The `uid` argument is not used. Alias removal and notification clearing happen only if
        // an earlier login initialised push.
        if (App.JPushInit) {
            JPushInterface.deleteAlias(baseWebView.getViewContext(), 0);
            JPushInterface.clearAllNotifications(baseWebView.getViewContext());
        }
    }

    @JavascriptInterface
    public void share(String url) {
        // The URL opens in an external app only if some activity resolves it; otherwise the call
        // does nothing.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (baseWebView.getViewContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0)
            baseWebView.getViewContext().startActivity(intent);
    }

    @JavascriptInterface
    public void quit() {
        baseWebView.getActivity().finish();
    }

    @JavascriptInterface
    public int checkSelfPermission(String permission) {
        // Returns the PackageManager constant for the permission: 0 if granted, -1 if denied.
        return baseWebView.getActivity().checkSelfPermission(permission);
    }

    @JavascriptInterface
    public void requestPermission(String permission) {
        // The answer comes back through the host to `BaseWebView.onRequestPermissionsResult`,
        // which calls `window.PermissionCallback`.
        baseWebView.getActivity().requestPermissions(new String[]{permission}, 1024);
    }

    @JavascriptInterface
    public String getClient() {
        return "android";
    }
}
