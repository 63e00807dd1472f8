/*
 * A WebView subclass that sets itself up when `init` is given its host (a Fragment or an
 * Activity), an error view, a pull-to-refresh layout and a progress bar, and then reports page
 * events back to that host. `init` applies the settings, exposes `JsInterface` to page scripts,
 * and installs a `BaseWebViewClient`, a `WebChromeClient` and a download handler. The chrome
 * client drives the progress bar and refresh spinner, answers permission prompts, turns popups
 * into new `CommonWebActivity` screens and builds the file chooser. The chooser leaves its
 * callback and camera output paths in fields that `onActivityResult` reads and clears. For that to
 * work, the host must forward its activity results and permission results to this view.
 */
package com.torvirex.suite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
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

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BaseWebView extends WebView implements IWebView {
    /**
     * Host object, expected to be a Fragment or an Activity. `getActivity` and the file chooser
     * branch on its type, and any other type resolves to no Activity.
     */
    public Object context;
    public SwipeRefreshLayout swipeRefreshLayout;
    private BaseWebViewClient baseWebViewClient;
    /**
     * Set by `loadUrl` from `WebViewFactory.canScroll`. `onScrollChanged` enables pull-to-refresh
     * only while this is true and the page is at the top.
     */
    private boolean canScroll = true;
    /**
     * Pending page callback for a file input. `onShowFileChooser` sets it, and `onActivityResult`
     * answers it and then sets it back to null.
     */
    public ValueCallback<Uri[]> mUploadMessageForAndroid5;
    /**
     * Files the camera intents were told to write to. `onActivityResult` falls back to them when
     * the result intent carries no URI, and deletes them if they are still zero length.
     */
    public String imgPath = "", videoPath = "";

    public BaseWebView(Context context) {
        super(context);
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public Context getViewContext() {
        // This is the View's own context, which is separate from the host held in `context`.
        // `JsInterface` and the permission checks use it.
        return getContext();
    }

    @Override
    public void init(final Object context, View errorView, SwipeRefreshLayout refreshLayout, ProgressBar progressBar) {
        // The host is stored first because `getActivity` below depends on it, so the host must
        // already resolve to an Activity when `init` runs.
        this.context = context;
        String v_name = "_v";
        try {
            // The suffix is built from the app's versionCode. For example, versionCode 12 gives
            // "_v12", so the user agent becomes the default string + "_v12" + Android_UA. If the
            // lookup fails, the suffix stays "_v".
            v_name = "_v" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        setOverScrollMode(OVER_SCROLL_NEVER);
        // Remote debugging is on only when the installed package carries the debuggable flag.
        setWebContentsDebuggingEnabled(WebViewFactory.isDebug(this.getContext()));
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setUserAgentString(webSettings.getUserAgentString() + v_name + Android_UA);
        // Multiple-window support combined with scripts opening windows routes `window.open` and
        // target links to `onCreateWindow` below.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setTextZoom(100);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccess(true);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        // Page scripts reach `JsInterface` under the name "jsi".
        addJavascriptInterface(new JsInterface(this), "jsi");
        // The order matters: the error client must exist before the refresh layout, because its
        // refresh listener calls `baseWebViewClient.setError`. The progress bar's chrome client
        // also uses `swipeRefreshLayout`.
        setWebviewError(errorView);
        setSwipeRefreshLayout(refreshLayout);
        setProgressBar(progressBar);
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // blob: URLs are dropped. Any other download is handed to an external app, but
                // only if some activity resolves ACTION_VIEW for it, so `startActivity` is never
                // called with nothing to receive it.
                if (url.startsWith("blob")) return;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                    getActivity().startActivity(intent);
                }
            }
        });
    }

    public void setProgressBar(final ProgressBar progressBar) {
        setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newprogress) {
                // When loading finishes (100), the bar is hidden and the pull-to-refresh spinner
                // stops. At any lower value, such as 40, the bar is shown and set to 40.
                if (newprogress == 100) {
                    progressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    if (progressBar.getVisibility() == GONE)
                        progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newprogress);
                }
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only resources whose name contains "video" are checked against the CAMERA
                // runtime permission, and audio is not checked here. If CAMERA is missing, the
                // page request is denied and the OS permission is requested with code 1024, so the
                // page has to ask again after the user grants it. Otherwise a dialog shows the
                // origin and resources: the positive button grants them all, and the negative
                // button or cancelling denies.
                Log.e("onPermissionRequest", request.toString());
                List<String> list = new ArrayList<>();
                for (String requestResource : request.getResources()) {
                    if (requestResource.toLowerCase().contains("video")) {
                        if (getViewContext().checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            list.add(android.Manifest.permission.CAMERA);
                        }
                    }
                }
                if (list.size() == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("网页请求权限")
                            .setMessage(request.getOrigin() + "\n" + Arrays.toString(request.getResources()))
                            .setPositiveButton("允许", (dialog, which) -> request.grant(request.getResources()))
                            .setNegativeButton("拒绝", (dialog, which) -> request.deny())
                            .setOnCancelListener(dialog -> request.deny())
                            .show();
                } else {
                    request.deny();
                    String[] permissions = new String[list.size()];
                    list.toArray(permissions);
                    getActivity().requestPermissions(permissions, 1024);
                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The child WebView is never added to the layout; it exists only to catch the
                // popup's first navigation. Its client passes that URL to
                // `WebViewFactory.openWindow`, which opens a new `CommonWebActivity` and returns
                // true, so the child itself does not load the page.
                WebView childWebView = new WebView(view.getContext());
                childWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        return WebViewFactory.openWindow(view.getContext(), request.getUrl().toString());
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return WebViewFactory.openWindow(view.getContext(), url);
                    }
                });

                // The popup only proceeds once the new WebView is placed in the transport and the
                // message is sent back to WebView.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(childWebView);
                resultMsg.sendToTarget();
                return true;
            }

            public void onReceivedTitle(WebView web, String title) {
                // The title is applied only when the host is a `CommonWebActivity`, after a fixed
                // substring is removed from it.
                if (BaseWebView.this.context instanceof CommonWebActivity) {
                    ((CommonWebActivity) BaseWebView.this.context).setTitle(title.replace("网页", ""));
                }
            }

            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                Log.e("onGeolocationPermissionsShowPrompt", origin);
                // If fine location is not yet granted, the OS permission is requested and this
                // prompt is refused, so the page must retry after the grant. Otherwise access is
                // granted without being remembered (`retain` is false).
                if (getViewContext().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    getActivity().requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1024);
                    callback.invoke(origin, false, false);
                } else
                    callback.invoke(origin, true, false);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                List<String> list = new ArrayList<>();
                // Camera and both storage permissions are required before any chooser opens. If
                // any is missing, they are all requested together and `false` is returned, so the
                // callback is not kept and the page has to open the chooser again.
                if (getViewContext().checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    list.add(android.Manifest.permission.CAMERA);
                }
                if (getViewContext().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    list.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (getViewContext().checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    list.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                // { image/*, video/* }
                // Only image/*
                boolean onlyImg = (fileChooserParams.getAcceptTypes().length == 1 && fileChooserParams.getAcceptTypes()[0].toLowerCase().contains("image"));
                if (list.isEmpty()) {
                    // The callback is kept until `onActivityResult` answers it.
                    mUploadMessageForAndroid5 = filePathCallback;

                    // 照片
                    Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Both capture files go in the public Downloads "browser-photos" folder, named
                    // by the current time in milliseconds.
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "browser-photos");
                    file.mkdirs();
                    imgPath = file.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
                    imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, WebViewFactory.fileUri(getContext(), new File(imgPath)));
                    imageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    imageIntent.putExtra(Intent.EXTRA_TITLE, "拍照");
                    Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // `videoPath` is assigned even when only images are accepted, but the video
                    // intent is then left out of the chooser.
                    videoPath = file.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".mp4";
                    if (!onlyImg) {
                        // 录像
                        videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, WebViewFactory.fileUri(getContext(), new File(videoPath)));
                        videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        videoIntent.putExtra(Intent.EXTRA_TITLE, "录像");
                    }
                    // 添加多文件
                    Intent fileSelectIntent = fileChooserParams.createIntent();
                    fileSelectIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    // The camera intents are offered as extra entries next to the document picker.
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, onlyImg ? new Intent[]{imageIntent} : new Intent[]{imageIntent, videoIntent});
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "选择媒体");
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, fileSelectIntent);
                    if (fileChooserParams.isCaptureEnabled()) {
                        chooserIntent = onlyImg ? imageIntent : videoIntent;
                    }
                    // The result goes to the Fragment or Activity that started it, which must pass
                    // it on to `onActivityResult` with the same request code.
                    if (context instanceof Fragment)
                        ((Fragment) context).startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
                    else if (context instanceof Activity)
                        ((Activity) context).startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
                    return true;
                } else {
                    String[] permissions = new String[list.size()];
                    list.toArray(permissions);
                    getActivity().requestPermissions(permissions, 1024);
                    return false;
                }
            }
        });
    }

    /**
     * 选择图片回调
     *
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the file-chooser request code is handled. A cancelled result returns an empty
        // array. An OK result prefers multi-select ClipData, then a single data URI, then
        // whichever camera output file exists, with the image checked before the video. Every
        // branch calls `onReceiveValue`, which lets the page open its file input again.
        if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
            if (null != mUploadMessageForAndroid5) {
                // 界面返回
                if (resultCode != Activity.RESULT_OK) {
                    mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
                } else {
                    if (intent != null && intent.getClipData() != null) {
                        Uri[] uris = new Uri[intent.getClipData().getItemCount()];
                        for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                            uris[i] = intent.getClipData().getItemAt(i).getUri();
                        }
                        mUploadMessageForAndroid5.onReceiveValue(uris);
                    } else if (intent != null && intent.getData() != null) {
                        mUploadMessageForAndroid5.onReceiveValue(new Uri[]{intent.getData()});
                    } else {
                        // 回调文件路径
                        if (new File(imgPath).exists()) {
                            mUploadMessageForAndroid5.onReceiveValue(new Uri[]{WebViewFactory.fileUri(getContext(), new File(imgPath))});
                        } else if (new File(videoPath).exists()) {
                            mUploadMessageForAndroid5.onReceiveValue(new Uri[]{WebViewFactory.fileUri(getContext(), new File(videoPath))});
                        } else {
                            mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
                        }
                    }
                }
            }
            // 清除无效缓存文件
            File fImg = new File(imgPath);
            if (fImg.length() == 0) fImg.delete();
            File fVideo = new File(videoPath);
            if (fVideo.length() == 0) fVideo.delete();
            mUploadMessageForAndroid5 = null;
        }
    }

    /**
     * 权限申请回调
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result, whatever its request code, is passed to the page's
        // `window.PermissionCallback` as a JS array. For example, one granted and one denied
        // permission gives "[0, -1]". The page must define that function, and its return value is
        // ignored.
        evaluateJavascript("window.PermissionCallback(" + Arrays.toString(grantResults) + ")", s -> {
        });
    }

    //设置webview异常
    public void setWebviewError(View webviewerror) {
        // A new client replaces any earlier one, and the field keeps the reference that the
        // refresh listener resets.
        baseWebViewClient = new BaseWebViewClient(webviewerror);
        setWebViewClient(baseWebViewClient);
    }

    //下拉刷新
    public void setSwipeRefreshLayout(SwipeRefreshLayout refreshLayout) {
        // Pulling down reloads the page and clears the client's error flag.
        this.swipeRefreshLayout = refreshLayout;
        this.swipeRefreshLayout.setOnRefreshListener(() -> {
            reload();
            baseWebViewClient.setError(false);
        });
    }

    //处理和下拉刷新的滑动冲突问题
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Refresh is allowed only at the very top of the page and when the current URL permits it.
        // For example, t=0 with `canScroll` true enables it, and t=120 disables it. Each scroll
        // overrides any earlier `setSwipeRefreshEnable` call.
        if (t == 0 && canScroll) {
            //允许刷新
            swipeRefreshLayout.setEnabled(true);
        } else {
            //禁止刷新
            swipeRefreshLayout.setEnabled(false);
        }
    }

    @Override
    public void setBarElevation(float elevation) {
        // This does nothing when the host has no Activity or no action bar.
        WebViewFactory.setBarElevation(this.context, elevation);
    }

    /**
     * 刷新
     *
     * @param enable
     */
    @Override
    public void setSwipeRefreshEnable(boolean enable) {
        // This state lasts only until the next scroll change or `loadUrl` call resets it.
        swipeRefreshLayout.setEnabled(enable);
    }

    @Override
    public Activity getActivity() {
        // A detached Fragment can give a null Activity, and a host of any other type also yields
        // null.
        if (context instanceof Fragment) {
            return ((Fragment) context).getActivity();
        } else if (context instanceof Activity) {
            return (Activity) context;
        }
        return null;
    }

    @Override
    public void loadUrl(String url) {
        // `canScroll` is recomputed only through this method. Link navigation and `reload` do not
        // pass through it, so they keep the last value.
        super.loadUrl(url);
        canScroll = WebViewFactory.canScroll(url);
        swipeRefreshLayout.setEnabled(canScroll);
    }
}
