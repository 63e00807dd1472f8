/*
 * Robolectric tests that drive CommonWebActivity through its web view's shadow. Each test first
 * calls start(url), which fills the shared controller, activity, web, chrome and jsi fields. The
 * tests then call the chrome client, web view client, download listener or the page bridge
 * registered as "jsi" directly. They check the views, started intents, requested permissions,
 * stored preferences and push stub state that result. Calling start again replaces those fields
 * with the newer screen, while the older activity stays open.
 */
package com.torvirex.suite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.torvirex.App;
import com.torvirex.R;
import com.torvirex.util.BaseInfo;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebSettings;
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

    /**
     * Builds the screen for url with title 标题 and runs it up to resumed. It keeps the last
     * BaseWebView child of the refresh layout, and takes the chrome client the web view installed
     * and the object it exposed to JavaScript under the name jsi, which must be a JsInterface for
     * the cast to hold.
     */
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

    /**
     * Minimal request whose only varying answer is isForMainFrame, since that alone decides
     * whether BaseWebViewClient shows the error view.
     */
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

    // Web screen
    @Test
    public void webScreenLoadsUrlAndFollowsThePage() {
        start("https://example.com/");
        assertEquals("标题", activity.getTitle());
        assertEquals("https://example.com/", shadowOf(web).getLastLoadedUrl());
        // endsWith lets the default agent keep whatever prefix it has, while requiring "_v1"
        // followed by IWebView.Android_UA at the very end.
        assertTrue(web.getSettings().getUserAgentString().endsWith("_v1" + IWebView.Android_UA));
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.getSettings().getMixedContentMode());
        ProgressBar progress = activity.findViewById(R.id.web_progress);
        // At 40 the bar must be visible and show 40. Refreshing is then forced on so that reaching
        // 100 can be seen both hiding the bar and ending the spinner.
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        web.swipeRefreshLayout.setRefreshing(true);
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(web.swipeRefreshLayout.isRefreshing());
        // The page title 新闻网页 is expected to appear on the screen as 新闻, not verbatim.
        chrome.onReceivedTitle(web, "新闻网页");
        assertEquals("新闻", activity.getTitle());
    }

    @Test
    public void backGoesBackInHistoryThenClosesAndDestroyDestroysTheWebView() {
        start("https://example.com/");
        // setCanGoBack sets what canGoBack reports. With true, back calls goBack once and the
        // screen stays; with false, back finishes the screen.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Destroying through the controller runs onDestroy, which must reach the web view's
        // destroy.
        controller.destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    // Load error and pull to refresh
    @Test
    public void mainPageErrorShowsErrorViewUntilPullToRefreshReloads() {
        start("https://example.com/");
        View error = activity.findViewById(R.id.web_error);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The error object is null here, so the client must not read it. A subresource failure
        // keeps the error view GONE; only the main-frame failure makes it VISIBLE.
        client.onReceivedError(web, request(false), null);
        assertEquals(View.GONE, error.getVisibility());
        client.onReceivedError(web, request(true), null);
        assertEquals(View.VISIBLE, error.getVisibility());
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener)
                ReflectionHelpers.getField(web.swipeRefreshLayout, "mListener")).onRefresh();
        // The refresh listener, fetched just above from SwipeRefreshLayout's private mListener
        // field because the layout has no public way to fire it, must reload exactly once and hide
        // the error view.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void refreshOnlyAtTopOffForPreUrlsAndSwitchedByThePage() {
        // An http url carrying pre_x keeps refresh off, even at scroll position 0.
        start("https://example.com/?a=1&pre_x");
        assertFalse(web.swipeRefreshLayout.isEnabled());
        web.scrollTo(0, 0);
        assertFalse(web.swipeRefreshLayout.isEnabled());
        // Loading a url without that marker lifts the block. Scrolling to 300 and back to 0 then
        // turns refresh on.
        web.loadUrl("https://example.com/next");
        web.scrollTo(0, 300);
        web.scrollTo(0, 0);
        assertTrue(web.swipeRefreshLayout.isEnabled());
        start("file:///android_asset/index.html?a=1&pre_x");
        assertTrue(web.swipeRefreshLayout.isEnabled());
        web.scrollTo(0, 300);
        assertFalse(web.swipeRefreshLayout.isEnabled());
        web.scrollTo(0, 0);
        assertTrue(web.swipeRefreshLayout.isEnabled());
        // The page can also switch refresh itself through the bridge: 0 turns it off, 1 turns it
        // on.
        jsi.canScrollRefresh(0);
        assertFalse(web.swipeRefreshLayout.isEnabled());
        jsi.canScrollRefresh(1);
        assertTrue(web.swipeRefreshLayout.isEnabled());
    }

    // New window
    @Test
    public void windowOpenStartsAnotherScreenOnItsUrl() {
        start("https://example.com/");
        // The new window travels as a WebViewTransport inside the message. onCreateWindow must
        // return true and put a child web view into it.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = web.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(web, false, true, message));
        WebView child = ((WebView.WebViewTransport) message.obj).getWebView();
        // The child does not load its first url. shouldOverrideUrlLoading returns true, and the
        // url opens in a new CommonWebActivity titled 加载中... whose flags are exactly
        // FLAG_ACTIVITY_NEW_DOCUMENT.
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
        // From an activity, openWindow adds no flags (0). From the application it must add
        // FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a
        // non-activity context.
        WebViewFactory.openWindow(activity, "https://example.com/c");
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getFlags());
        WebViewFactory.openWindow(app, "https://example.com/d");
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shadowOf(app).getNextStartedActivity().getFlags());
    }

    // Upload from the page
    private List<Uri[]> results = new ArrayList<>();

    /**
     * Opens the page's file chooser in multiple mode with the given accept types and capture flag.
     * results::add plays the page callback, so each delivered Uri[] is appended to results in call
     * order. Returns what onShowFileChooser returned, which the tests expect to be false while
     * permissions are missing.
     */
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

    /**
     * Grants at the application level, which is where the activity's permission checks look.
     */
    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * Answers the oldest queued started activity with resultCode and data; getNextStartedActivity
     * also removes it from the queue. The result travels through
     * CommonWebActivity.onActivityResult to the web view.
     */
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
        // One byte is written so the capture file is not empty; the cancel test shows that an
        // empty capture is deleted instead of returned.
        try (FileOutputStream out = new FileOutputStream(web.imgPath)) {
            out.write(1);
        }
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // RESULT_OK with null data counts as a capture. The page gets the same content uri that
        // the first extra intent handed the camera as EXTRA_OUTPUT: authority
        // com.torvirex.fileprovider, path ending in the capture file's name.
        pick(Activity.RESULT_OK, null);
        Uri uri = results.get(0)[0];
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), uri);
        assertEquals("content", uri.getScheme());
        assertEquals("com.torvirex.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(new File(web.imgPath).getName()));
    }

    @Test
    public void uploadAsksForMissingPermissionsAndChoosesByTypeAndCapture() {
        start("https://example.com/");
        grant(Manifest.permission.CAMERA);
        // With only CAMERA granted, choose returns false and asks, through the platform permission
        // activity, for WRITE_EXTERNAL_STORAGE and READ_EXTERNAL_STORAGE, in that order.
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
        // Three rounds, read back in order. A ClipData with a and b gives [a, b]; plain data b
        // gives [b]; a cancel gives an empty array, never null.
        choose(false, "*/*");
        pick(Activity.RESULT_OK, clip);
        choose(false, "*/*");
        pick(Activity.RESULT_OK, new Intent().setData(b));
        choose(false, "*/*");
        // An empty capture file is created just before the cancel, so its deletion can be checked.
        new File(web.imgPath).createNewFile();
        pick(Activity.RESULT_CANCELED, null);
        assertFalse(new File(web.imgPath).exists());
        assertArrayEquals(new Uri[]{a, b}, results.get(0));
        assertArrayEquals(new Uri[]{b}, results.get(1));
        assertEquals(0, results.get(2).length);
    }

    // Permissions for the page
    @Test
    public void pagePermissionsAreGrantedOrDeniedAndAskedAndTheResultGoesBack() {
        start("https://example.com/");
        List<String> answers = new ArrayList<>();
        PermissionRequest camera = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://example.com"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answers.add("grant"); }
            public void deny() { answers.add("deny"); }
        };
        GeolocationPermissions.Callback geo = (origin, allow, retain) -> answers.add("geo " + allow);
        // CAMERA is not granted yet, so this request is denied (the first "deny") and Android is
        // asked for CAMERA.
        chrome.onPermissionRequest(camera);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Likewise, location is not granted, so the callback gets false and ACCESS_FINE_LOCATION
        // is requested.
        chrome.onGeolocationPermissionsShowPrompt("https://example.com", geo);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.PERMISSION_DENIED, jsi.checkSelfPermission(Manifest.permission.CAMERA));
        grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(PackageManager.PERMISSION_GRANTED, jsi.checkSelfPermission(Manifest.permission.CAMERA));
        // Now granted: the camera request waits on a dialog instead of answering, while
        // geolocation is allowed at once ("geo true").
        chrome.onPermissionRequest(camera);
        chrome.onGeolocationPermissionsShowPrompt("https://example.com", geo);
        assertEquals(Arrays.asList("deny", "geo false", "geo true"), answers);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message must start with the requesting origin.
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("https://example.com"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog button clicks reach their listeners through the main looper, so it is idled
        // before the answers are read.
        shadowOf(Looper.getMainLooper()).idle();
        chrome.onPermissionRequest(camera);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("deny", "geo false", "geo true", "grant", "deny"), answers);
        // The bridge asks Android for any named permission.
        jsi.requestPermission(Manifest.permission.RECORD_AUDIO);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A result with request code 1024 must be passed on to the page as
        // window.PermissionCallback with the grant array, [0] here since PERMISSION_GRANTED is 0.
        activity.onRequestPermissionsResult(1024, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertEquals("window.PermissionCallback([0])", shadowOf(web).getLastEvaluatedJavascript());
    }

    // Downloads and sharing
    private void viewer(String url) {
        // Makes exactly this url resolvable for ACTION_VIEW, so a lookup for a viewer finds one.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void downloadOpensInAViewerUnlessBlobOrNoneViewsIt() {
        start("https://example.com/");
        DownloadListener download = shadowOf(web).getDownloadListener();
        // With no viewer registered, the download starts nothing.
        download.onDownloadStart("https://example.com/a.apk", "", "", "", 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        viewer("https://example.com/a.apk");
        viewer("blob:https://example.com/1");
        // A blob: url is never opened, even though a viewer resolves it.
        download.onDownloadStart("blob:https://example.com/1", "", "", "", 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An ordinary url with a viewer is handed off in a started intent whose data is that url.
        download.onDownloadStart("https://example.com/a.apk", "", "", "", 1);
        assertEquals("https://example.com/a.apk", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareOpensTheUrlOnlyWhereAViewerExists() {
        start("https://example.com/");
        // Share follows the same rule as downloads: nothing starts until a viewer exists for the
        // url.
        jsi.share("https://example.com/s");
        assertNull(shadowOf(activity).getNextStartedActivity());
        viewer("https://example.com/s");
        jsi.share("https://example.com/s");
        assertEquals("https://example.com/s", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    // Closing from the page
    @Test
    public void closeWindowClosesEveryScreenAndQuitTheCurrentOne() {
        start("https://example.com/1");
        CommonWebActivity first = activity;
        start("https://example.com/2");
        // closeWindow must finish both open screens, the older one included. The main looper is
        // idled first so that queued deliveries, such as the finish-all broadcast, arrive.
        jsi.closeWindow();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing() && activity.isFinishing());
        start("https://example.com/3");
        // quit finishes the current screen with no looper idle needed.
        jsi.quit();
        assertTrue(activity.isFinishing());
    }

    // Push account
    @Test
    public void loginStartsPushOnceThenOnlySetsAliasAndLogoutDeletesIt() {
        // JPushInit is cleared so that this login counts as the first. The first login must store
        // the uid and the privacy agreement in the user preferences, start push and set the alias
        // u1.
        App.JPushInit = false;
        start("https://example.com/");
        jsi.login("u1");
        SharedPreferences user = app.getSharedPreferences(BaseInfo.SharedPreferencesUser, Context.MODE_PRIVATE);
        assertEquals("u1", user.getString(BaseInfo.sp_uid, null));
        assertTrue(user.getBoolean(BaseInfo.sp_privacy_agree, false));
        assertTrue(JPushInterface.started);
        assertEquals("u1", JPushInterface.alias);
        // Clearing the stub's started flag shows that a second login only sets the alias (u2) and
        // does not init again.
        JPushInterface.started = false;
        jsi.login("u2");
        assertFalse(JPushInterface.started);
        assertEquals("u2", JPushInterface.alias);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A notification is posted first so the check can see that logout clears notifications as
        // well as deleting the alias.
        notifications.notify(1, new Notification.Builder(app, "push").build());
        jsi.logout("u2");
        assertNull(JPushInterface.alias);
        assertEquals(0, shadowOf(notifications).size());
    }

    // Screen controls
    @Test
    public void pageSetsOrientationAndBarElevationAndKnowsTheClient() {
        start("https://example.com/");
        // true locks landscape and false returns to unspecified. The elevation of 8 is compared
        // with delta 0, and getClient must answer android.
        jsi.setLandView(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        jsi.setLandView(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        jsi.setBarElevation(8);
        assertEquals(8, activity.getActionBar().getElevation(), 0);
        assertEquals("android", jsi.getClient());
    }

    // Save an image
    @Test
    public void saveImgQueuesADownloadIntoDcimWithTheUrlsExtension() {
        start("https://example.com/");
        // Two downloads are queued into DCIM. a.png keeps its .png extension, while photo, which
        // has no extension, gets .jpg.
        WebViewFactory.saveImg(activity, "https://example.com/a.png");
        WebViewFactory.saveImg(activity, "https://example.com/photo");
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        assertEquals(2, downloads.getRequestCount());
        Uri png = shadowOf(downloads.getRequest(0)).getDestination(), jpg = shadowOf(downloads.getRequest(1)).getDestination();
        assertTrue(png.getPath().contains("/DCIM/") && png.getPath().endsWith(".png"));
        assertTrue(jpg.getPath().endsWith(".jpg"));
    }

    // Image chooser for callers
    @Test
    public void imageChooserStartsForResultAndReturnsThePhotoPath() {
        start("https://example.com/");
        String path = WebViewFactory.openFileChooserImplForAndroid5(activity, 7);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals("image/*", ((Intent) started.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Intent camera = (Intent) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.torvirex.fileprovider", output.getAuthority());
        assertTrue(output.getPath().endsWith(new File(path).getName()));
    }

    // Engine checks
    @Test
    public void debugFollowsTheDebuggableFlagAndX5OnlyForOldWebViewsUpToAndroid6() {
        start("https://example.com/");
        // isDebug reads FLAG_DEBUGGABLE anew on each call, so flipping the flag flips the answer.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(WebViewFactory.isDebug(activity));
        activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(WebViewFactory.isDebug(activity));
        assertFalse(WebViewFactory.isNeedX5(activity));
        // On the default SDK X5 is not needed. With SDK_INT forced to M, the answer follows the
        // Chrome version in the default user agent: 49 needs X5, 56 does not.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 Chrome/49.0 Mobile");
            assertTrue(WebViewFactory.isNeedX5(activity));
            ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 Chrome/56.0 Mobile");
            assertFalse(WebViewFactory.isNeedX5(activity));
        } finally {
            // The finally puts back VANILLA_ICE_CREAM, which has to match the SDK the tests run
            // on, or later tests see a wrong SDK_INT.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }
}
