/*
 * Records microphone audio to an AAC-in-MP4 file, plays recordings back, and runs background
 * decode and mix jobs whose results reach a WebView's JavaScript. startRecorder must come before
 * stopRecorder, which stops the shared mediaRecorder and starts a DecodeTask that decodes the
 * recording and calls the page's playShow with a clip index. decodeTask and mixTask start a task
 * and then block until its onPostExecute sets a shared volatile end flag, returning the matching
 * success flag. MixTask mixes raw audio files, encodes the mix to AAC and can then concatenate
 * files and pass them to VideoEdit.combineVideo. append joins the sound tracks of several MP4
 * files into one file.
 */
package com.lanlevio.lexue.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AudioEdit1 {

    /**
     * Holds the current player, or null when none is held; playRecorder replaces it and
     * stopPlayRecorder clears it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set by startRecorder and nulled by both stop methods, so a stop without a prior start skips
     * the recorder calls.
     */
    private MediaRecorder mediaRecorder;
    /**
     * The end flag signals that a DecodeTask has finished and the other flag carries its result;
     * DecodeTask.onPostExecute writes them and isJieMaEndFlag reads them.
     */
    private volatile boolean jieMaEndFlag = false;
    private volatile boolean jieMaFlag = false;
    /**
     * The same pair for MixTask, written in its onPostExecute and read by isHeYinEndFlag.
     */
    private volatile boolean heYinEndFlag = false;
    private volatile boolean heYinFlag = false;

    public AudioEdit1() {
    }

    /**
     * Each call builds a new MediaRecorder and overwrites the field. The setters follow the order
     * MediaRecorder requires: source, then output format, then the encoder settings, then the
     * output file, all before prepare().
     */
    public void startRecorder(String savePath) {
        Log.e("录音", "开始");
        mediaRecorder = new MediaRecorder();
        //设置音频源为麦克风
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        //设置输出为mp4格式
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        //设置音频编码为aac
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        //设置编码器比特率，越大音质越好
        mediaRecorder.setAudioEncodingBitRate(96000);
        //设置音频频道
        mediaRecorder.setAudioChannels(2);
        //设置编码器采样率
        mediaRecorder.setAudioSamplingRate(44100);
        //输出文件路径
        mediaRecorder.setOutputFile(savePath);
        //准备
        try {
            // Failures are only logged here, and start() runs only after prepare() succeeded.
            mediaRecorder.prepare();
            //开始
            mediaRecorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when a file already exists at savePath; otherwise a toast is shown and the
     * recorder is left running. After stopping and releasing, the decode writes to saveDecodePath,
     * and with isBack false the page is told the result through playShow.
     */
    public void stopRecorder(Context context, String savePath, String saveDecodePath, WebView wv) {
        Log.e("录音", "结束");
        File recorderFile = new File(savePath);
        if (recorderFile != null) {
            if (recorderFile.exists()) {
                if (mediaRecorder != null) {
                    mediaRecorder.stop();
                    Log.e("mediaRecorder", "stop");
                    //释放音频录制器
                    mediaRecorder.release();
                    Log.e("mediaRecorder", "" + mediaRecorder);
                    mediaRecorder = null;
                    Log.e("录音文件", "释放");
                    Log.e("解码" + savePath, "开始");
                    DecodeTask decodeTask = new DecodeTask(savePath, saveDecodePath, wv, false);
                    decodeTask.execute();
                }
            } else {
                Log.e("录音文件", "不存在");
                Toast.makeText(context, "录音文件不存在,请重新录音", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stops and releases the recorder, but no decode follows and the page is not notified. As in
     * stopRecorder, the field is nulled so a later call does not stop the released recorder.
     */
    public void backStopRecorder(Context context, String savePath, String saveDecodePath, WebView wv) {
        File recorderFile = new File(savePath);
        Log.e("录音", "结束");
        Log.e("recorderfile", "" + recorderFile.exists());
        Log.e("recorderfile", "" + recorderFile);
        Log.e("filepath", savePath);
        if (recorderFile != null && recorderFile.exists()) {
            if (mediaRecorder != null) {
                Log.e("mediaRecorder", "stop1");
                mediaRecorder.stop();
                Log.e("mediaRecorder", "stop");
                //释放音频录制器
                mediaRecorder.release();
                Log.e("mediaRecorder", "" + mediaRecorder);
                mediaRecorder = null;
                Log.e("录音文件", "释放");
            }
        }
    }

    /**
     * Each call releases the previous MediaPlayer and builds a new one. prepare() is synchronous, so
     * the caller blocks until the file is ready to play.
     */
    public void playRecorder(Context context, String filePath) {
        Log.e("RecorderPlay", "start");
        File recorderFile = new File(filePath);
        if (recorderFile != null && recorderFile.exists()) {
            Log.e("RecorderPlayFile", "exists");
            // Releasing any earlier player first means the field only ever refers to one player.
            stopPlayRecorder();
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(filePath);
                Log.e("mediaPlayer", "" + mediaPlayer);
                mediaPlayer.prepare();
                // On completion the listener releases the player, so the field is null again once
                // playback ends.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopPlayRecorder();
                        Log.e("RecorderPlay", "Finish");
                    }
                });
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("录音", "播放失败");
            }
        } else {
            Log.e("RecorderPlayFile", "dont exists");
        }
    }

    /**
     * Stops the player if it is still playing, then releases it, also when playback has completed.
     */
    public void stopPlayRecorder() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    /**
     * Spins on the calling thread until a DecodeTask's onPostExecute sets jieMaEndFlag, so it must
     * not run on the main thread, where onPostExecute runs. The flags are volatile so the spin sees
     * that write. The flag is reset before returning so the next call waits again. jieMaFlag is
     * read last because onPostExecute writes it before the end flag.
     */
    public boolean isJieMaEndFlag() {
        do {
            Log.i("jieMaEndFlag", jieMaEndFlag + "");
        }
        while (!jieMaEndFlag);
        jieMaEndFlag = false;
        return jieMaFlag;
    }

    /**
     * Uses the same spin-and-reset scheme as isJieMaEndFlag but waits for MixTask.onPostExecute,
     * so the same thread rule holds; heYinFlag is written just before heYinEndFlag.
     */
    public boolean isHeYinEndFlag() {
        do {
            Log.i("heYinEndFlag", heYinEndFlag + "");
        }
        while (!heYinEndFlag);
        heYinEndFlag = false;
        return heYinFlag;
    }

    /**
     * Decodes inputName into outputName with AudioDecoder on a worker thread. On the main thread
     * it publishes the result to the jieMa flags and, unless isBack is set, tells the page which
     * clip finished.
     */
    private class DecodeTask extends AsyncTask<Void, Double, Boolean> {
        private String inputName;
        private String outputName;
        private String decodePath;
        private String decodeFilePath;
        int clipIndex;
        private String fileUrl;
        private WebView wv;
        private boolean isBack;

        DecodeTask(String srcName, String outName, WebView wv, boolean isBack) {
            this.inputName = srcName;
            this.outputName = outName;
            this.wv = wv;
            this.isBack = isBack;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            Boolean b1;
            try {
                // Only IOException is caught, turning a failed create or decode into a false
                // result.
                AudioDecoder dec = AudioDecoder.createDefaultDecoder(inputName);
                Log.e("I", "HERE");
                dec.decodeToFile(outputName);
                b1 = true;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("I", "HERE2");
                b1 = false;
            }
            return b1;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Log.e("解码" + inputName, "结束" + result);
            jieMaFlag = result;
            // The clip index comes from the file name. For ".../audio3.mp4", the part after the
            // last "audio" is "3.mp4", the part before the dot is "3", and clipIndex becomes 2. A
            // name without a number in that place throws NumberFormatException.
            String[] num = inputName.split("audio");
            String num_s = num[num.length - 1];
            String[] num1 = num_s.split("\\.");
            Log.e("num1", num1[0]);
            clipIndex = Integer.valueOf(num1[0]);
            clipIndex = clipIndex - 1;
            jieMaEndFlag = true;
            // With isBack set, only the flags are written and the page is not called.
            if (!isBack) {
                if (result) {
                    // loadUrl is posted to the WebView's own thread, which passes clipIndex as a
                    // quoted string, e.g. playShow('2').
                    wv.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("解码", "" + clipIndex);
                            wv.loadUrl("javascript:playShow('" + clipIndex + "')");
                        }
                    });
                } else {
                    wv.post(new Runnable() {
                        @Override
                        public void run() {
                            // Failure is reported as playShow('-1'), whatever index the file name
                            // gave.
                            clipIndex = -1;
                            Log.e("解码", "" + clipIndex);
                            wv.loadUrl("javascript:playShow('" + clipIndex + "')");
                        }
                    });
                }
            }
        }
    }

    /**
     * Starts a DecodeTask, then blocks in isJieMaEndFlag until its onPostExecute has run, and
     * returns true only if the decode succeeded.
     */
    public boolean decodeTask(String srcName, String outName, WebView wv, boolean isBack) {
        DecodeTask dt = new DecodeTask(srcName, outName, wv, isBack);
        dt.execute();
        return isJieMaEndFlag();
    }

    /**
     * Mixes rawAudioFiles through MultiAudioMixer, streaming the mixed PCM bytes into mixFilePath
     * through the listener, then encodes that file to AAC at mixFilePath plus ".aac".
     */
    class MixTask extends AsyncTask<Void, Double, Boolean> {
        private File[] rawAudioFiles;
        private String mixFilePath;
        String audioAppend;
        int i;
        String outVideo;
        private String inputVideo;
        ArrayList<String> audioToAppend;
        String outName;
        boolean mix_flag;
        WebView wv;


        MixTask(File[] files, String mixPath,
                String audioAppend, int i, String outVideo, String inputVideo,
                ArrayList<String> audioToAppend, String outName, boolean mix_flag, WebView wv) {
            rawAudioFiles = files;
            mixFilePath = mixPath;
            this.audioAppend = audioAppend;
            this.i = i;
            this.outVideo = outVideo;
            this.inputVideo = inputVideo;
            this.audioToAppend = audioToAppend;
            this.outName = outName;
            this.mix_flag = mix_flag;
            this.wv = wv;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                MultiAudioMixer audioMixer = MultiAudioMixer.createAudioMixer();
                //设置回调处理PCM原始数据(合音音频)
                audioMixer.setOnAudioMixListener(new MultiAudioMixer.OnAudioMixListener() {
                    // The stream opens when the listener is constructed, before mixAudios runs, so
                    // an unopenable mixFilePath raises FileNotFoundException, caught below, and
                    // the task returns false. onMixError and onMixComplete both close it.
                    FileOutputStream fosRawMixAudio = new FileOutputStream(mixFilePath);

                    @Override
                    public void onMixing(byte[] mixBytes) throws IOException {
                        fosRawMixAudio.write(mixBytes);
                    }

                    @Override
                    public void onMixError(int errorCode) {
                        try {
                            if (fosRawMixAudio != null) {
                                fosRawMixAudio.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onMixComplete() {
                        try {
                            if (fosRawMixAudio != null) {
                                fosRawMixAudio.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                audioMixer.mixAudios(rawAudioFiles);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            AudioEncoder aacEncoder = AudioEncoder.createAacEncoder(mixFilePath);
            // For a mixFilePath of "/x/mix.pcm", the AAC output goes to "/x/mix.pcm.aac".
            String finalMixPath=mixFilePath+".aac";
            Log.e("mixFilePath1", "" + new File(finalMixPath).exists());
            aacEncoder.encodeToFile(finalMixPath);
            Log.e("finalMixPath", finalMixPath);
            Log.e("mixFilePath", "" + new File(finalMixPath).exists());
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Log.e("合音", "成功");
            // heYinEndFlag is set before the concatenation and combine steps below, so a caller
            // waiting in mixTask can resume while those steps still run on the main thread.
            heYinFlag = result;
            heYinEndFlag = true;
            if (mix_flag) {
                Log.e("执行拼接", "" + mix_flag);
                // addFile joins the audioToAppend files byte by byte into audioAppend, and
                // combineVideo then pairs that file with inputVideo and writes outName.
                boolean addfile = FileEdit.addFile(audioToAppend, audioAppend);
                Log.e("addfile", "" + addfile);
                VideoEdit videoEdit = new VideoEdit();
                videoEdit.combineVideo(inputVideo, audioAppend, outName, wv);
            }
        }
    }

    /**
     * Starts a MixTask, then blocks in isHeYinEndFlag until its onPostExecute has run, and returns
     * its result.
     */
    public boolean mixTask(File[] files, String mixFilePath,
                           String audioAppend, int i, String outVideo, String inputVideo,
                           ArrayList<String> audioToAppend, String outName, boolean mix_flag, WebView wv) {
        MixTask mt = new MixTask(files, mixFilePath,
                audioAppend, i, outVideo, inputVideo,
                audioToAppend, outName, mix_flag, wv);
        mt.execute();
        return isHeYinEndFlag();
    }

    /**
     * Parses each path as an MP4 movie and joins the sound tracks of all inputs, in list order,
     * into one AppendTrack written to target. Any IOException is only logged, and the final log
     * line runs either way.
     */
    public static void append(ArrayList<String> pathList, String target, WebView wv) {
        Log.e("pathList", pathList + "");
        try {
            List<Movie> inMovies = new ArrayList<Movie>();
            for (String s : pathList) {
                Log.e("videoUri", "" + s);
                inMovies.add(MovieCreator.build(s));
            }


            List<Track> audioTracks = new LinkedList<Track>();
            for (Movie m : inMovies) {
                for (Track t : m.getTracks()) {
                    // "soun" is the MP4 handler type of audio tracks, so video and other tracks
                    // are dropped.
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                }
            }
            Movie result = new Movie();
            // With no sound tracks the built movie holds no tracks at all.
            if (!audioTracks.isEmpty()) {
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }
            Container con = new DefaultMp4Builder().build(result);
            // FileOutputStream replaces any existing content at target.
            FileChannel fc = new FileOutputStream(target).getChannel();
            con.writeContainer(fc);
            fc.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("拼接wrong", "" + e);
        }
        Log.e("拼接完成", "" + target);
    }
}
