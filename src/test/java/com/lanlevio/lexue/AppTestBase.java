/*
 * Base class for Robolectric tests that drive MainActivity through its JavaScript bridge. startApp
 * clears the app's storage folder, starts the activity and looks up the object registered on the
 * WebView as "control". The js helper runs bridge calls on a separate thread while await keeps
 * idling the main looper, so work the call posts to the main thread can run and the call can
 * return. Other helpers read the page's last loaded URL, grant permissions, build paths under the
 * storage folder and serve a folder over HTTP. stopServer shuts that server down after each test.
 */
package com.lanlevio.lexue;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.lanlevio.lexue.util.FileEdit;
import com.lanlevio.lexue.util.SaveMp4FromUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import server.StaticFileServer;

/** Starts MainActivity as the device would and plays the device's part around it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * A relative path, so it resolves against the directory the tests run from.
     */
    protected static final File CLIP = new File("stubs/www/clip");
    protected MainActivity activity;
    protected WebView webView;
    protected JsInteration control;
    private StaticFileServer server;

    @Before
    public void startApp() {
        // Clearing happens before the activity starts, so files left by an earlier test cannot
        // change what it finds.
        FileEdit.deleteAllFiles(new File(SaveMp4FromUrl.SDPATH));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        control = (JsInteration) shadowOf(webView).getJavascriptInterface("control");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Serves root with the stand-in server and gives its address. */
    protected String serve(File root) throws IOException {
        // The server is kept in a field so stopServer can stop it; a second call in one test
        // replaces the reference.
        server = new StaticFileServer(root, 0);
        return server.address();
    }

    /**
     * Lets tests pass bridge methods that return nothing but may throw.
     */
    protected interface BridgeCall {
        void run() throws Exception;
    }

    /** Calls control from a thread of its own, as the WebView's bridge does, idling the main looper meanwhile. */
    protected <T> T js(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // The test thread polls instead of blocking on task.get. If the call waits for the main
        // thread, blocking would stall the looper that must run that work.
        await("the bridge call to end", task::isDone);
        // An exception from the call comes back wrapped in an ExecutionException.
        return task.get();
    }

    protected void js(BridgeCall call) throws Exception {
        js(() -> {
            call.run();
            return null;
        });
    }

    protected void idle() throws InterruptedException {
        // Each round moves the looper clock on 10 ms so delayed posts eventually run, and the
        // short sleep lets the bridge thread progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Thread.sleep(2);
    }

    /** Idles the main looper, and so advances its clock, until done holds: a minute at most. */
    protected void await(String what, BooleanSupplier done) throws InterruptedException {
        // The deadline uses wall-clock time, not the looper's clock, which idle keeps moving
        // forward.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
            idle();
        }
    }

    protected String lastPageCall() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected void awaitPage(String url) throws InterruptedException {
        // url.equals also copes with no page load yet, when lastPageCall returns null.
        await("the page call " + url, () -> url.equals(lastPageCall()));
    }

    protected void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    protected static File sd(String path) {
        return new File(SaveMp4FromUrl.SDPATH, path);
    }

    protected static void copy(File from, File to) throws IOException {
        // Creates missing parent folders, so tests can copy straight into nested paths under the
        // storage folder.
        to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
