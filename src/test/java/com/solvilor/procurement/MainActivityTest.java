package com.solvilor.procurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // Host setup: Robolectric reports no installed WebView package, a device does.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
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
}
