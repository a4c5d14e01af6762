/*
 * Robolectric tests that drive MainActivity through the WebView held by its bridge. Each test
 * fires the WebView's download listener, answers the storage permission prompt or presses back. It
 * then checks the shadow DownloadManager's recorded requests, the latest toast, the started
 * intents and whether the activity is finishing. Tests that lower SDK_INT do so before their first
 * download, so that download goes through the storage permission prompt.
 */
package com.solvilor.procurement;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Environment.DIRECTORY_DOWNLOADS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;
    private ShadowDownloadManager downloads;

    @Before
    public void start() {
        // Host setup: Robolectric reports no installed WebView package, a device does.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() takes the activity through create, start and resume, so the first page load and
        // the download listener are in place before any test body runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        // The shadowed system DownloadManager records each enqueued request instead of fetching
        // anything, so tests count and inspect requests.
        downloads = shadowOf(activity.getSystemService(DownloadManager.class));
    }

    private void download(String url) {
        // Only the URL varies; the content disposition always names order-7.pdf, which the
        // expected title, toasts and destination files rely on.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "TestAgent/1.0",
                "attachment; filename=\"order-7.pdf\"", "application/pdf", 1024);
    }

    private void answerStoragePrompt(int result) {
        // Delivers the result the system would send after the prompt, for the single permission
        // WRITE_EXTERNAL_STORAGE, using request code 4711.
        activity.onRequestPermissionsResult(4711, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{result});
    }

    /**
     * Builds the expected destination as a file URI for order-7.pdf inside the given folder.
     */
    private static Uri fileIn(File folder) {
        return Uri.fromFile(new File(folder, "order-7.pdf"));
    }

    @Test
    public void startLoadsBootstrapPageInBridgeWebView() {
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getDownloadListener());
    }

    @Test
    public void startAcceptsCookies() {
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void downloadEnqueuesRequestWithSessionCookieToPublicDownloads() {
        // The cookie is set for the download's origin beforehand, so the enqueued request should
        // carry it as a Cookie header.
        CookieManager.getInstance().setCookie("https://shop.example.com", "session=abc");
        download("https://shop.example.com/files/7");

        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse("https://shop.example.com/files/7"), request.getUri());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent/1.0")));
        assertEquals("order-7.pdf", request.getTitle());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        assertEquals(fileIn(Environment.getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS)), request.getDestination());
        assertEquals("Downloading order-7.pdf…", ShadowToast.getTextOfLatestToast());

        // The same address with an upper-case scheme is expected to enqueue nothing and show the
        // failure toast, so the count stays at 1.
        download("HTTPS://shop.example.com/files/7");
        assertEquals(1, downloads.getRequestCount());
        assertEquals("Could not download order-7.pdf.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void belowApi29StoragePromptGrantedSavesToPublicDownloads() {
        // Overwriting the static SDK_INT makes the activity take its pre-API-29 path, which asks
        // for WRITE_EXTERNAL_STORAGE before saving.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        download("https://shop.example.com/files/7");

        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The download waits for the prompt's answer, so nothing is enqueued yet.
        assertEquals(0, downloads.getRequestCount());

        // Granting in the shadow application first makes any permission check the activity runs
        // agree with the GRANTED result.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answerStoragePrompt(PERMISSION_GRANTED);
        assertEquals(fileIn(Environment.getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS)),
                shadowOf(downloads.getRequest(0)).getDestination());
    }

    @Test
    public void belowApi29StoragePromptDeniedSavesToAppFolderAndAsksNoMore() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        download("https://shop.example.com/files/7");
        answerStoragePrompt(PERMISSION_DENIED);
        // After a denial the file goes to the app's own external files folder instead of public
        // Downloads.
        assertEquals(fileIn(activity.getExternalFilesDir(DIRECTORY_DOWNLOADS)), shadowOf(downloads.getRequest(0)).getDestination());

        download("https://shop.example.com/files/7");
        // The second download is enqueued at once without waiting on a prompt, giving two requests
        // from two downloads.
        assertEquals(2, downloads.getRequestCount());
    }

    @Test
    public void nonWebLinkIsHandedToAnotherAppOrToastsWithoutOne() {
        download("mailto:buyer@example.com");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("mailto:buyer@example.com"), view.getData());

        // With activity checking on, starting an intent that no activity resolves fails, which
        // should produce the toast below.
        shadowOf(activity.getApplication()).checkActivities(true);
        download("mailto:buyer@example.com");
        assertEquals("This file cannot be opened on this device.", ShadowToast.getTextOfLatestToast());
        // A granted result arriving after the unopenable link must neither add a toast nor enqueue
        // a download; the first mailto showed no toast, so the count is 1.
        answerStoragePrompt(PERMISSION_GRANTED);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void backGoesBackOnTheSiteAndLeavesFromBootstrapPage() {
        shadowOf(webView).pushEntryToHistory("https://shop.example.com/orders");
        shadowOf(webView).pushEntryToHistory("https://shop.example.com/orders/7");
        activity.onBackPressed();
        assertEquals("https://shop.example.com/orders", webView.getUrl());
        assertFalse(activity.isFinishing());

        // Once the current page is on the localhost bootstrap host, back finishes the activity
        // even though history remains.
        shadowOf(webView).pushEntryToHistory("https://localhost/orders");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
