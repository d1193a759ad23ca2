/*
 * Starts either the camera or the gallery picker for a profile image, and prepares the files the
 * result will land in. The constructor builds timestamped file names under the head folder.
 * fileInit turns those files into URIs kept in static fields. The chosen intent is then started
 * with a request code that the host activity later matches. The host's result handler reads the
 * static URIs and calls cropImage, whose result returns under CROP_PHOTO, so each construction
 * replaces the URIs the next result will use.
 */
package com.lanlevio.lexue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.lanlevio.lexue.util.FileEdit;
import com.lanlevio.lexue.util.SaveMp4FromUrl;

import java.io.File;
import java.io.IOException;

public class GetLocalHead{
    /**
     * 0 selects the camera and 1 the gallery. Other values prepare the files but start nothing.
     * fileInit also reads this flag to decide whether the photo file is created.
     */
    private int flag;
    public static File outputImage;
    public static File outputCropImage;
    public static Uri imageUri;
    public static Uri cropImageUri;
    public static final int TAKE_PHOTO = 11;
    public static final int CROP_PHOTO = 12;
    public static final int PHOTO_REQUEST_GALLERY = 13;


    public GetLocalHead(Activity activity, int flag) {
        Log.e("Activity", ""+activity);

        this.flag = flag;
        //创建文件夹
        FileEdit.createFilePath(SaveMp4FromUrl.SDPATH);
        // When storage is not mounted, no files or intents are made, so the static URIs keep
        // whatever an earlier call set, or null if none did.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(activity, "内存卡不存在", Toast.LENGTH_LONG).show();
            Log.e("", "内存卡不存在");
        } else {
            //定义存储文件
            long time = System.currentTimeMillis();
            String headPath = SaveMp4FromUrl.SDPATH  + "/head";
            FileEdit.createFilePath(headPath);
            // Both names share one millisecond stamp, e.g. tempHead12345.jpg and
            // tempHead_crop12345.jpg, so a photo and its crop stay paired.
            outputImage = new File(headPath, "tempHead" + time + ".jpg");
            outputCropImage = new File(headPath, "tempHead_crop" + time + ".jpg");
            // Must follow the two assignments above, because fileInit reads both files and
            // publishes imageUri before the camera intent puts it in EXTRA_OUTPUT.
            fileInit();//文件创建删除
            if (flag == 0) {
                Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
                getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                Log.e("启动相机程序", "启动相机程序");
                Log.e("intent", ""+getImageByCamera);
                activity.startActivityForResult(getImageByCamera, TAKE_PHOTO);
                Log.e("getImage", "true");
            }
            if (flag == 1){
                Intent getImageFromAlbum = new Intent(Intent.ACTION_PICK, null);
                getImageFromAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                activity.startActivityForResult(getImageFromAlbum, PHOTO_REQUEST_GALLERY);
            }
        }
    }

private void fileInit() {
    if (outputImage.exists()){
        outputImage.delete();
        Log.e("照片","删除");
    }
    if (outputCropImage.exists()){
        outputCropImage.delete();
        Log.e("裁剪照片","删除");
    }
    // Only the camera path gets an empty photo file ready to be written; the gallery path still
    // has imageUri set from outputImage, but nothing here creates that file.
    if (flag == 0){
        try {
            outputImage.createNewFile();
            Log.e("照片","创建");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    try {
        outputCropImage.createNewFile();
        Log.e("裁剪照片","创建");
    } catch (IOException e) {
        e.printStackTrace();
    }
    imageUri = Uri.fromFile(outputImage);
    Log.e("imageUri",""+imageUri);
    cropImageUri = Uri.fromFile(outputCropImage);
    Log.e("cropImageUri",""+cropImageUri);
}


    /**
     * Asks a crop activity to write a square 50 by 50 image from data into cropImageUri. The
     * result returns to the activity's onActivityResult under CROP_PHOTO.
     */
    public static void cropImage(Activity activity, Uri data, Uri cropImageUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data, "image/*");
        intent.putExtra("crop", "true");
// 宽高比例
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        //裁剪图片的宽高
        intent.putExtra("outputX", 50);
        intent.putExtra("outputY", 50);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImageUri);
        activity.startActivityForResult(intent, CROP_PHOTO);
    }

}
