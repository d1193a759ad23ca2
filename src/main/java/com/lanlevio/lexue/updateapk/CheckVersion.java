/*
 * Checks for a newer app build and installs it. startThread runs checkVersion off the UI thread;
 * checkVersion fetches and parses the XML version file into versionName and apkUrl, then moves to
 * the UI thread to ask the user. Accepting starts another thread for downloadApk, which saves the
 * APK under the app's storage folder and opens it with the package installer. The dialog and the
 * download read the fields checkVersion set, so they rely on it having succeeded first. Toasts go
 * through runOnUiThread because they are raised from background threads.
 */
package com.lanlevio.lexue.updateapk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.lanlevio.lexue.BuildConfig;
import com.lanlevio.lexue.util.FileEdit;
import com.lanlevio.lexue.util.SaveMp4FromUrl;

import org.w3c.dom.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 检测新版本：读取更新服务器上的版本文件
 * (&lt;update&gt;&lt;versionCode/&gt;&lt;versionName/&gt;&lt;apkUrl/&gt;&lt;/update&gt;)，
 * 版本号比当前的新时提示更新，下载APK后打开安装程序。
 */
public class CheckVersion {

    private Activity activity;
    private String url;
    private String versionName;
    private String apkUrl;

    public CheckVersion(Activity activity, String url) {
        this.activity = activity;
        //设置了 lexue.update.server(如 http://127.0.0.1:9000) 时，版本文件改从这台服务器读取
        String server = System.getProperty("lexue.update.server");
        this.url = server == null ? url : server + URI.create(url).getRawPath();
    }

    public void startThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkVersion();
            }
        }).start();
    }

    private void checkVersion() {
        int versionCode;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(connection.getInputStream());
            // A missing element makes item(0) return null, and a non-numeric code throws
            // NumberFormatException. Both cases end in the catch below with the failure toast.
            versionCode = Integer.parseInt(doc.getElementsByTagName("versionCode").item(0).getTextContent().trim());
            versionName = doc.getElementsByTagName("versionName").item(0).getTextContent().trim();
            //APK地址可以相对于版本文件
            apkUrl = new URL(new URL(url), doc.getElementsByTagName("apkUrl").item(0).getTextContent().trim()).toString();
            connection.disconnect();
        } catch (Exception e) {
            Log.e("checkVersion", "" + e);
            showToast("检测版本失败");
            return;
        }
        Log.e("versionCode", versionCode + " " + BuildConfig.VERSION_CODE);
        // An equal code counts as up to date, so only a strictly higher remote code leads to the
        // dialog.
        if (versionCode <= BuildConfig.VERSION_CODE) {
            showToast("已是最新版本");
            return;
        }
        // The dialog must be built on the UI thread, while this method runs on the thread from
        // startThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showUpdateDialog();
            }
        });
    }

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("发现新版本");
        builder.setMessage("最新版本为" + versionName + "，是否现在更新？");
        builder.setPositiveButton("现在更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloadApk();
                    }
                }).start();
            }
        });
        builder.setNegativeButton("以后再说", null);
        builder.show();
    }

    private void downloadApk() {
        String apkPath = SaveMp4FromUrl.SDPATH + "/apk";
        FileEdit.createFilePath(apkPath);
        final File apkFile = new File(apkPath, apkUrl.substring(apkUrl.lastIndexOf('/') + 1));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(apkUrl).openConnection();
            InputStream is = connection.getInputStream();
            FileOutputStream fos = new FileOutputStream(apkFile);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.close();
            is.close();
            connection.disconnect();
        } catch (Exception e) {
            Log.e("downloadApk", "" + e);
            // Removes a partly written file, so a broken APK is not left in the folder.
            apkFile.delete();
            showToast("下载新版本失败");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    /**
     * Can be called from any thread, because the toast itself is always shown on the UI thread.
     */
    private void showToast(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
