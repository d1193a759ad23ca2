/*
 * Static file helpers used by the audio and video flow: creating folders and empty files, deleting
 * files or whole trees, concatenating files byte by byte, listing names, and scanning a two-level
 * folder layout into MyMovie entries. The methods share no state and work only on the paths they
 * are given.
 */
package com.lanlevio.lexue.util;

import android.util.Log;

import com.lanlevio.lexue.MyMovie;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Vector;

public class FileEdit {

    /**
     * mkdirs also creates missing parent folders; when anything already exists at path, nothing is
     * done.
     */
    public static void createFilePath(String path) {
        File file = new File(path);
        if (!file.exists()) {
            //如果文件夹不存在，则创建
            file.mkdirs();
            Log.e("File path create", "" + path);
        } else {
            Log.e("File path exists", "" + path);
        }
    }

    /**
     * An existing file is deleted and recreated, so callers always start from an empty file.
     */
    public static void createNewFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            Log.e("File-" + file, "exists");
            file.delete();
            Log.e("File-" + file, "delete");
        }
        try {
            file.createNewFile();
            Log.e("File-" + file, "create");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("File-" + file, "create failed");
        }
    }

    public static void delete(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
            Log.e("File" + path, "delete");
        }
    }

    /**
     * Recurses depth first so every child is gone before the folder itself is deleted, since
     * File.delete cannot remove a non-empty folder.
     */
    public static void deleteOneFile(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
                Log.e("File" + file.getAbsolutePath(), "delete");
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                if (files == null || files.length == 0) {
                    file.delete();
                    Log.e("File" + file.getAbsolutePath(), "delete");
                } else {
                    for (File f : files) {
                        deleteOneFile(f);
                    }
                    file.delete();
                }
            }
        }
    }


    /**
     * Empties root but leaves root itself in place; for a plain file or missing path listFiles
     * returns null and nothing happens.
     */
    public static void deleteAllFiles(File root) {
        File files[] = root.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) { // 判断是否为文件夹
                    deleteAllFiles(f);
                    try {
                        f.delete();
                    } catch (Exception e) {
                    }
                } else {
                    if (f.exists()) { // 判断是否存在
                        // On a plain file listFiles returns null, so this call returns at once and
                        // only the delete below removes the file.
                        deleteAllFiles(f);
                        try {
                            f.delete();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the input files into outFilePath in list order, e.g. inputs of 3 and 5 bytes give an
     * 8-byte file. Returns true only when every input opened and the copy finished; if an input
     * cannot be opened, false is returned and outFilePath stays empty.
     */
    public static boolean addFile(ArrayList<String> filePath, String outFilePath) {
        boolean handleResult = false;
        createNewFile(outFilePath);

        Vector<InputStream> v = new Vector<InputStream>();//输入流(多个)
        try {
            for (String s : filePath) {
                v.add(new FileInputStream(s));
            }
            SequenceInputStream sis = new SequenceInputStream(v.elements());//按顺序串联的数据流(多个)
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFilePath));
            byte[] bys = new byte[1024];
            int len = 0;
            // Copies in 1024-byte chunks; SequenceInputStream moves on to the next input when one
            // ends.
            while ((len = sis.read(bys)) != -1) {
                bos.write(bys, 0, len);
                bos.flush();
            }
            bos.close();
            sis.close();
            handleResult = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {

        }
        return handleResult;
    }

    /**
     * Expects path/<name>/<number>/ folders and makes one MyMovie per such number folder. For
     * path/Cat/2 the name is "Cat", num is 2, moviePath is path/Cat/2/mix/videoMix/finalVideo.mp4
     * and picPath is path/Cat/LeXuePic.png. A number folder whose name is not an integer makes
     * parseInt throw NumberFormatException.
     */
    public static ArrayList<MyMovie> getMovieInfo(String path) {
        ArrayList<MyMovie> myMovies = new ArrayList<>();
        File file = new File(path);
        File[] tempList_p = file.listFiles();
        Log.e("该目录下对象个数", "" + tempList_p.length);
        for (int i = 0; i < tempList_p.length; i++) {
            if (tempList_p[i].isDirectory()) {
                Log.e("父 文 件 夹", "" + tempList_p[i]);
                File[] tempList_c = tempList_p[i].listFiles();
                for (int j = 0; j < tempList_c.length; j++) {
                    if (tempList_c[j].isDirectory()) {
                        Log.e("       子 文 件 夹", "" + tempList_c[j]);
                        MyMovie myMovie = new MyMovie();
                        //文件夹名字
                        String movieName = tempList_p[i].toString();
                        String[] movieNameSplit = movieName.split("/");
                        myMovie.setMovieName(movieNameSplit[movieNameSplit.length - 1]);
                        //num
                        String n = tempList_c[j].toString();
                        String[] numSplit = n.split("/");
                        myMovie.setNum(Integer.parseInt(numSplit[numSplit.length - 1]));
                        //moviePath
                        String moviePath = tempList_c[j] + "/mix/videoMix/finalVideo.mp4";
                        myMovie.setMoviePath(moviePath);
                        //picPath
                        String picPath = tempList_p[i] + "/LeXuePic.png";
                        myMovie.setPicPath(picPath);
                        Log.e("myMovie", myMovie.toString());
                        myMovies.add(myMovie);
                    }
                }
            }
        }
        return myMovies;
    }

    /**
     * Returns bare names, not paths; when root cannot be listed the result is a one-element array
     * holding an empty string.
     */
    public static String[] listFileNames(File root) {
        File files[] = root.listFiles();
        String[] filesPath = {""};
        if (files != null) {
            filesPath = new String[files.length];
            for (int im = 0; im < files.length; im++) {
                filesPath[im] = files[im].getName();
            }
        }
        return filesPath;
    }
}
