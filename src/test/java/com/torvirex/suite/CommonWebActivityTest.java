package com.torvirex.suite;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.torvirex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonWebActivityTest {
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<CommonWebActivity> controller;
    CommonWebActivity activity;
    BaseWebView web;
    WebChromeClient chrome;
    JsInterface jsi;

    private void start(String url) {
        Intent intent = new Intent(app, CommonWebActivity.class).putExtra("title", "标题").putExtra("url", url);
        controller = Robolectric.buildActivity(CommonWebActivity.class, intent).setup();
        activity = controller.get();
        ViewGroup swipe = activity.findViewById(R.id.swipe_refresh);
        for (int i = 0; i < swipe.getChildCount(); i++)
            if (swipe.getChildAt(i) instanceof BaseWebView) web = (BaseWebView) swipe.getChildAt(i);
        chrome = shadowOf(web).getWebChromeClient();
        jsi = (JsInterface) shadowOf(web).getJavascriptInterface("jsi");
    }

    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://example.com/"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    // 1. Web screen
    @Test
    public void webScreenLoadsUrlAndFollowsThePage() {
        start("https://example.com/");
        assertEquals("标题", activity.getTitle());
        assertEquals("https://example.com/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith("_v1" + IWebView.Android_UA));
        ProgressBar progress = activity.findViewById(R.id.web_progress);
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        web.swipeRefreshLayout.setRefreshing(true);
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(web.swipeRefreshLayout.isRefreshing());
        chrome.onReceivedTitle(web, "新闻网页");
        assertEquals("新闻", activity.getTitle());
    }

    @Test
    public void backGoesBackInHistoryThenClosesAndDestroyDestroysTheWebView() {
        start("https://example.com/");
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    // 2. Load error, 3. pull to refresh
    @Test
    public void mainPageErrorShowsErrorViewUntilPullToRefreshReloads() {
        start("https://example.com/");
        View error = activity.findViewById(R.id.web_error);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, request(false), null);
        assertEquals(View.GONE, error.getVisibility());
        client.onReceivedError(web, request(true), null);
        assertEquals(View.VISIBLE, error.getVisibility());
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener)
                ReflectionHelpers.getField(web.swipeRefreshLayout, "mListener")).onRefresh();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void refreshOnlyAtTopOffForPreUrlsAndSwitchedByThePage() {
        start("https://example.com/?a=1&pre_x");
        assertFalse(web.swipeRefreshLayout.isEnabled());
        web.scrollTo(0, 0);
        assertFalse(web.swipeRefreshLayout.isEnabled());
        start("file:///android_asset/index.html?a=1&pre_x");
        assertTrue(web.swipeRefreshLayout.isEnabled());
        web.scrollTo(0, 300);
        assertFalse(web.swipeRefreshLayout.isEnabled());
        web.scrollTo(0, 0);
        assertTrue(web.swipeRefreshLayout.isEnabled());
        jsi.canScrollRefresh(0);
        assertFalse(web.swipeRefreshLayout.isEnabled());
        jsi.canScrollRefresh(1);
        assertTrue(web.swipeRefreshLayout.isEnabled());
    }

    // 4. New window
    @Test
    public void windowOpenStartsAnotherScreenOnItsUrl() {
        start("https://example.com/");
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = web.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(web, false, true, message));
        WebView child = ((WebView.WebViewTransport) message.obj).getWebView();
        assertTrue(shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, "https://example.com/b?x=1&alone_"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommonWebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("加载中...", next.getStringExtra("title"));
        assertEquals("https://example.com/b?x=1&alone_", next.getStringExtra("url"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_DOCUMENT, next.getFlags());
    }

    @Test
    public void openWindowPlainFromActivityAndAsNewTaskFromApplication() {
        start("https://example.com/");
        WebViewFactory.openWindow(activity, "https://example.com/c");
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getFlags());
        WebViewFactory.openWindow(app, "https://example.com/d");
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shadowOf(app).getNextStartedActivity().getFlags());
    }

    // 5. Upload from the page
    private List<Uri[]> results = new ArrayList<>();

    private boolean choose(boolean capture, String... types) {
        return chrome.onShowFileChooser(web, results::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(types[0]); }
        });
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    private void pick(int resultCode, Intent data) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), resultCode, data);
    }

    @Test
    public void uploadGivesThePageTheCapturedPhotoAsContentUri() throws Exception {
        start("https://example.com/");
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(choose(false, "image/*", "video/*"));
        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(2, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        try (FileOutputStream out = new FileOutputStream(web.imgPath)) {
            out.write(1);
        }
        pick(Activity.RESULT_OK, null);
        Uri uri = results.get(0)[0];
        assertEquals("content", uri.getScheme());
        assertEquals("com.torvirex.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(new File(web.imgPath).getName()));
    }

    @Test
    public void uploadAsksForMissingPermissionsAndChoosesByTypeAndCapture() {
        start("https://example.com/");
        grant(Manifest.permission.CAMERA);
        assertFalse(choose(false, "image/*"));
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(choose(false, "image/*"));
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        choose(true, "image/*");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
        choose(true, "video/*");
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void uploadResultsPickedFilesOrNothingAndDeletesEmptyCaptures() throws Exception {
        start("https://example.com/");
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri a = Uri.parse("content://media/1"), b = Uri.parse("content://media/2");
        Intent clip = new Intent();
        clip.setClipData(ClipData.newRawUri(null, a));
        clip.getClipData().addItem(new ClipData.Item(b));
        choose(false, "*/*");
        pick(Activity.RESULT_OK, clip);
        choose(false, "*/*");
        pick(Activity.RESULT_OK, new Intent().setData(b));
        choose(false, "*/*");
        new File(web.imgPath).createNewFile();
        pick(Activity.RESULT_CANCELED, null);
        assertFalse(new File(web.imgPath).exists());
        assertArrayEquals(new Uri[]{a, b}, results.get(0));
        assertArrayEquals(new Uri[]{b}, results.get(1));
        assertEquals(0, results.get(2).length);
    }

    // 6. Permissions for the page
    @Test
    public void pagePermissionsAreGrantedOrDeniedAndAskedAndTheResultGoesBack() {
        start("https://example.com/");
        List<String> answers = new ArrayList<>();
        PermissionRequest camera = new PermissionRequest() {
            public Uri getOrigin() { return null; }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answers.add("grant"); }
            public void deny() { answers.add("deny"); }
        };
        GeolocationPermissions.Callback geo = (origin, allow, retain) -> answers.add("geo " + allow);
        chrome.onPermissionRequest(camera);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        chrome.onGeolocationPermissionsShowPrompt("https://example.com", geo);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.PERMISSION_DENIED, jsi.checkSelfPermission(Manifest.permission.CAMERA));
        grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(PackageManager.PERMISSION_GRANTED, jsi.checkSelfPermission(Manifest.permission.CAMERA));
        chrome.onPermissionRequest(camera);
        chrome.onGeolocationPermissionsShowPrompt("https://example.com", geo);
        assertEquals(Arrays.asList("deny", "geo false", "grant", "geo true"), answers);
        jsi.requestPermission(Manifest.permission.RECORD_AUDIO);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1024, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertEquals("window.PermissionCallback([0])", shadowOf(web).getLastEvaluatedJavascript());
    }
}
