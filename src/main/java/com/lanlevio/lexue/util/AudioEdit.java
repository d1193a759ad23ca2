/*
 * Records microphone audio into a raw 16-bit PCM file and plays that file back, each on its own
 * AsyncTask. Callers set the index and video name through getI and getVideoName, then call init
 * before startRecorder or playRecorder, because init builds the path and File that both tasks use.
 * The volatile flags are the only link between the UI thread and the tasks: the stop methods clear
 * them, and each loop ends at its next check. createAudioRecord finds a microphone setup that
 * works and writes it into the static rate, channel and format fields, which playback then reuses.
 */
package com.lanlevio.lexue.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lanlevio.lexue.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 练习时用这个类完成录音和播放;
 */
public class AudioEdit {

    private String filePath;    //录音保存的路径
    private String path;
    private File recorderFile;
    private String videoName;
    private int i;      //跟录音文件相关
    /**
     * Read by the recording loop on the background thread and cleared by stopRecorder on the UI
     * thread, so it is volatile.
     */
    private volatile boolean isRecording = true;
    private volatile boolean isPlaying = false;

    private RecordTask recorder;    //录音时用
    private PlayTask player;        //播放录音时用

    public void getI(int i){
        this.i = i;
    }

    public void getVideoName(String name){
        this.videoName = name;
    }

    //初始化录音文件的路径
    public void init() {
        // For example, videoName "abc" and i 3 give the folder SDPATH/abc/recorder and the file
        // SDPATH/abc/recorder/3.pcm.
        path = SaveMp4FromUrl.SDPATH + "/" + videoName + "/recorder";
        filePath = path + "/" + i + ".pcm";
        Log.e("filePath", filePath);
        recorderFile = new File(path, i + ".pcm");
    }

    //开始练习里的录音
    public void startRecorder() {
        //在录音之前，先创建目录并删除旧的PCM文件，再把麦克风的数据转存到PCM文件；
        FileEdit.createFilePath(path);
        // Removes an earlier take with the same index, so each index keeps only its latest
        // recording.
        if (recorderFile.exists()) {
            Log.e("File", "exists");
            recorderFile.delete();
            Log.e("File", "delete");
        }
        //指行线程:
        recorder = new RecordTask();
        recorder.setFile(recorderFile);
        isRecording = true;
        recorder.execute();
    }

    //录音
    class RecordTask extends AsyncTask<Void, Integer, Void> {
        private File recorderFile;  //将路径放到这里声明

        public void setFile(File recorderFile) {
            this.recorderFile = recorderFile;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // startRecorder sets the flag before the task starts, so an early stop is not lost.
            // stopRecorder clears it, and the loop ends only after the current read returns.
            DataOutputStream dos = null;
            // Counts buffer reads; the value is shown on the button as a rough progress counter.
            int x = 0;

            try {
                //建立一个可存取字节的档案:
                dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(recorderFile)));

                //创建AudioRecord:
                createAudioRecord();

                //定义缓冲器
                short[] buffer = new short[mBufferSize];

                //开始录音
                record.startRecording();

                int bufferReadResult;
                //将录音内容放到缓冲区
                //判断录音是否停止:
                while (isRecording) {
                    // Blocks until audio arrives and returns the number of shorts read; a negative
                    // error code makes the for loop below write nothing.
                    bufferReadResult = record.read(buffer, 0, buffer.length);
                    for (int i = 0; i < bufferReadResult; i++) {
                        // writeShort stores each sample big-endian, which matches readShort in
                        // PlayTask.
                        dos.writeShort(buffer[i]);
                    }
                    publishProgress(x);    //每读一次缓冲区发布一次计数
                    x++;
                }
                // The recorder is stopped and released only after the loop exits, so the
                // microphone stays held until stopRecorder clears the flag.
                record.stop();
                record.release();
                Log.v("The DOS available:", "::" + recorderFile.length());
                dos.close();
            } catch (Exception e) {
            }
            return null;
        }

        @Override       //更新UI：在按钮上显示录音计数
        protected void onProgressUpdate(Integer... progress) {
            // AsyncTask runs this on the UI thread, which is why it can set the button text here.
            MainActivity.button0.setText(progress[0].toString());
        }


    }

    //停止录音
    public void stopRecorder(Context context) {
        // The flag is cleared only if init built a file and a recording task was created. Without
        // a file, the user gets a toast instead.
        if (recorderFile != null) {
            if (recorder != null) {
                isRecording = false;
                Log.e("record", "stop");
            }
        } else {
            Log.e("录音文件", "不存在");
            Toast.makeText(context, "录音不成功，您可以再试试", Toast.LENGTH_SHORT).show();
        }
    }

    //播放录音
    public void playRecorder(Context context) {
        //创建播放录音的线程:
        player = new PlayTask();     //创建线程
        // Plays the file from the last init. If that file does not exist, opening it throws, and
        // the task returns without sound.
        player.setFile(recorderFile);
        isPlaying = true;
        player.execute();       //开始播放线程
    }

    //停止播放录音:
    public void stopPlayRecorder() {
        isPlaying = false;
    }

    //播放录音文件的线程：
    class PlayTask extends AsyncTask<Void, Integer, Void> {
        private File recorderFile;  //将路径放到这里声明

        public void setFile(File recorderFile) {
            this.recorderFile = recorderFile;
        }

        @Override
        protected Void doInBackground(Void... params) {

            //在后台线程中播放波形:

            //读取波形数据:
            int minBufSize = AudioTrack.getMinBufferSize(mSampleRate, mChannelConfig, mAudioFormat);
            // Holds a quarter as many shorts as the minimum buffer has bytes. For example, a
            // 4096-byte minimum gives 1024 shorts.
            short[] audiodata = new short[minBufSize / 4];
            DataInputStream dis = null;


            try {
                dis = new DataInputStream(new BufferedInputStream(new FileInputStream(recorderFile)));
                // Uses the static rate and format that createAudioRecord may have changed, so
                // playback matches how the file was recorded.
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, mChannelConfig, mAudioFormat, mBufferSize, AudioTrack.MODE_STREAM);

                track.play();
                // Stops either when stopPlayRecorder clears the flag or when the file is used up.
                // The inner loop fills up to one array of samples, and the last chunk may be
                // shorter, so only i samples are written.
                while (isPlaying && dis.available() > 0) {
                    int i = 0;
                    while (dis.available() > 0 && i < audiodata.length) {
                        audiodata[i] = dis.readShort();
                        i++;
                    }
                    track.write(audiodata, 0, i);
                }
                track.stop();
                track.release();
                dis.close();
            } catch (Exception e) {
            }

            return null;
        }
    }


    AudioRecord record;
    int mBufferSize;
    /**
     * Static, so a configuration found by any instance is shared by every AudioEdit and by
     * PlayTask.
     */
    public static int mSampleRate = 44100;
    public static int mChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;   //(参五.声道)单声道
    public static int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * First tries the current static settings. If they fail, it tries each combination of 8 rates,
     * 2 encodings and 4 channel masks, 64 in all, and keeps the first AudioRecord that reaches
     * STATE_INITIALIZED.
     */
    private void createAudioRecord() {

        //完整参数:
        if (mSampleRate > 0 && mAudioFormat > 0 && mChannelConfig > 0) {
            //计算需要的缓冲区大小
            mBufferSize = AudioRecord.getMinBufferSize(mSampleRate, mChannelConfig, mAudioFormat);
            //创建AudioRecord（麦克风）
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, mChannelConfig, mAudioFormat, mBufferSize);

            //初始化成功
            if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                Log.e("mSampleRate", "" + mSampleRate);
                Log.e("mChannelConfig", "" + mChannelConfig);
                Log.e("mAudioFormat", "" + mAudioFormat);
                return;
            }
        }

        int[] mSampleRates = new int[]{8000, 11025, 16000, 22050, 32000, 44100, 47250, 48000};
        for (int rate : mSampleRates) {
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT}) {
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.CHANNEL_CONFIGURATION_STEREO}) {
                    try {
                        //计算需要的缓冲区大小
                        mBufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                        //创建AudioRecord（麦克风）
                        if (mBufferSize >= 0) {
                            record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, audioFormat, mBufferSize);
                            if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                                // The working values overwrite the statics, so later recordings
                                // try them first and playback uses them.
                                mSampleRate = rate;
                                mAudioFormat = audioFormat;
                                mChannelConfig = channelConfig;
                                Log.e("mSampleRate", "" + mSampleRate);
                                Log.e("mChannelConfig", "" + mChannelConfig);
                                Log.e("mAudioFormat", "" + mAudioFormat);
                                return;
                            } else {
                                // A failed instance is released before the next combination is
                                // tried.
                                record.release();
                                record = null;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Reached only when none of the 64 combinations initializes. Inside RecordTask this
        // exception is caught, so the task ends without recording.
        throw new IllegalStateException("getInstance() failed : no suitable audio configurations on this device.");    //警告：没有可以在该设备上使用的配置。
    }

}
