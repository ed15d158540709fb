package app.webview;

import android.content.Intent;
import android.webkit.WebView;

import util.AppUtils;

/**
 * Runs a bridge action on the UI thread. Mode 0 reloads the start page, and every other mode opens
 * the TTS-data installer.
 */
public final class BridgeTask implements Runnable {
    public final int mode;
    public final JsBridge bridge;

    public BridgeTask(JsBridge bridge, int mode) {
        this.mode = mode;
        this.bridge = bridge;
    }

    @Override public final void run() {
        switch (mode) {
            case 0: {
                // reload: load the start page again
                WebView w = bridge.activity.webView;
                if (w == null) {
                    AppUtils.throwWebNotInitialized();
                    // Reached only if the helper returns normally.
                    throw null;
                }
                w.loadUrl("https://app.example/kid");
                return;
            }
            default: {
                // installTts: open the system TTS-data installer
                // If the intent cannot start, for example because no app handles the action, the
                // failure is dropped.
                try {
                    Intent intent = new Intent("android.speech.tts.engine.INSTALL_TTS_DATA").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    bridge.activity.startActivity(intent);
                } catch (Exception ignored) {
                    // ignore
                }
                return;
            }
        }
    }
}
