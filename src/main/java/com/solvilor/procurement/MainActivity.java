/*
 * Hosts the Capacitor web app and sends files the page downloads through the system
 * DownloadManager. The WebView's download listener stores the request in the pending fields, and
 * startPendingDownload consumes them. Non-http(s) URLs are handed to another app. On older Android
 * the storage permission is requested once, and the download resumes from
 * onRequestPermissionsResult. Otherwise the download is queued with the WebView's cookies and user
 * agent. The back button walks WebView history, and cookies are flushed when the activity pauses.
 */
package com.solvilor.procurement;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Request code that links the storage permission result back to the stored download.
     */
    private static final int REQ_STORAGE = 4711;

    /**
     * Download parameters kept so the same download can resume after the permission dialog
     * returns. All four are reset together by clearPendingDownload.
     */
    private String pendingUrl;
    private String pendingUserAgent;
    private String pendingContentDisposition;
    private String pendingMimeType;
    /**
     * Set once and never reset, so the permission is asked at most once per activity instance.
     * After that, a missing permission sends files to the app-specific external Downloads folder
     * instead.
     */
    private boolean storageAsked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a bridge or WebView there is nothing to configure, so setup is skipped.
        final WebView webView = (getBridge() != null) ? getBridge().getWebView() : null;
        if (webView == null) return;

        // Allow cookies, including third-party ones
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);

        // Downloads triggered by the page.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            pendingUrl = url;
            pendingUserAgent = userAgent;
            pendingContentDisposition = contentDisposition;
            pendingMimeType = mimeType;
            startPendingDownload();
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes in-memory cookies to storage so the login session is kept if the app is stopped.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onBackPressed() {
        final WebView webView = (getBridge() != null) ? getBridge().getWebView() : null;
        // Back from a remote page never returns to the local bootstrap page. When history is empty
        // or the page is the bootstrap page, the default back handling runs instead.
        if (webView != null && webView.canGoBack() && !isBootstrapPage(webView.getUrl())) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    /** True for the bootstrap page / local asset. */
    private boolean isBootstrapPage(String url) {
        // A null URL counts as bootstrap, so the back press falls through to the default
        // behaviour.
        return url == null
            || url.startsWith("https://localhost")
            || url.startsWith("file://");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_STORAGE) {
            // Resumes the stored download whatever the result. If granted, it saves publicly. If
            // denied, storageAsked is already true, so it falls back to the app-specific folder.
            startPendingDownload();
        }
    }

    private void startPendingDownload() {
        if (pendingUrl == null) return;

        // DownloadManager only handles http(s) URLs.
        if (!URLUtil.isHttpUrl(pendingUrl) && !URLUtil.isHttpsUrl(pendingUrl)) {
            // Let the OS handle e.g. data: / app: / mailto: / tel:.
            final String url = pendingUrl;
            // Cleared before startActivity so a failed launch leaves no stale URL behind.
            clearPendingDownload();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                toast("This file cannot be opened on this device.");
            }
            return;
        }

        // From Android 10 the public Downloads folder needs no permission here, so the check
        // applies only below it.
        final boolean savePublic = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        final boolean hasStorage = savePublic
                || ContextCompat.checkSelfPermission(
                        this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;

        // Example: on Android 9 without permission, the first call asks and returns while the
        // pending fields stay set for the callback.
        if (!hasStorage && !storageAsked) {
            storageAsked = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQ_STORAGE);
            return;
        }

        // The name comes from Content-Disposition or the URL, with the MIME type suggesting an
        // extension. It is used as both the notification title and the file name.
        final String fileName = URLUtil.guessFileName(
                pendingUrl, pendingContentDisposition, pendingMimeType);
        try {
            DownloadManager.Request request =
                    new DownloadManager.Request(Uri.parse(pendingUrl));
            request.setMimeType(pendingMimeType);

            // Forward the session cookie so authenticated downloads work.
            String cookie = CookieManager.getInstance().getCookie(pendingUrl);
            if (cookie != null) {
                request.addRequestHeader("Cookie", cookie);
            }
            if (pendingUserAgent != null) {
                request.addRequestHeader("User-Agent", pendingUserAgent);
            }
            request.setTitle(fileName);
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // With storage access the file goes to the public Downloads folder; otherwise it goes
            // to the app-specific external folder, which needs no permission.
            if (hasStorage) {
                request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, fileName);
            } else {
                request.setDestinationInExternalFilesDir(
                        this, Environment.DIRECTORY_DOWNLOADS, fileName);
            }

            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (dm == null) {
                toast("Downloads are unavailable on this device.");
            } else {
                dm.enqueue(request);
                toast("Downloading " + fileName + "…");
            }
        } catch (Exception e) {
            toast("Could not download " + fileName + ".");
        } finally {
            // Runs after success, failure or a missing DownloadManager, so each page download is
            // attempted once.
            clearPendingDownload();
        }
    }

    private void toast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void clearPendingDownload() {
        pendingUrl = null;
        pendingUserAgent = null;
        pendingContentDisposition = null;
        pendingMimeType = null;
    }
}
