/*
 * Static helpers shared by the web view classes: debug detection, instance creation, image
 * download, camera file URIs, opening URLs in a new `CommonWebActivity`, URL-based refresh rules
 * and action bar elevation. Hosts may be Fragments or Activities, and `activityOf` resolves them
 * to an Activity.
 */
package com.torvirex.suite;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebSettings;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.Date;

public class WebViewFactory {

    public static boolean isDebug(Context context) {
        try {
            //当安装包的标记位包含FLAG_DEBUGGABLE而且值为true，就可以调试WebView了
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            // Any failure reading the application info counts as not debuggable.
            return false;
        }
    }

    public static boolean isNeedX5(Context context) {
        // Only API 23 and below can return true. The major Chrome version is parsed from the
        // default user agent: for example, "Chrome/49.0.2623" gives 49 and returns true, while 52
        // returns false. If parsing fails, the result is true.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            try {
                if (Integer.parseInt(WebSettings.getDefaultUserAgent(context).split("Chrome/")[1].split("\\.")[0]) >= 50)
                    return false;
            } catch (Exception e) {
            }
            return true;
        }
        return false;
    }

    public static IWebView newInstance(Context context) {
        return new BaseWebView(context);
    }

    public static void saveImg(Context context, String urlImg) {
        // The extension is taken from the last dot-separated piece if it is under five characters.
        // "pic.png" gives ".png", while "x.com/img?id=123456" gives ".jpg" because its last piece
        // is too long. DownloadManager saves the file to public DCIM, named by the current time in
        // milliseconds.
        String[] array = urlImg.split("\\.");
        String imgType = (array.length > 1 && array[array.length - 1].length() < 5) ? "." + array[array.length - 1] : ".jpg";
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlImg));
        request.allowScanningByMediaScanner();
        //设置允许使用的网络类型，这里是移动网络和wifi都可以
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        //下载文件放在sdcard的公共目录Environment.DIRECTORY_DCIM
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DCIM, new Date().getTime() + imgType);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);
    }

    public static String openFileChooserImplForAndroid5(Object context, int requestCode) {
        // Image-only chooser offering a gallery picker plus a camera option. It returns the camera
        // output path so the caller can look for the photo afterwards. Unlike `BaseWebView`, it
        // writes to DCIM rather than Downloads.
        Intent fileSelectIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileSelectIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileSelectIntent.setType("image/*");

        Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "browser-photos");
        file.mkdirs();
        String img_path = file.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri(activityOf(context), new File(img_path)));
        imageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{imageIntent});
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "选择媒体");
        chooserIntent.putExtra(Intent.EXTRA_INTENT, fileSelectIntent);

        if (context instanceof Fragment)
            ((Fragment) context).startActivityForResult(chooserIntent, requestCode);
        else if (context instanceof Activity)
            ((Activity) context).startActivityForResult(chooserIntent, requestCode);
        // The path is returned whether or not an Activity was started.
        return img_path;
    }

    //相机写入的文件：Android 7 起经 FileProvider 给出 content:// 地址
    public static Uri fileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        return Uri.fromFile(file);
    }

    public static boolean openWindow(Context context, String url) {
        Intent intent = new Intent(context, CommonWebActivity.class).putExtra("title", "加载中...").putExtra("url", url);
        // URLs carrying "&alone_" open as a separate document in recents.
        if (url.contains("&alone_"))
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            // If starting fails, for example from a non-Activity context that needs a new task, it
            // retries with FLAG_ACTIVITY_NEW_TASK. It always returns true, so WebView callers
            // treat the URL as handled.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return true;
    }

    public static boolean canScroll(String url) {
        if (url.contains("http"))
            return !url.contains("&pre_");
        return true;
    }

    public static void setBarElevation(Object context, float elevation) {
        // Uses the framework action bar and does nothing when there is no Activity or no action
        // bar.
        Activity activity = activityOf(context);
        if (activity != null && activity.getActionBar() != null)
            activity.getActionBar().setElevation(elevation);
    }

    private static Activity activityOf(Object context) {
        return context instanceof Fragment ? ((Fragment) context).getActivity() : context instanceof Activity ? (Activity) context : null;
    }
}
