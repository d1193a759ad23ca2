/*
 * Checks the update check started by the bridge's upDate, which reads the update server's address
 * from the lexue.update.server system property. A newer version is offered in a dialog, and
 * confirming it downloads apk/LeXue.apk and starts the installer for it. The same version and an
 * unreachable server each end in a toast and no dialog. The property is cleared after each test so
 * that no test uses an address it did not set.
 */
package com.lanlevio.lexue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class UpdateTest extends AppTestBase {

    @After
    public void clearSetting() {
        System.clearProperty("lexue.update.server");
    }

    /**
     * Granting the storage permission first lets upDate go straight to the version check.
     */
    private void checkVersion() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        js(control::upDate);
        awaitAnswer();
    }

    private void awaitAnswer() throws Exception {
        // Either kind of answer ends the wait; the caller then checks which one appeared.
        await("a dialog or a toast",
                () -> ShadowAlertDialog.getLatestAlertDialog() != null || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        System.setProperty("lexue.update.server", serve(new File("stubs/www")));
        js(control::upDate);
        // Without the permission, upDate first asks for it with request code 0.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).getNextStartedActivity(); // the permission request
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Grants the permission and delivers the result as the system would, which resumes the
        // check.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        awaitAnswer();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("the installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        File apk = sd("apk/LeXue.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer receives the downloaded file with the package-archive type, and its bytes
        // match the file served under LXJT/apk.
        assertEquals(Uri.fromFile(apk), install.getData());
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/LXJT/apk/LeXue.apk").toPath()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void sameVersionSaysItIsTheNewest() throws Exception {
        File root = Files.createTempDirectory("update").toFile();
        new File(root, "LXJT/version").mkdirs();
        // version.xml with versionCode 5, which the test expects to match the app's own version,
        // so the answer is the toast with no dialog.
        Files.write(new File(root, "LXJT/version/version.xml").toPath(),
                "<update><versionCode>5</versionCode><versionName>1.1.0</versionName><apkUrl>a.apk</apkUrl></update>".getBytes());
        System.setProperty("lexue.update.server", serve(root));
        checkVersion();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerSaysTheCheckFailed() throws Exception {
        System.setProperty("lexue.update.server", "http://127.0.0.1:1");
        checkVersion();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("检测版本失败", ShadowToast.getTextOfLatestToast());
    }
}
