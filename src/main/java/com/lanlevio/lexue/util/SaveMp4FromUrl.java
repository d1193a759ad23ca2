/*
 * Downloads a video over HTTP and stores it under SDPATH/<videoName>/LeXueOriginVideo.<ext>, doing
 * all network and file work inside the constructor on the calling thread. The constructor opens
 * the connection, derives the file name from the address, then copies the stream to disk. flag
 * records whether that worked, and a file already on disk is returned as is without being
 * downloaded again.
 */
package com.lanlevio.lexue.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SaveMp4FromUrl {

    private String address = "";
    private InputStream is;
    /**
     * Root folder on external storage, computed once when the class is loaded.
     */
    public static String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/leXue";
    private File mp4LocalFile;
    private String fileName;
    /**
     * Set false on any failure; when a new file is written, it is true only if the connection
     * returned HTTP 200 and the whole stream was copied.
     */
    private boolean flag=false;


    public SaveMp4FromUrl(String address, String videoName) {
        this.address = address;
        // The order matters: initFile reads address, and saveMp4 needs both is and fileName.
        getMp4FromUrl();
        initFile();
        String path = SDPATH + "/" + videoName;
        mp4LocalFile = saveMp4(fileName, path);
    }

    public boolean getFlag(){
        return flag;
    }

    public String getMp4LocalFilePath() {
        return mp4LocalFile.getAbsolutePath();
    }

    public File getMp4LocalFile() {
        return mp4LocalFile;
    }

    /**
     * Keeps the response stream in is for saveMp4; a non-200 code or any exception leaves is null.
     */
    private void getMp4FromUrl() {
        {
            try {
                URL url = new URL(address);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                Log.e("get", "" + connection);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = connection.getInputStream();
                    Log.e("getMp4", "获取视频成功");
                    flag=true;
                } else {
                    Log.e("getMp4", "获取视频失败");
                    flag=false;
                }
            } catch (Exception e) {
                Log.e("getMp4Error", e.getMessage() + "");
                flag=false;
                e.printStackTrace();
            }
        }
    }

    private void initFile() {
        Log.e("address:", address + "");
        String[] strArray = address.split("\\.");
        Log.e("strArray", strArray.length + "");
        //以地址中的扩展名作为本地文件扩展名
        fileName = "LeXueOriginVideo." + strArray[strArray.length - 1];
        Log.e("Mp4:name::" , fileName);
    }

    /**
     * Returns the File whether or not it exists: when the copy fails, the file is deleted before
     * returning.
     */
    private File saveMp4(String fileName, String path) {
        //保存路径
        Log.e("path", path);
        File file_parent = new File(path);
        if (!file_parent.exists()) {
            Log.e("MP4 File path", "create");
            file_parent.mkdirs();
        } else {
            Log.e("MP4 File path", "exists");
        }
        File file = new File(path, fileName);
        if (file.exists()) {
            Log.e("MP4 File", "true");
        } else {
            Log.e("MP4 File", "false");
            try {
                Log.e("MP4 File", "creat now");
                file.createNewFile();
                Log.e("MP4 File", "creat successed");
                FileOutputStream fos = new FileOutputStream(file);
                // One 8 KB buffer is reused for every read.
                byte[] temp = new byte[1024 * 8];
                int i;
                int ii = 0;
                Log.e("is", is + "");
                //先写到内存中再写进下面的流
                if (is != null) {
                    // read returns -1 at end of stream; each pass writes only the i bytes actually
                    // read.
                    while ((i = is.read(temp)) != -1) {
                        fos.write(temp, 0, i);
                        Log.e("ii", ii + "");
                        ii++;
                        fos.flush();
                    }
                    Log.e("ii1", ii + "");
                    Log.e("Mp4", "savesucced");
                    flag=true;
                    is.close();
                }else {
                    flag=false;
                }
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("Mp4", "failed");
                flag=false;
            }
            //下载失败时删掉空的或不完整的文件，下次重新下载
            if (!flag) {
                file.delete();
            }
        }
        return file;
    }
}
