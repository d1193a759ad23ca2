/*
 * Checks MainActivity as the host of the web pages: the start page and its "control" bridge, the
 * WebView file-access settings, where links are opened, resizing for the keyboard, back-key
 * handling for each page, orientation requests from the page, and the dialog shown after a refused
 * permission. Each test works on the activity, webView and control set up by AppTestBase and reads
 * what the activity sent to the page through lastPageCall.
 */
package com.lanlevio.lexue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;

public class MainActivityTest extends AppTestBase {

    /**
     * The page loaded just before the key press decides how the activity answers the back key.
     */
    private void back(String page) {
        webView.loadUrl(page);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startShowsPageRegistersControlAndClearsOldHeads() throws Exception {
        // A head image left from an earlier session; starting a new activity must delete its whole
        // folder.
        File head = sd("head/tempHead1.jpg");
        head.getParentFile().mkdirs();
        head.createNewFile();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(head.getParentFile().exists());
        assertEquals("file:///android_asset/start.html", lastPageCall());
        assertTrue(control instanceof JsInteration);
        // Both file-URL access settings must be off for the pages loaded from assets.
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning true means the activity handles the link itself: a web link opens an outside
        // activity carrying the link, and the WebView stays on start.html.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/news.html"));
        assertEquals("file:///android_asset/start.html", lastPageCall());
        assertEquals("https://example.com/news.html", shadowOf(activity).getNextStartedActivity().getDataString());
        // Asset pages, by contrast, are loaded in the WebView.
        client.shouldOverrideUrlLoading(webView, "file:///android_asset/dubbing.html");
        assertEquals("file:///android_asset/dubbing.html", lastPageCall());
    }

    @Test
    public void keyboardShrinksTheContentToTheVisibleFrame() {
        View content = activity.findViewById(android.R.id.content);
        Rect visible = new Rect();
        webView.getWindowVisibleDisplayFrame(visible);
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // Lowering the display by 300 pixels plays the part of the keyboard; after a layout pass
        // the WebView's height follows the visible frame, so with a bottom of 800 it becomes 500,
        // then 800 again once the height is restored.
        display.setHeight(visible.bottom - 300);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(visible.bottom - 300, webView.getLayoutParams().height);
        display.setHeight(visible.bottom);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(visible.bottom, webView.getLayoutParams().height);
    }

    @Test
    public void backKeyAsksBeforeLeavingAndHandsOtherPagesToTheirScripts() throws Exception {
        // type.html and history.html each get their own script call instead of a navigation.
        back("file:///android_asset/type.html");
        assertEquals("javascript:type()", lastPageCall());
        back("file:///android_asset/history.html");
        assertEquals("javascript:back()", lastPageCall());
        // With history present, start.html goes back in the WebView exactly once.
        shadowOf(webView).setCanGoBack(true);
        back("file:///android_asset/start.html");
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // index.html asks before leaving, and only the dialog's positive button finishes the
        // activity.
        back("file:///android_asset/index.html");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void orientationFollowsThePage() throws Exception {
        js(control::changeLandscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        js(control::changePortrait);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void refusedPermissionDialogOpensTheAppSettings() throws Exception {
        // Request code 3 with the third permission refused; the dialog's positive button opens the
        // app's details page in the system settings.
        activity.onRequestPermissionsResult(3, MainActivity.RECORD_PERMISSIONS, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.lanlevio.lexue", settings.getDataString());
    }
}
