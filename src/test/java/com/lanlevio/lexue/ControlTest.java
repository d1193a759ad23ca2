/*
 * Tests the bridge methods the page calls on control, one behaviour per test. The behaviours are
 * network state, permission requests and what follows their grant, clip file lookups, line
 * playback, head photo capture and cropping, phone calls, and the list of composed videos.
 * Permission tests call through js, check the request code the activity recorded, grant the
 * permissions on the shadow, deliver onRequestPermissionsResult by hand, then check the page call
 * or the started intent. The tests expect request codes 1, 2, 3, 6 and 8 for their respective
 * requests.
 */
package com.lanlevio.lexue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

public class ControlTest extends AppTestBase {

    /**
     * Grant results for up to three permissions, passed back with each hand-delivered permission
     * result.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_GRANTED};

    /**
     * Reads the request code of the most recent permission request the activity made.
     */
    private int requestedCode() {
        return shadowOf(activity).getLastRequestedPermission().requestCode;
    }

    @Test
    public void networkStateTellsWifiMobileAndNone() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // networkInfo is expected to give 0 while any network is connected and 1 with none; isWifi
        // gives 1 only for Wi-Fi.
        assertEquals(0, (int) js(control::networkInfo));
        assertEquals(1, (int) js(control::isWifi));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(0, (int) js(control::networkInfo));
        assertEquals(0, (int) js(control::isWifi));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(1, (int) js(control::networkInfo));
        assertEquals(0, (int) js(control::isWifi));
    }

    @Test
    public void phoneIdAsksForPhoneStateThenJumps() throws Exception {
        // The first call reports 1 and asks for the permission with code 1. After the grant, the
        // page gets jump(''), and later calls report 0.
        assertEquals(1, (int) js(control::getAndroidImsiPermission));
        assertEquals(1, requestedCode());
        grant(Manifest.permission.READ_PHONE_STATE);
        // The grant is made on the shadow before the result is delivered, so the activity sees the
        // permission already held when the callback runs.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, GRANTED);
        assertEquals("javascript:jump('')", lastPageCall());
        assertEquals(0, (int) js(control::getAndroidImsiPermission));
        // Setting the subscriber id on the shadow telephony service is what getAndroidImsi is
        // expected to return.
        shadowOf(activity.getSystemService(android.telephony.TelephonyManager.class)).setSubscriberId("460001234567890");
        assertEquals("460001234567890", js(control::getAndroidImsi));
    }

    @Test
    public void dubbingPermissionsAskThenOpenDubbing() throws Exception {
        // The two dubbing checks use different request codes, 2 and 3. Only answering request 2 is
        // expected to load dubbing.html.
        assertEquals(1, (int) js(control::startDubbingPermisssion));
        assertEquals(2, requestedCode());
        assertEquals(1, (int) js(control::canRecordPermission));
        assertEquals(3, requestedCode());
        grant(MainActivity.RECORD_PERMISSIONS);
        activity.onRequestPermissionsResult(2, MainActivity.RECORD_PERMISSIONS, GRANTED);
        assertEquals("file:///android_asset/dubbing.html", lastPageCall());
        assertEquals(0, (int) js(control::startDubbingPermisssion));
        assertEquals(0, (int) js(control::canRecordPermission));
    }

    @Test
    public void clipPathsAreGivenOnlyForDownloadedFilesInsideTheFolder() throws Exception {
        // Before the files exist, both lookups give "-1".
        assertEquals("-1", js(() -> control.getVideoPath("demo")));
        assertEquals("-1", js(() -> control.getVideoPicPath("demo")));
        File video = sd("doc/demo/LeXueOriginVideo.mp4");
        File pic = sd("doc/demo/LeXuePic.png");
        copy(new File(CLIP, "origin.mp4"), video);
        copy(new File(CLIP, "pic.png"), pic);
        assertEquals(video.getPath(), js(() -> control.getVideoPath("demo")));
        assertEquals(pic.getPath(), js(() -> control.getVideoPicPath("demo")));
        // Copies the files one level above doc, where "../demo" would lead. The lookups must still
        // give "-1", so names that climb out of doc are refused.
        copy(video, sd("demo/LeXueOriginVideo.mp4"));
        copy(pic, sd("demo/LeXuePic.png"));
        assertEquals("-1", js(() -> control.getVideoPath("../demo")));
        assertEquals("-1", js(() -> control.getVideoPicPath("../demo")));
    }

    @Test
    public void playPlaysTheLineRecordingAndStops() throws Exception {
        MediaPlayer[] player = new MediaPlayer[1];
        // Captures the player the app creates, so its state can be checked later.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        // startPlay(1, "demo") is expected to play recorder/audio/audio2.mp4 under the clip's doc
        // folder.
        File line = sd("doc/demo/recorder/audio/audio2.mp4");
        // Registers a 1000 ms clip with no preparation delay for that path, so the shadow player
        // can open and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(line.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        copy(new File("src/test/resources/recording.mp4"), line);
        grant(MainActivity.SAVE_PERMISSIONS);
        js(() -> control.startPlay(1, "demo"));
        assertEquals(DataSource.toDataSource(line.getPath()), shadowOf(player[0]).getDataSource());
        assertTrue(player[0].isPlaying());
        js(control::stopPlay);
        // stopPlay is expected to release the player, leaving it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
        js(() -> control.startPlay(1, "demo"));
        // Idling two seconds passes the end of the 1000 ms clip. Without a stopPlay call, the
        // player is expected to end up released after completing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
    }

    /** The device's media provider, which the camera intent asks to scan its output file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Answers every call with the same image Uri in EXTRA_STREAM, ignoring the method,
         * argument and extras.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Queries find nothing, and the write operations change nothing.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void headPhotoGoesThroughCameraOrGalleryAndCrop() throws Exception {
        // Reports external storage as mounted before the camera flow starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the provider under the media authority, so calls the camera flow makes there
        // reach MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ShadowActivity shadow = shadowOf(activity);
        js(control::getCameraLocalHead);
        assertEquals(6, requestedCode());
        grant(MainActivity.PHOTO_PERMISSIONS);
        activity.onRequestPermissionsResult(6, MainActivity.PHOTO_PERMISSIONS, GRANTED);
        Intent camera = shadow.getNextStartedActivity();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // A cancelled capture is expected to send an empty path to the page through
        // setImageWithPath.
        shadow.receiveResult(camera, Activity.RESULT_CANCELED, new Intent());
        assertEquals("javascript:setImageWithPath('')", lastPageCall());
        // With the permissions already granted, the second request starts the camera directly,
        // with no new permission round.
        js(control::getCameraLocalHead);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        // A successful capture is expected to open the crop activity on GetLocalHead.imageUri. The
        // crop result then hands cropImageUri to the page.
        Intent crop = shadow.getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(GetLocalHead.imageUri, crop.getData());
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals("javascript:setImageWithPath('" + GetLocalHead.cropImageUri + "')", lastPageCall());
        // The gallery path picks from external images, and the picked Uri is expected to go
        // straight into the next started activity.
        js(control::getPhotoLocalHead);
        Intent gallery = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, shadow.getNextStartedActivity().getData());
    }

    @Test
    public void callAsksForThePermissionThenDials() throws Exception {
        // Dialing waits for the permission with code 8. Once it is granted, an ACTION_CALL intent
        // with a tel: Uri for the number is started.
        js(() -> control.call("10086"));
        assertEquals(8, requestedCode());
        grant(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(8, new String[]{Manifest.permission.CALL_PHONE}, GRANTED);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
    }

    @Test
    public void myWorksListsTheComposedVideosUntilNoneIsLeft() throws Exception {
        sd("finalVideo").mkdirs();
        // Empty files are enough, because only their names and paths are listed.
        sd("finalVideo/demo.mp4").createNewFile();
        sd("finalVideo/demo_1.mp4").createNewFile();
        JSONArray works = new JSONArray(js(control::getLocalVideoPath));
        assertEquals(2, works.length());
        for (int i = 0; i < 2; i++) {
            String name = works.getJSONObject(i).getString("videoName");
            // The order of the entries is not checked, only that both names appear.
            assertTrue(name.equals("demo") || name.equals("demo_1"));
            assertEquals(sd("finalVideo/" + name + ".mp4").getPath(), works.getJSONObject(i).getString("videoPath"));
            // Both entries, demo_1 included, are expected to point at the picture in doc/demo.
            assertEquals(sd("doc/demo/LeXuePic.png").getPath(), works.getJSONObject(i).getString("picPath"));
        }
        js(() -> control.deleteMyVideo("demo"));
        works = new JSONArray(js(control::getLocalVideoPath));
        assertEquals(1, works.length());
        assertEquals("demo_1", works.getJSONObject(0).getString("videoName"));
        js(() -> control.deleteMyVideo("demo_1"));
        // With no composed videos left, the list is expected to be an empty string, not an empty
        // JSON array.
        assertEquals("", js(control::getLocalVideoPath));
    }
}
