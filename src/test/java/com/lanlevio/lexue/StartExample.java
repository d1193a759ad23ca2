/*
 * Starts MainActivity with Robolectric and prints the URL its WebView last loaded and the object
 * registered as the "control" JavaScript interface; it asserts nothing, so it fails only if
 * startup throws.
 */
package com.lanlevio.lexue;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity under Robolectric, the app's host here: mvn -q test -Dtest=StartExample */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webview));
        System.out.println("page: " + webView.getLastLoadedUrl());
        System.out.println("control: " + webView.getJavascriptInterface("control"));
    }
}
