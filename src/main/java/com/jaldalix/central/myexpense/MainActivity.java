/*
 * Starts the Capacitor bridge activity with two native plugins registered, then disables web view
 * caching, clears cached content and reloads.
 */
package com.jaldalix.central.myexpense;

import android.os.Bundle;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which sets up the bridge.
        registerPlugin(DocumentScannerPlugin.class);
        registerPlugin(PdfPreviewPlugin.class);
        super.onCreate(savedInstanceState);

        getBridge().getWebView().getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getBridge().getWebView().clearCache(true);
        getBridge().getWebView().reload();
    }
}
