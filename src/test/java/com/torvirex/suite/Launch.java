/*
 * Builds one CommonWebActivity under Robolectric for the url system property, or about:blank when
 * it is unset. It then finds the web view among the refresh layout's children and prints the
 * screen title, the last loaded url and the user agent. Nothing is asserted; the output is the
 * whole result.
 */
package com.torvirex.suite;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torvirex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The start: Robolectric hosts the app; run with mvn -q test -Dtest=Launch -Durl=... */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonWebActivity.class)
                .putExtra("title", "Torvirex").putExtra("url", System.getProperty("url", "about:blank"));
        CommonWebActivity activity = Robolectric.buildActivity(CommonWebActivity.class, intent).setup().get();
        ViewGroup swipe = activity.findViewById(R.id.swipe_refresh);
        WebView webView = null;
        // The last WebView child wins; if there is none, webView stays null.
        for (int i = 0; i < swipe.getChildCount(); i++)
            if (swipe.getChildAt(i) instanceof WebView) webView = (WebView) swipe.getChildAt(i);
        System.out.println("title: " + activity.getTitle());
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("user agent: " + webView.getSettings().getUserAgentString());
    }
}
