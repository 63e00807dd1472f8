/*
 * Screen that shows one web page. It gets a web view from WebViewFactory, places it in the
 * pull-to-refresh layout, and loads the title and url extras from the starting intent. Activity
 * results, permission results and back presses are passed on to that web view. A receiver for
 * BaseInfo.action_finish_activity finishes every open instance at once. The receiver is registered
 * in onCreate and unregistered in onDestroy, before the web view is destroyed.
 */
package com.torvirex.suite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvirex.R;
import com.torvirex.util.BaseInfo;

public class CommonWebActivity extends Activity {
    private IWebView webView;
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_web);
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        ProgressBar progressBar = findViewById(R.id.web_progress);
        webView = WebViewFactory.newInstance(this);
        // The factory's result is cast to View, so every IWebView it returns must be a View
        // subclass, or this line throws.
        swipeRefreshLayout.addView((View) webView);
        webView.init(this, findViewById(R.id.web_error), swipeRefreshLayout, progressBar);
        setTitle(getIntent().getStringExtra("title"));
        webView.loadUrl(getIntent().getStringExtra("url"));
        //关闭所有网页
        IntentFilter filter = new IntentFilter(BaseInfo.action_finish_activity);
        // RECEIVER_NOT_EXPORTED exists only from Android 13, so older versions take the
        // two-argument call; with it, only this app can deliver the finish broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(finishReceiver, filter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        webView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        webView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first; the screen closes only when there is no history left.
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        webView.destroy();
        super.onDestroy();
    }
}
