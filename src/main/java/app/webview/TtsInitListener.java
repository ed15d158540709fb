/*
 * Completes TextToSpeech startup, keeping the results in static AppUtils fields that JsBridge
 * reads. On failure it marks TTS not ready, logs the status on a worker thread, and still sends
 * tts-ready. On success it records the engine, probes Korean and US English, installs the progress
 * listener, and warms each available voice silently. Then it picks the starting language, records
 * the init time, sets ttsReady and sends tts-ready.
 */
package app.webview;

import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import app.concurrent.WorkerThread;
import tech.norrirex.elementedu.App;
import util.AppUtils;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final long startTime;

    /**
     * app is accepted but not stored.
     */
    public TtsInitListener(App app, long startTime) {
        this.startTime = startTime;
    }

    @Override public final void onInit(int status) {
        long start = startTime;
        TextToSpeech engine = AppUtils.tts;
        // AppUtils.tts still being null is treated the same as a failed status.
        if (status != TextToSpeech.SUCCESS || engine == null) {
            AppUtils.ttsReady = false;
            String message = "TextToSpeech init failed: " + status;
            AppUtils.checkParameter(message, "message");
            LogTask reporter = new LogTask("tts", message);
            new WorkerThread(reporter).start();
            NativeEventTarget eventTarget = AppUtils.eventTarget;
            // The page gets tts-ready on both paths; it can read ttsReady through JsBridge.info to
            // tell them apart.
            if (eventTarget != null) eventTarget.forwardEvent("tts-ready", "");
            return;
        }
        String engineName = engine.getDefaultEngine();
        if (engineName == null) engineName = "";
        AppUtils.ttsEngine = engineName;
        Locale ko = Locale.KOREA;
        AppUtils.requireNotNull(ko, "KOREA");
        boolean hasKorean = false;
        try {
            // isLanguageAvailable returns negative codes for missing or unsupported languages; 0
            // and above count as available, and any exception counts as unavailable.
            hasKorean = engine.isLanguageAvailable(ko) >= 0;
        } catch (Exception ignored) { hasKorean = false; }
        AppUtils.koAvailable = hasKorean;
        Locale us = Locale.US;
        AppUtils.requireNotNull(us, "US");
        boolean hasEnglish = false;
        try {
            hasEnglish = engine.isLanguageAvailable(us) >= 0;
        } catch (Exception ignored) { hasEnglish = false; }
        AppUtils.enAvailable = hasEnglish;
        engine.setOnUtteranceProgressListener(new TtsProgressListener());
        Bundle silent = new Bundle();
        // Volume 0 makes the warm-up speech inaudible. Their "warm-" ids are filtered out by
        // TtsProgressListener.
        silent.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0.0f);
        if (AppUtils.koAvailable) {
            engine.setLanguage(ko);
            engine.speak("\uc548\ub155", TextToSpeech.QUEUE_FLUSH, silent, "warm-ko");
        }
        if (AppUtils.enAvailable) {
            engine.setLanguage(us);
            // QUEUE_ADD keeps the Korean warm-up queued instead of flushing it.
            engine.speak("hello", TextToSpeech.QUEUE_ADD, silent, "warm-en");
        }
        // US English is preferred; "ko-KR" is used otherwise, even when Korean is also missing.
        // When a warm-up ran, this matches the last setLanguage call.
        AppUtils.currentLang = AppUtils.enAvailable ? "en-US" : "ko-KR";
        AppUtils.ttsInitMs = SystemClock.elapsedRealtime() - start;
        // Set after the other fields are filled in, since JsBridge.speak checks this flag before
        // it uses them.
        AppUtils.ttsReady = true;
        NativeEventTarget eventTarget = AppUtils.eventTarget;
        if (eventTarget != null) eventTarget.forwardEvent("tts-ready", "");
    }
}
