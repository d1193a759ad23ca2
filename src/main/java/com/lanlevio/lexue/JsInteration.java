/*
 * Lets JavaScript in a WebView reach Android features: network state, runtime permissions, an
 * update check, the subscriber id, the dubbing workflow, the local list of finished works, a cover
 * picture, phone calls and screen orientation. The dubbing workflow runs in order: startDubbing
 * clears old takes and downloads the media; startRecord/stopRecord and startPlay/stopPlay handle
 * numbered takes; compose builds the final video. Methods that take a video name first check it
 * with isInsideFolder. State is shared across calls: mRecordIndex and mVideoName go from
 * startRecord to backStopRecord, and videoFinalName goes from compose to getComposePath.
 */
package com.lanlevio.lexue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.lanlevio.lexue.updateapk.CheckVersion;
import com.lanlevio.lexue.util.AudioEdit1;
import com.lanlevio.lexue.util.FileEdit;
import com.lanlevio.lexue.util.SaveMp4FromUrl;
import com.lanlevio.lexue.util.SaveMp4FromUrlByFileDownLoader;
import com.lanlevio.lexue.util.VideoEdit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import static com.lanlevio.lexue.util.SaveMp4FromUrl.SDPATH;

/**
 * JavaScript调用Android函数
 */
public class JsInteration {
    private Activity activity;
    private WebView webView;
    private String url;
    private String name;
    /**
     * Zero-based segment index stored by startRecord. It is static, so it is shared by every
     * instance, and backStopRecord derives its file names from it.
     */
    public static int mRecordIndex;
    /**
     * Work folder name stored by startRecord and read by backStopRecord. It stays null until
     * startRecord runs, so paths built before that contain "null".
     */
    public static String mVideoName = null;
    private VideoEdit videoEdit;
    private AudioEdit1 audioEdit;

    private String srcVideo;
    /**
     * File name, without .mp4, that compose chose for the last final video; it may carry a "_n"
     * suffix. It is null until compose reaches its last clip.
     */
    private String videoFinalName;
    private String mPhoneNumber;

    /**
     * Path of the video-only file that compose writes with muxerMedia; startDubbing resets it to
     * null.
     */
    private String outVideo;

    public JsInteration(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        videoEdit = new VideoEdit();
        audioEdit = new AudioEdit1();
    }

    //网络是否连接
    @JavascriptInterface
    public synchronized int networkInfo() {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        // Returns 0 when any active network is reported and 1 when none is. isWifi uses the
        // opposite convention, where 1 means yes.
        if (mNetworkInfo != null) {
            Log.e("Internet", "true");
            return 0;
        } else {
            Log.e("Internet", "false");
            return 1;
        }
    }

    //wifi判断
    @JavascriptInterface
    public synchronized int isWifi() {
        Log.e("判断","网络");
        ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null with no active network, so the null test must come
        // first to avoid a NullPointerException.
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            Log.e("当前网络","wifi");
            return 1;
        }
        return 0;

    }


    /**
     * Starts an update check once storage write access is granted.
     */
    @JavascriptInterface
    public synchronized void upDate() {
        Log.e("update", "update");
        //判断Sdcard写权限
        int permission = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without write permission it only asks (request code 0); the check does not run in this
        // call, so the page has to call again after the grant.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        } else {
            CheckVersion cv = new CheckVersion(activity, "https://203.0.113.10:9000/LXJT/version/version.xml");
            // CheckVersion does its work on a thread started here, so this bridge call returns at
            // once.
            cv.startThread();
        }
    }

    //获得手机识别码前，动态获取读取手机状态权限
    @JavascriptInterface
    public int getAndroidImsiPermission() {
        int permission = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.READ_PHONE_STATE);
        // Returns 1 after issuing request code 1 and 0 when the permission is already held, so the
        // page knows whether getAndroidImsi can be called yet.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            return 1;
        } else {
            return 0;
        }
    }

    //获得手机识别码
    @JavascriptInterface
    public String getAndroidImsi() {
        Log.e("android_imsi", "getAndroidImsi");
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

        // getSubscriberId can return null, for example with no SIM; the page then receives null
        // and the log shows "null".
        String android_imsi = tm.getSubscriberId();
        Log.e("android_imsi", "" + android_imsi);

        return android_imsi;
    }

    //配音权限
    @JavascriptInterface
    public synchronized int startDubbingPermisssion() {
        int permission1 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permission2 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permission3 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        // Any one of the three being missing triggers request code 2 with
        // MainActivity.RECORD_PERMISSIONS and a return of 1; 0 means recording may start.
        if (permission1 != PackageManager.PERMISSION_GRANTED ||
                permission2 != PackageManager.PERMISSION_GRANTED || permission3 != PackageManager.PERMISSION_GRANTED) {
            Log.e("ss", "s0s");
            Log.e("permission1", "s0s" + (permission1 != PackageManager.PERMISSION_GRANTED));
            Log.e("permission2", "s0s" + (permission2 != PackageManager.PERMISSION_GRANTED));
            ActivityCompat.requestPermissions(activity, MainActivity.RECORD_PERMISSIONS, 2);
            return 1;
        } else {
            return 0;
        }
    }

    //开始配音：清除旧录音并缓存视频
    @JavascriptInterface
    public synchronized void startDubbing(String videoOrigUrl, String backVideoUrl, String picUrl, String videoName) {
        // Rejects names that are null, empty or climb out of the doc folder, such as "../x",
        // before anything is deleted.
        if (!isInsideFolder(SDPATH + "/doc", videoName)) {
            return;
        }
        String recordFilePath = SDPATH + "/doc/" + videoName + "/";
        Log.e("recordFilePath" , recordFilePath);
        // compose mixes in any recorderDecode file it finds, so takes left over from an earlier
        // session would be reused unless these folders are cleared first.
        FileEdit.deleteOneFile(new File(recordFilePath + "mix"));
        FileEdit.deleteOneFile(new File(recordFilePath + "recorder"));
        FileEdit.deleteOneFile(new File(recordFilePath + "smallAudio"));
        Log.e("删除","录音");
        String mVideoUrl[] = new String[3];
        String mVideoSavePath[] = new String[3];
        outVideo = null;
        mVideoUrl[0] = videoOrigUrl;
        mVideoUrl[1] = backVideoUrl;
        mVideoUrl[2] = picUrl;
        String[] strArray = videoOrigUrl.split("\\.");

        Log.e("strArray", "" + strArray.length);
        String[] strArray1 = picUrl.split("\\.");
        Log.e("strArray", "" + strArray1.length);
        mVideoSavePath[0] = SDPATH + "/doc/" + videoName + "/LeXueOriginVideo." + strArray[strArray.length - 1];
        mVideoSavePath[1] = SDPATH + "/doc/" + videoName + "/LeXueBackVideo." + strArray[strArray.length - 1];
        mVideoSavePath[2] = SDPATH + "/doc/" + videoName + "/LeXuePic." + strArray1[strArray1.length - 1];
        // The download runs on a new thread so the bridge call returns at once. The two arrays are
        // index-aligned: 0 is the origin video, 1 the back video and 2 the picture.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e("视频缓存至手机", "启动");
                new SaveMp4FromUrlByFileDownLoader(mVideoUrl, mVideoSavePath, activity, webView);
            }
        }).start();
    }

    //得到作品地址
    @JavascriptInterface
    public synchronized String getVideoPath(String videoName) {
        if (!isInsideFolder(SDPATH + "/doc", videoName)) {
            return "-1";
        }
        // Returns "-1" when the folder name is rejected or the file is missing, including when the
        // origin video was saved with a non-mp4 extension.
        String videoPath = SDPATH + "/doc/" + videoName + "/LeXueOriginVideo.mp4";
        File file = new File(videoPath);
        if (!file.exists()) {
            return "-1";
        }
        return videoPath;
    }

    //得到作品海报
    @JavascriptInterface
    public synchronized String getVideoPicPath(String videoName) {
        if (!isInsideFolder(SDPATH + "/doc", videoName)) {
            return "-1";
        }
        String videoPath = SDPATH + "/doc/" + videoName + "/LeXuePic.png";
        File file = new File(videoPath);
        if (!file.exists()) {
            return "-1";
        }
        return videoPath;
    }

    //判断录音权限并返回
    @JavascriptInterface
    public synchronized int canRecordPermission() {
        int permission1 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permission2 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permission3 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        // Same check as startDubbingPermisssion, but with request code 3, so the permission result
        // can tell the two callers apart.
        if (permission1 != PackageManager.PERMISSION_GRANTED ||
                permission2 != PackageManager.PERMISSION_GRANTED || permission3 != PackageManager.PERMISSION_GRANTED) {
            Log.e("ss", "s0s");
            Log.e("permission1", "s0s" + (permission1 != PackageManager.PERMISSION_GRANTED));
            Log.e("permission2", "s0s" + (permission2 != PackageManager.PERMISSION_GRANTED));
            Log.e("permission3", "s0s" + (permission3 != PackageManager.PERMISSION_GRANTED));
            ActivityCompat.requestPermissions(activity, MainActivity.RECORD_PERMISSIONS, 3);
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * 开始录音，没有权限时申请权限
     */
    @JavascriptInterface
    public synchronized void startRecord(int i, String videoName) {
        if (!isInsideFolder(SaveMp4FromUrl.SDPATH + "/doc", videoName)) {
            return;
        }
        Log.e("start record i", "" + i);
        // Stored before the permission check, so backStopRecord can see the index and name even
        // when recording did not start.
        mRecordIndex = i;
        mVideoName = videoName;
        // Files are numbered from 1: JS index 0 becomes audio1.mp4. stopRecord, startPlay and
        // compose use the same numbering.
        i = i + 1;
        int permission1 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permission2 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permission3 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        if (permission1 != PackageManager.PERMISSION_GRANTED ||
                permission2 != PackageManager.PERMISSION_GRANTED || permission3 != PackageManager.PERMISSION_GRANTED) {
            Log.e("ss", "s0s");
            Log.e("permission1", "s0s" + (permission1 != PackageManager.PERMISSION_GRANTED));
            Log.e("permission2", "s0s" + (permission2 != PackageManager.PERMISSION_GRANTED));
            Log.e("permission3", "s0s" + (permission3 != PackageManager.PERMISSION_GRANTED));
            // With a permission missing it requests code 4 and records nothing; the page has to
            // call again.
            ActivityCompat.requestPermissions(activity, MainActivity.RECORD_PERMISSIONS, 4);
        } else {
            String audioRecorderPath = SaveMp4FromUrl.SDPATH + "/doc/" + videoName + "/recorder/audio";
            FileEdit.createFilePath(audioRecorderPath);
            String savePath = audioRecorderPath + "/audio" + i + ".mp4";
            // Removes any earlier take at this index so the recorder writes a fresh file.
            FileEdit.delete(savePath);
            audioEdit.startRecorder(savePath);
        }
    }

    /**
     * 结束录音
     */
    @JavascriptInterface
    public synchronized void stopRecord(String is, String videoName) {
        if (!isInsideFolder(SaveMp4FromUrl.SDPATH + "/doc", videoName)) {
            return;
        }
        // The index arrives as a string here, unlike startRecord; non-numeric text makes
        // Integer.valueOf throw NumberFormatException.
        int i = Integer.valueOf(is);
        Log.e("stop recorder i", "" + i);

        i += 1;
        //record to soundTrack path
        String audioRecorderPath = SaveMp4FromUrl.SDPATH + "/doc/" + videoName + "/recorder/audio";
        FileEdit.createFilePath(audioRecorderPath);
        String savePath = audioRecorderPath + "/audio" + i + ".mp4";
        //record decode path
        String saveDecodePath = SaveMp4FromUrl.SDPATH + "/doc/" + videoName + "/recorder/audioDecode";
        FileEdit.createFilePath(saveDecodePath);
        // The decoded take is named recorderDecode{n} with the same 1-based n. compose finds
        // recordings under this name, so the two must stay in step.
        String outDecodeAudio = saveDecodePath + "/recorderDecode" + i;
        FileEdit.delete(outDecodeAudio);


        audioEdit.stopRecorder(activity, savePath, outDecodeAudio, webView);

    }

    /**
     * 返回按钮结束录音
     */
    @JavascriptInterface
    public synchronized void backStopRecord() {
        Log.e("stop recorder i", "" + mRecordIndex);
        // The index is raised only to build 1-based paths and is restored at the end. For example,
        // a stored 2 gives audio3.mp4 and recorderDecode3, then goes back to 2.
        mRecordIndex += 1;
        //record to soundTrack path
        String audioRecorderPath = SaveMp4FromUrl.SDPATH + "/doc/" + mVideoName + "/recorder/audio";
        FileEdit.createFilePath(audioRecorderPath);
        String savePath = audioRecorderPath + "/audio" + mRecordIndex + ".mp4";
        //record decode path
        String saveDecodePath = SaveMp4FromUrl.SDPATH + "/doc/" + mVideoName + "/recorder/audioDecode";
        FileEdit.createFilePath(saveDecodePath);
        String outDecodeAudio = saveDecodePath + "/recorderDecode" + mRecordIndex;
        FileEdit.delete(outDecodeAudio);

        mRecordIndex -= 1;
        audioEdit.backStopRecorder(activity, savePath, outDecodeAudio, webView);

    }

    /**
     * 开始播放录音
     */
    @JavascriptInterface
    public synchronized void startPlay(int i, String videoName) {
        if (!isInsideFolder(SaveMp4FromUrl.SDPATH + "/doc", videoName)) {
            return;
        }
        // Same 1-based mapping as startRecord, so JS index i plays the take that startRecord(i)
        // recorded.
        i = i + 1;
        int permission1 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permission2 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission1 != PackageManager.PERMISSION_GRANTED ||
                permission2 != PackageManager.PERMISSION_GRANTED) {
            Log.e("ss", "s0s");
            Log.e("permission1", "s0s" + (permission1 != PackageManager.PERMISSION_GRANTED));
            Log.e("permission2", "s0s" + (permission2 != PackageManager.PERMISSION_GRANTED));
            // Playback needs only storage access; a missing permission triggers request code 5 and
            // nothing plays.
            ActivityCompat.requestPermissions(activity, MainActivity.SAVE_PERMISSIONS, 5);
        } else {
            String audioRecorderPath = SaveMp4FromUrl.SDPATH + "/doc/" + videoName + "/recorder/audio";
            FileEdit.createFilePath(audioRecorderPath);
            String savePath = audioRecorderPath + "/audio" + i + ".mp4";
            audioEdit.playRecorder(activity, savePath);
        }
    }

    /**
     * 停止播放录音
     */
    @JavascriptInterface
    public synchronized void stopPlay() {
        audioEdit.stopPlayRecorder();
    }

    /**
     * Builds the final work synchronously on the calling thread. It muxes the back video, cuts its
     * audio into clips, decodes each clip, mixes it with that segment's recording if one exists,
     * and on the last clip writes finalVideo/name.mp4.
     */
    @JavascriptInterface
    public synchronized void compose(final String startTime1, final String duration1, final String videoName) {
        // Checks both the work folder and the target file in finalVideo. Suffixed names chosen
        // later are derived from this checked name.
        if (!isInsideFolder(SaveMp4FromUrl.SDPATH + "/doc", videoName)
                || !isInsideFolder(SaveMp4FromUrl.SDPATH + "/finalVideo", videoName + ".mp4")) {
            return;
        }

        Log.e("duration1:", duration1);
        //1.分割视频
        String srcVideo = SaveMp4FromUrl.SDPATH + "/doc/" + videoName + "/LeXueBackVideo.mp4";
        outVideo = SaveMp4FromUrl.SDPATH + "/doc/" + videoName + "/LeXue_outVideo.mp4";
        // muxerMedia writes LeXue_outVideo.mp4 from the back video. If it fails, the else branch
        // deletes that output and shows a toast.
        boolean saveVideo = videoEdit.muxerMedia(srcVideo, outVideo);
        Log.e("OUTVideo", "" + saveVideo);
        if (saveVideo) {
            Log.e("videoName", videoName);
            // Collapses doubled commas in one pass; for example "0,,5000,12000" becomes
            // "0,5000,12000".
            String startTime = startTime1.replaceAll(",,", ",");
            String duration = duration1.replaceAll(",,", ",");
            Log.e("startTimeArray", "" + startTime);
            Log.e("durationTimeArray", "" + duration);
            String[] startTimeArray1 = startTime.split(",");
            String[] durationTimeArray1 = duration.split(",");
            // The number of start times sets the segment count. The duration list needs at least
            // as many entries, or the parse loop throws ArrayIndexOutOfBoundsException.
            int length = startTimeArray1.length;
            String recorderFilePath[] = new String[length];
            Log.e("length", "" + recorderFilePath.length);
            int jj = 0;
            for (int i = 1; i <= length; i++) {
                String recordFilePath = SaveMp4FromUrl.SDPATH + "/doc/" + videoName + "/recorder/audio";
                File file = new File(recordFilePath, "audio" + i + ".mp4");
                if (file.exists()) {
                    recorderFilePath[jj++] = file.getAbsolutePath();
                }
            }
            long[] startTimeArray = new long[length];
            long[] durationTimeArray = new long[length];
            for (int i = 0; i < length; i++) {
                startTimeArray[i] = Integer.valueOf(startTimeArray1[i]);
                durationTimeArray[i] = Integer.valueOf(durationTimeArray1[i]);
            }
            ArrayList<String> videosToMerge = new ArrayList<>();
            String smallAudioPath = SaveMp4FromUrl.SDPATH + "/doc/" + videoName + "/smallAudio/audio";
            String smallAudioDecodePath = SaveMp4FromUrl.SDPATH + "/doc/" + videoName + "/smallAudio/audioDecode";
            String mixAudioPath = SaveMp4FromUrl.SDPATH + "/doc/" + videoName + "/mix/smallAudioMix";
            String audioAppendPath = SaveMp4FromUrl.SDPATH + "/doc/" + videoName + "/mix/audioAppend";
            String finalVideoPath = SaveMp4FromUrl.SDPATH + "/finalVideo";
            FileEdit.createFilePath(smallAudioPath);
            FileEdit.createFilePath(smallAudioDecodePath);
            FileEdit.createFilePath(mixAudioPath);
            FileEdit.createFilePath(audioAppendPath);
            FileEdit.createFilePath(finalVideoPath);
            boolean flag_first = false;
            // If the first segment starts at 0, iteration i handles segment i. Otherwise a leading
            // clip from 0 to the first start is added, so there is one more iteration and
            // iteration i>0 handles segment i-1. Example: starts [3000,8000] and durations
            // [2000,1500] give clips (0,3000), (3000,2000) and (8000,1500).
            if (startTimeArray[0] == 0) {
                flag_first = true;
            } else {
                flag_first = false;
                length += 1;
            }
            Log.e("length:", "" + length);
            for (int i = 0; i < length; i++) {
                Log.e("zj_i", "" + i);
                final String smallAudioFilePath;
                String outDecodeAudio;
                long clipStartTime, duration2;
                if (flag_first) {
                    clipStartTime = startTimeArray[i];
                    duration2 = durationTimeArray[i];

                    // Clip numbering keeps each clip paired with its recording number. With
                    // flag_first, segment i uses i+1. Otherwise the leading clip is audio0, which
                    // has no recording, and segment k uses k+1.
                    smallAudioFilePath = smallAudioPath + "/audio" + (i + 1) + ".mp4";
                    outDecodeAudio = smallAudioDecodePath + "/audioDecode" + (i + 1);

                } else {
                    smallAudioFilePath = smallAudioPath + "/audio" + i + ".mp4";
                    outDecodeAudio = smallAudioDecodePath + "/audioDecode" + i;
                    if (i == 0) {
                        clipStartTime = 0;
                        duration2 = startTimeArray[0];
                    } else {
                        clipStartTime = startTimeArray[i - 1];
                        duration2 = durationTimeArray[i - 1];
                    }

                }
                Log.e("StartTime", "" + clipStartTime);
                Log.e("durationTime", "" + duration2);
                Log.e("srcVideo", srcVideo);
                // Cuts the clip from the back video's audio. On failure it shows a toast and
                // returns, leaving the files made so far in place.
                boolean flag = VideoEdit.decodeToAudio(srcVideo, smallAudioFilePath, clipStartTime, duration2);
                Log.e("切割", "" + flag);
                if (!flag) {
                    Toast.makeText(activity, "合成失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                //分离音频合并
                FileEdit.delete(outDecodeAudio);
                boolean jieMaEnd = new AudioEdit1().decodeTask(smallAudioFilePath, outDecodeAudio, webView,
                        true);
                Log.e("jieMaEnd", "" + jieMaEnd);
                if (!jieMaEnd) {
                    Toast.makeText(activity, "合成失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                //混音
                Log.e("即将合成","音频");
                File files[];
                boolean mix_flag = false;//是否最后一次混音，若是则进行aac转mp4
                String recorderDecodeAudio;
                String mixFilePath;
                if (flag_first) {
                    String saveDecodePath = SaveMp4FromUrl.SDPATH + "/doc/" + videoName + "/recorder/audioDecode";
                    FileEdit.createFilePath(saveDecodePath);
                    recorderDecodeAudio = saveDecodePath + "/recorderDecode" + (i + 1);
                    String saveMixPath = SaveMp4FromUrl.SDPATH + "/doc/" + videoName + "/mix/smallAudioMix";
                    FileEdit.createFilePath(saveMixPath);
                    // The names are joined as strings: with flag_first, i=2 gives "mixAudio21";
                    // without it, i=2 gives "mixAudio2".
                    mixFilePath = saveMixPath + "/mixAudio" + i + "1";

                } else {
                    String saveDecodePath = SaveMp4FromUrl.SDPATH + "/doc/" + videoName + "/recorder/audioDecode";
                    FileEdit.createFilePath(saveDecodePath);
                    recorderDecodeAudio = saveDecodePath + "/recorderDecode" + i;
                    String saveMixPath = SaveMp4FromUrl.SDPATH + "/doc/" + videoName + "/mix/smallAudioMix";
                    FileEdit.createFilePath(saveMixPath);
                    mixFilePath = saveMixPath + "/mixAudio" + i;

                }
                File recorderFile = new File(recorderDecodeAudio);
                // A segment with a decoded recording is mixed from the clip and the recording;
                // without one, the clip alone is used.
                if (recorderFile.exists()) {
                    files = new File[2];
                    files[0] = new File(outDecodeAudio);
                    files[1] = recorderFile;
                } else {
                    files = new File[1];
                    files[0] = new File(outDecodeAudio);
                }

                String newOutVideo = mixFilePath + ".aac";
                // Each mixed .aac path is collected in order, and the list goes to every mixTask
                // call so the final call can join them all.
                videosToMerge.add(newOutVideo);
                String inputVideo = SaveMp4FromUrl.SDPATH + "/doc/" + videoName + "/LeXue_outVideo.mp4";
                String audioAppend = audioAppendPath + "/audioAppend.aac";
                String outName = finalVideoPath + "/" + videoName + ".mp4";
                videoFinalName = videoName;
                // Only on the last clip: mix_flag asks mixTask to finish, and a free output name
                // is found. If "lesson.mp4" exists it tries "lesson_1", then "lesson_2", and so
                // on. getComposePath later reads the chosen name.
                if (i == length - 1) {
                    mix_flag = true;
                    int iNum = 1;
                    while (new File(outName).exists()) {
                        videoFinalName = videoName + "_" + iNum;
                        outName = finalVideoPath + "/" + videoFinalName + ".mp4";
                        iNum++;
                    }
                }


                // i+1 is the 1-based clip number. outVideo and inputVideo point to the same muxed
                // video file.
                boolean flag2 = audioEdit.mixTask(files, mixFilePath, audioAppend, i + 1, outVideo,
                        inputVideo, videosToMerge, outName, mix_flag, webView);
                if (!flag2) {
                    Toast.makeText(activity, "合成失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.e("合音", "成功");
            }
        } else {
            new File(outVideo).delete();
            Toast.makeText(activity, "视频分割失败", Toast.LENGTH_SHORT).show();
        }

    }

    //得到最近一次合成视频的地址，不存在返回-1
    @JavascriptInterface
    public synchronized String getComposePath() {
        // Before compose has chosen a name this builds "null.mp4", which is normally absent, so
        // "-1" is returned.
        String videoName = videoFinalName;
        String videoPath = SDPATH + "/finalVideo/" + videoName + ".mp4";
        Log.e("videoPath------------->", videoPath);
        File file = new File(videoPath);
        if (file.exists()) {
            Log.e("videoPath to Ben return", "" + videoPath);
            return videoPath;
        } else {
            Log.e("videoPath to Ben return", "-1");
            return "-1";
        }

    }


    //获取本地已合成的个人作品列表
    @JavascriptInterface
    public synchronized String getLocalVideoPath() {
        //得到合成后的视频
        String videoPath = SDPATH + "/finalVideo/";
        String[] filesName = FileEdit.listFileNames(new File(videoPath));
        JSONArray array = null;
        if (filesName.length > 0 && "" != filesName[0]) {
            ArrayList<Map<String, String>> arrayList = new ArrayList<>();
            for (String fileName :
                    filesName) {
                Map<String, String> map = new HashMap<>();
                Log.e("fileName", fileName);
                String preFile = fileName.split("\\.")[0];
                System.out.println(preFile);
                Log.e("fileName", "1" + preFile + "1");
                // A file is kept only if its name splits at dots into at least two parts, the
                // first part is not empty and the second is exactly "mp4". So "a.mp4" is kept,
                // while "a.b.mp4" and ".mp4" are skipped.
                if (fileName.split("\\.").length < 2) {//没有扩展名的不是作品
                    continue;
                }
                Log.e("fileName", "::" + fileName.split("\\.")[1]);
                if ("".equals(fileName.split("\\.")[0]) ||
                        !"mp4".equals(fileName.split("\\.")[1])) {
                    continue;
                }
                Log.e("0", "0");
                // The cover is looked up by the text before the first underscore, so
                // "lesson_2.mp4" uses lesson's picture, and "my_lesson.mp4" looks in folder "my".
                String picPath = SDPATH + "/doc/" + preFile.split("_")[0] + "/LeXuePic.png";
                map.put("videoName", preFile);
                Log.e("1", "1");
                map.put("videoPath", videoPath + fileName);
                Log.e("2", "2");
                map.put("picPath", picPath);
                Log.e("videoMap", "" + map);
                arrayList.add(map);
            }
            array = new JSONArray(arrayList);
            // The JSON text may escape "/" as "\/"; this replacement turns it back into plain
            // slashes so the page gets usable paths.
            String arrayJson = (array + "").replaceAll("\\\\/", "/");
            Log.e("array", arrayJson);
            return arrayJson;
        }
        // An empty listing returns an empty string rather than "[]".
        return "";
    }

    @JavascriptInterface
    public synchronized void deleteMyVideo(String videoName) {
        // The explicit null test is needed because null + ".mp4" would become the non-null name
        // "null.mp4" and pass isInsideFolder.
        if (videoName == null || !isInsideFolder(SDPATH + "/finalVideo", videoName + ".mp4")) {
            return;
        }
        String videoPathName = SDPATH + "/finalVideo/" + videoName + ".mp4";
        FileEdit.delete(videoPathName);
    }

    //拍照(0)获得作品头像:先判断是否有写和拍照权限，没有则申请，有则直接调用相关函数
    @JavascriptInterface
    public synchronized void getCameraLocalHead() {
        Log.e("Activity", "" + activity);
        int permission1 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        int permission2 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission1 != PackageManager.PERMISSION_GRANTED ||
                permission2 != PackageManager.PERMISSION_GRANTED) {
            // Request code 6 asks for camera and storage access. GetLocalHead mode 0 is the camera
            // and mode 1 the gallery; the object is created for its side effects.
            ActivityCompat.requestPermissions(activity, MainActivity.PHOTO_PERMISSIONS, 6);
        } else {
            Log.e("getCameraLocalHead", "true");
            new GetLocalHead(activity, 0);
        }
    }

    //图库(1)获得作品头像:先判断是否有写权限，没有则申请，有则直接调用相关函数
    @JavascriptInterface
    public void getPhotoLocalHead() {
        Log.e("getPhotoLocalHead", "true");
        int permission = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
        } else {
            new GetLocalHead(activity, 1);
        }
    }

    //一键呼叫
    @JavascriptInterface
    public void call(String phoneNumber) {
        if (phoneNumber == null) {
            Toast.makeText(activity, "获取号码失败，请重试", Toast.LENGTH_SHORT).show();
            return;
        }
        // Stored because callFunction takes no argument; it reads this field both here and for any
        // later caller.
        mPhoneNumber = phoneNumber;
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 8);
        } else {
            callFunction();
        }
    }

    //切换页面方向
    @JavascriptInterface
    public void changeLandscape() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @JavascriptInterface
    public void changePortrait() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The target must start with the base plus a
     * separator, so "../finalVideo/x", a sibling such as "doc2/x" and "" (the base itself) all
     * return false. An IOException also returns false.
     */
    private static boolean isInsideFolder(String baseDir, String child) {
        if (child == null) {
            return false;
        }
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(baseDir, child).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public void callFunction() {
        Intent intent = new Intent(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:" + mPhoneNumber);
        intent.setData(data);
        // ACTION_CALL needs CALL_PHONE; without it nothing is started and no message is shown.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            activity.startActivity(intent);
        }
    }


    /**
     * 跳转到应用的详情页面
     *
     * @param context 上下文
     */
    public void getAppDetailSettingIntent(Context context) {
        Intent appIntent ;
            // Tries the launch intent of one package, then another. If neither is installed, it
            // falls back to the system app-details screen for this package.
            appIntent = context.getPackageManager().getLaunchIntentForPackage("com.iqoo.secure");
        Log.e("appIntent",""+appIntent);
        if(appIntent!=null){
            context.startActivity(appIntent);
        }else{
            appIntent = context.getPackageManager().getLaunchIntentForPackage("com.oppo.safe");
            Log.e("appIntent",""+appIntent);
            if(appIntent!=null) {
                context.startActivity(appIntent);
            }else {
                Intent localIntent = new Intent();
                // NEW_TASK lets startActivity work when the context is not an Activity.
                localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
                } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                    localIntent.setAction(Intent.ACTION_VIEW);
                    localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                    localIntent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
                }
                context.startActivity(localIntent);
            }
        }
    }

}
