/*
 * WebViewClient that shows a supplied error view when the main page fails to load. setError lets
 * callers hide the view again.
 */
package com.torvirex.suite;

import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BaseWebViewClient extends WebViewClient {
    private final View errorView;

    public BaseWebViewClient(View errorView) {
        this.errorView = errorView;
    }

    //显示或隐藏异常页
    public void setError(boolean error) {
        errorView.setVisibility(error ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Failed subresources such as images or scripts are ignored, so a page that did render is
        // not hidden behind the error view.
        if (request.isForMainFrame()) setError(true);
    }
}
