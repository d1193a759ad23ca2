/*
 * Hosts the app as local HTML pages in a single WebView and bridges them to native features. Pages
 * call the JsInteration object registered as "control", and native code answers by loading
 * javascript: URLs such as setImageWithPath, video() or back(). Photo flows run through
 * GetLocalHead: a camera or gallery result is sent to cropping, and the cropped file's URI, or an
 * empty string, goes back to the page. Permission results are dispatched by request code, the back
 * key is routed by the current page URL, and the head folder is cleared on create and destroy.
 */
package com.lanlevio.lexue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.liulishuo.filedownloader.FileDownloader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.lanlevio.lexue.jianpanfugai.AndroidBug5497Workaround;
import com.lanlevio.lexue.updateapk.CheckVersion;
import com.lanlevio.lexue.util.FileEdit;
import com.lanlevio.lexue.util.SaveMp4FromUrl;
import com.lanlevio.lexue.util.VideoEdit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity {
    private String url_test;


    private WebView webView;
    private WebSettings webSettings;
    private String url;
    private JsInteration js;
    private String srcVideo = null;
    private String outVideo = null;
    private VideoEdit videoEdit;
    public static Button button0;
    private static int i = 1;
    public static String[] SAVE_PERMISSIONS = {//获取SD权限
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS};
    public static String[] RECORD_PERMISSIONS = {//获取SD权限
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO};
    public static String[] PHOTO_PERMISSIONS = {//获取SD权限
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //设置编码加密
        UMConfigure.setEncryptEnabled(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Asks FileEdit.deleteOneFile to remove the head image folder from earlier photo sessions,
        // matching the same call in onDestroy; GetLocalHead creates the folder again when a photo
        // is requested.
        String headPath = SaveMp4FromUrl.SDPATH + "/head";
        Log.e("headPath", headPath);
        FileEdit.deleteOneFile(new File(headPath));
        AndroidBug5497Workaround.assistActivity(this);
        //使用不带检测项的VmPolicy，允许传递file:// Uri
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        // From API 21 on, the layout extends under the status bar and the bar is made transparent,
        // so the pages draw behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            w.setStatusBarColor(Color.TRANSPARENT);
        }
        // initView must run first: it assigns webView and url, and initEvent uses both.
        initView();
        initEvent();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 初始化视图
     */
    private void initView() {
        webView = findViewById(R.id.webview);
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 设置允许执行JS脚本
        webSettings.setAllowFileAccess(true);//允许访问本地文件系统
        // Both file-URL restrictions need API 16; below that these two settings are left at their
        // defaults, while setAllowFileAccess above still applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Log.e("Build.VERSION.SDK_INT", "" + Build.VERSION.SDK_INT);
            webSettings.setAllowFileAccessFromFileURLs(false);//不允许本地网页的js读取本机其他文件
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//允许js打开窗口
        webSettings.setAllowContentAccess(true);//允许webView访问内容提供者的内容
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webView.requestFocus();
        webView.requestFocusFromTouch();
        webView.setWebChromeClient(new WebChromeClient());
        // Entry page; it is stored here and loaded by initEvent.
        url = "file:///android_asset/start.html";
    }

    private void initEvent() {
        //加载需要显示的网页
        webView.loadUrl(url);
        // The bridge receives this activity and the WebView; onRequestPermissionsResult later
        // calls back into it for the settings page and callFunction.
        js = new JsInteration(this, webView);
        webView.addJavascriptInterface(js, "control");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //本地网页继续在此浏览器中打开，其他网页交给系统浏览器，不让它们拿到 control
                if (url.startsWith("file://")) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                view.stopLoading();//停止加载
                view.loadUrl("");
                Log.e("webviewload", "error");
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Runs the second half of the photo flow started by GetLocalHead. A successful camera or
        // gallery result starts a crop into GetLocalHead.cropImageUri, and only a successful crop
        // reports a real path to the page. Every non-OK camera or gallery outcome sends an empty
        // path; a crop result that is not RESULT_OK sends nothing.
        switch (requestCode) {
            case GetLocalHead.TAKE_PHOTO://拍照完成 回调
                if (resultCode == RESULT_OK) {
                    // imageUri is static and stays null until some GetLocalHead constructor has
                    // reached fileInit, e.g. it is still null if storage was unmounted on the
                    // first request.
                    if (GetLocalHead.imageUri != null) {
                        GetLocalHead.cropImage(MainActivity.this, GetLocalHead.imageUri, GetLocalHead.cropImageUri);
                        Log.e("getcaijian", "true");
                    } else {
                        photoResultToJs("");
                        Toast.makeText(MainActivity.this, "没有得到图片", Toast.LENGTH_SHORT).show();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    photoResultToJs("");
                    Toast.makeText(MainActivity.this, "取消拍照", Toast.LENGTH_SHORT).show();
                } else {
                    photoResultToJs("");
                    Toast.makeText(MainActivity.this, "拍照失败", Toast.LENGTH_SHORT).show();
                }
                break;
            case GetLocalHead.CROP_PHOTO://裁剪完成 回调
                if (resultCode == RESULT_OK) {
                    try {
                        Log.e("getcaijian", "true");
                        // 将Uri图片转换为Bitmap
                        InputStream cropped = this.getContentResolver().openInputStream(GetLocalHead.cropImageUri);
                        BitmapFactory.decodeStream(cropped);
                        cropped.close();
                        photoResultToJs("" + GetLocalHead.cropImageUri);
                    } catch (IOException e) {
                        Toast.makeText(this, "裁剪失败", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                        photoResultToJs("");
                    }
                }
                break;
            case GetLocalHead.PHOTO_REQUEST_GALLERY://相册选择图片 回调
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The picked image's URI is cropped into the same cropImageUri the
                        // constructor prepared.
                        Uri uri = data.getData();
                        GetLocalHead.cropImage(MainActivity.this, uri, GetLocalHead.cropImageUri);
                        Log.e("getcaijian", "true");
                    } else {
                        photoResultToJs("");
                        Toast.makeText(MainActivity.this, "没有得到相册图片", Toast.LENGTH_SHORT).show();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    photoResultToJs("");
                    Toast.makeText(MainActivity.this, "从相册选择取消", Toast.LENGTH_SHORT).show();
                } else {
                    photoResultToJs("");
                    Toast.makeText(MainActivity.this, "从相册选取失败", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }


    /**
     * 拦截键盘的返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stays false for the four tab pages and for the dubbing page. Every other back-key branch
        // sets it to true, so the key is reported as handled.
        Boolean backFlag = false;
        // The tab pages ask before leaving; the activity finishes only from the positive button of
        // listener.
        if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                ("file:///android_asset/index.html".equals(webView.getUrl())
                        || "file:///android_asset/featured.html".equals(webView.getUrl())
                        || "file:///android_asset/my.html".equals(webView.getUrl())
                        || "file:///android_asset/mine.html".equals(webView.getUrl()))) {
            AlertDialog.Builder isExit = new AlertDialog.Builder(this);
//           设置标题
            isExit.setTitle("消息提醒");
//          设置内容
            isExit.setMessage("确定要退出吗");
//           设置确定按钮
            isExit.setPositiveButton("确定", listener);
//           设置取消按钮
            isExit.setNegativeButton("取消", listener);
//           显示框
            isExit.show();
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                ("file:///android_asset/video.html".equals(webView.getUrl())
                        || "file:///android_asset/now.html".equals(webView.getUrl())
                        || "file:///android_asset/localvideo.html".equals(webView.getUrl()))) {
            // Pages in these URL lists are matched before the canGoBack branch, so they always
            // hand the back action to their own script function instead of WebView history.
            webView.loadUrl("javascript:video()");
            backFlag = true;
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                ("file:///android_asset/type.html".equals(webView.getUrl()))) {
            webView.loadUrl("javascript:type()");
            backFlag = true;
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                ("file:///android_asset/search.html".equals(webView.getUrl()))) {
            webView.loadUrl("javascript:search()");
            backFlag = true;
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                ("file:///android_asset/history.html".equals(webView.getUrl())
                        || "file:///android_asset/myvideo.html".equals(webView.getUrl())
                        || "file:///android_asset/collection.html".equals(webView.getUrl())
                        || "file:///android_asset/result.html".equals(webView.getUrl()))) {
            webView.loadUrl("javascript:back()");
            backFlag = true;
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()
                ) {
            // Reached only when history exists and the page is not in any list above.
            Log.e("webView_url", "" + webView.getUrl());
            if ("file:///android_asset/dubbing.html".equals(webView.getUrl())) {//当退出配音界面时
                // Leaving the dubbing page pauses every FileDownloader task before calling the
                // page's video().
                FileDownloader fileDownloader = new FileDownloader();
                fileDownloader.pauseAll();//强制暂停所有任务
                webView.loadUrl("javascript:video()");
                Log.e("video", "video()");
            } else if ("file:///android_asset/personal.html".equals(webView.getUrl())) {//当退出个人中心时
                Log.e("head", "back");
                webView.loadUrl("javascript:back()");
                backFlag = true;
            } else {
                Log.e("1", "1");
                // Any other page steps back through WebView history.
                webView.goBack();
                backFlag = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A back press with no history on an unlisted page is swallowed: nothing happens and
            // the key counts as handled.
            backFlag = true;
        } else {
            // Keys other than back keep the default handling.
            return super.onKeyDown(keyCode, event);
        }
        return backFlag;
    }


    //AlertDialog设置确定取消按钮的监听事件
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        // Used by the exit dialog in onKeyDown: the positive button finishes the activity and the
        // negative one only lets the dialog close.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    finish();
                    break;

                case Dialog.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause in onPause, so the Umeng analytics agent sees each
        // foreground period.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Removes the head folder before super.onDestroy, mirroring onCreate.
        String headPath = SaveMp4FromUrl.SDPATH + "/head";
        Log.e("headPath", headPath);
        FileEdit.deleteOneFile(new File(headPath));
        super.onDestroy();
    }

    private void photoResultToJs(String imagePath) {
        // Wraps the path in single quotes as a JavaScript string literal. An empty path gives
        // javascript:setImageWithPath(''), which is how every failure in onActivityResult is
        // reported.
        webView.loadUrl("javascript:setImageWithPath('" + imagePath + "')");
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("hh", "hh");
        // Built for each callback. Its positive button opens this app's settings page through the
        // bridge, so the user can grant a permission there; the negative button does nothing.
        DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Log.e("点击", "马上设置");
                        js.getAppDetailSettingIntent(MainActivity.this);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        Log.e("点击", "稍后设置");
                        break;
                }
            }
        };
        // Request codes name the feature that asked: 0 version check, 1 jump(''), 2 and 3 dubbing,
        // 6 camera, 7 gallery, 8 callFunction; other codes are ignored. On denial, codes 0, 1, 7
        // and 8 show the settings dialog when shouldShowRequestPermissionRationale is false and a
        // toast otherwise. Codes 2, 3 and 6 show a toast only when both checked permissions return
        // true, and the dialog in every other case.
        if (requestCode == 0) {
            //如果用户同意授权，则检测版本，否则无法检测版本
            Log.e("hh","hh1");
            if (verifyPermissions(grantResults)) {
                // Version checking starts through CheckVersion only after every requested
                // permission was granted.
                CheckVersion cv = new CheckVersion(this, "https://203.0.113.10:9000/LXJT/version/version.xml");
                cv.startThread();
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                    Log.e("长期禁止", "");
                    AlertDialog.Builder isExit = new AlertDialog.Builder(this);
//           设置标题
                    isExit.setTitle("提示");
//          设置内容
                    isExit.setMessage("需设置'存储'权限才可检测是否为最新版本");
//           设置确定按钮
                    isExit.setPositiveButton("马上设置", listener1);
//           设置取消按钮
                    isExit.setNegativeButton("稍后设置", listener1);
//           显示框
                    isExit.show();
                } else {
                    Toast.makeText(MainActivity.this, "无法检测版本", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 1) {
            Log.e("hh","hh1");
            //判断授权代码赋值是否为PackageManager.PERMISSION_GRANTED
            if (verifyPermissions(grantResults)) {
                // Once granted, the page's jump is called with an empty argument.
                webView.loadUrl("javascript:jump('')");
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                    Log.e("长期禁止", "");
                    AlertDialog.Builder isExit = new AlertDialog.Builder(this);
//           设置标题
                    isExit.setTitle("提示");
//          设置内容
                    isExit.setMessage("需设置读取'本机识别码'权限才可以继续订购");
//           设置确定按钮
                    isExit.setPositiveButton("马上设置", listener1);
//           设置取消按钮
                    isExit.setNegativeButton("稍后设置", listener1);
//           显示框
                    isExit.show();
                    // 这回调是在用户拒绝后之后都不提示了，而且“解释为什么需要要权限”的对话框提示了  此时应该引导用户去设置界面
                } else {
                    Toast.makeText(MainActivity.this, "权限不允许无法订购", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 2) {
            //判断授权代码赋值是否为PackageManager.PERMISSION_GRANTED
            if (verifyPermissions(grantResults)) {
                // Once granted, the dubbing page is opened directly.
                webView.loadUrl("file:///android_asset/dubbing.html");
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.RECORD_AUDIO)) {
                    Toast.makeText(MainActivity.this, "权限不允许导致无法配音", Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("没有长期禁止", "");
                    AlertDialog.Builder isExit = new AlertDialog.Builder(this);
//           设置标题
                    isExit.setTitle("提示");
//          设置内容
                    isExit.setMessage("需同时设置'存储'和'麦克风'权限才可以继续使用");
//           设置确定按钮
                    isExit.setPositiveButton("马上设置", listener1);
//           设置取消按钮
                    isExit.setNegativeButton("稍后设置", listener1);
//           显示框
                    isExit.show();
                }
            }
        } else if (requestCode == 3) {
            //判断授权代码赋值是否为PackageManager.PERMISSION_GRANTED
            if (!verifyPermissions(grantResults)) {
                // Code 3 acts only on denial; when every permission is granted nothing further
                // happens here.
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.RECORD_AUDIO)) {
                    Toast.makeText(MainActivity.this, "权限不允许导致无法配音", Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("长期禁止", "");
                    AlertDialog.Builder isExit = new AlertDialog.Builder(this);
//           设置标题
                    isExit.setTitle("提示");
//          设置内容
                    isExit.setMessage("需同时设置'存储'和'麦克风'权限才可以继续使用");
//           设置确定按钮
                    isExit.setPositiveButton("马上设置", listener1);
//           设置取消按钮
                    isExit.setNegativeButton("稍后设置", listener1);
//           显示框
                    isExit.show();
                }
            }
        } else if (requestCode == 6) {
            //判断授权代码赋值是否为PackageManager.PERMISSION_GRANTED
            if (verifyPermissions(grantResults)) {
                // Flag 0 starts the camera; its result returns to onActivityResult under
                // TAKE_PHOTO.
                new GetLocalHead(MainActivity.this, 0);
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.CAMERA)) {
                    Toast.makeText(MainActivity.this, "权限不允许无法调用相机", Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("没有长期禁止", "");
                    AlertDialog.Builder isExit = new AlertDialog.Builder(this);
//           设置标题
                    isExit.setTitle("提示");
//          设置内容
                    isExit.setMessage("需同时设置'存储'和'相机'权限才可以调用相机");
//           设置确定按钮
                    isExit.setPositiveButton("马上设置", listener1);
//           设置取消按钮
                    isExit.setNegativeButton("稍后设置", listener1);
//           显示框
                    isExit.show();
                }
            }
        } else if (requestCode == 7) {
            //判断授权代码赋值是否为PackageManager.PERMISSION_GRANTED
            if (verifyPermissions(grantResults)) {
                // Flag 1 opens the gallery; its result returns under PHOTO_REQUEST_GALLERY.
                new GetLocalHead(MainActivity.this, 1);
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Log.e("没有长期禁止", "");
                    AlertDialog.Builder isExit = new AlertDialog.Builder(this);
//           设置标题
                    isExit.setTitle("提示");
//          设置内容
                    isExit.setMessage("需设置'存储'权限才可以访问相册");
//           设置确定按钮
                    isExit.setPositiveButton("马上设置", listener1);
//           设置取消按钮
                    isExit.setNegativeButton("稍后设置", listener1);
//           显示框
                    isExit.show();
                } else {
                    Toast.makeText(MainActivity.this, "权限不允许无法访问相册", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 8) {
            if (verifyPermissions(grantResults)) {
                // Once granted, control goes back to the bridge's callFunction.
                js.callFunction();
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.CALL_PHONE)) {
                    Log.e("没有长期禁止", "");
                    AlertDialog.Builder isExit = new AlertDialog.Builder(this);
//           设置标题
                    isExit.setTitle("提示");
//          设置内容
                    isExit.setMessage("需设置'拨打电话'权限才可以继续使用");
//           设置确定按钮
                    isExit.setPositiveButton("马上设置", listener1);
//           设置取消按钮
                    isExit.setNegativeButton("稍后设置", listener1);
//           显示框
                    isExit.show();
                } else {
                    Toast.makeText(MainActivity.this, "权限不允许无法拨打", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * 检查权限回调结果
     *
     * @param grantResults
     * @return 判断授权代码赋值是否为PackageManager.PERMISSION_GRANTED
     * true:赋值是
     * false:赋值否
     */
    private boolean verifyPermissions(int[] grantResults) {
        // Returns true only if every entry equals PERMISSION_GRANTED, e.g. {GRANTED, DENIED}
        // returns false at the second entry. An empty array yields true, because the loop never
        // runs.
        for (int result : grantResults) {
// Verify that each required permission has been granted, otherwise return false.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
