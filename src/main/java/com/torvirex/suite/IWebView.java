/*
 * Contract hosts use to drive the web view without knowing its class; `WebViewFactory.newInstance`
 * hands out `BaseWebView` through it. Several methods match WebView's own signatures, so
 * `BaseWebView` meets them by inheritance.
 */
package com.torvirex.suite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public interface IWebView {
    /**
     * Appended to the default user agent after the version suffix.
     */
    String Android_UA = "_[torvirex-Android]";
    /**
     * Request code used both to start the file chooser and to match its result in
     * `onActivityResult`.
     */
    int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2;

    void init(final Object context, View errorView, SwipeRefreshLayout refreshLayout, ProgressBar progressBar);

    void removeAllViews();

    Context getViewContext();

    void loadUrl(String url);

    void onActivityResult(int requestCode, int resultCode, Intent intent);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void reload();

    Activity getActivity();

    void setBarElevation(float elevation);

    void scrollTo(int x, int y);

    void destroy();

    boolean canGoBack();

    void goBack();

    void setSwipeRefreshEnable(boolean enable);
}
