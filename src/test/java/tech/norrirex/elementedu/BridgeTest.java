/*
 * Drives the JsBridge registered as EEApp directly, with Robolectric's TextToSpeech shadow playing
 * the engine whose init listener the test fires itself, and judges what reached the page by the
 * WebView's last evaluated script. Each test gets a fresh MainActivity; the engine shadow is taken
 * from the app's static AppUtils.tts.
 */
package tech.norrirex.elementedu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.norrirex.elementedu.Harness.pageEvent;

import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import app.webview.JsBridge;
import util.AppUtils;

/** The page's calls to EEApp and the speech engine's callbacks; the test plays page and engine. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private MainActivity activity;
    private ShadowWebView web;
    private JsBridge bridge;
    private ShadowTextToSpeech engine;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(activity.webView);
        bridge = (JsBridge) web.getJavascriptInterface("EEApp");
        engine = shadowOf(AppUtils.tts);
    }

    /**
     * Languages are registered before onInit, since the app's init work reads availability from
     * the shadow; idling then runs anything init queued on the main looper.
     */
    private void startEngine(Locale... languages) {
        for (Locale language : languages) ShadowTextToSpeech.addLanguageAvailability(language);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so events handed to the main thread have run, then expects the exact script
     * Harness.pageEvent builds.
     */
    private void assertPageGot(String event, String id) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pageEvent(event, id), web.getLastEvaluatedJavascript());
    }

    /**
     * Fixed id q1 and rate 1.0, so only the engine state or the language decides the error.
     */
    private void speakExpectingError(String lang) {
        bridge.speak("q1", "text", lang, 1.0);
        assertPageGot("error", "q1");
    }

    @Test
    public void speakUsesTheLanguageClampedRateAndCutText() {
        startEngine(Locale.KOREA, Locale.US);
        // 450 characters are expected cut to the first 400, ko-KR mapped to Locale.KOREA, and rate
        // 2.0 stored as 150 in the engine's private mParams bundle, read by reflection.
        bridge.speak("q1", "가".repeat(450), "ko-KR", 2.0);
        assertEquals("가".repeat(400), engine.getLastSpokenText());
        assertEquals(Locale.KOREA, engine.getCurrentLanguage());
        Bundle params = ReflectionHelpers.getField(AppUtils.tts, "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    }

    @Test
    public void speakReportsAnErrorWhenTheEngineOrLanguageIsMissing() {
        // A failed init leaves no engine, so ko-KR errors; startEngine then succeeds with only
        // Korean available, so en-US errors too.
        engine.getOnInitListener().onInit(TextToSpeech.ERROR);
        speakExpectingError("ko-KR");
        startEngine(Locale.KOREA);
        speakExpectingError("en-US");
    }

    @Test
    public void stopStopsSpeech() {
        startEngine(Locale.US);
        bridge.speak("q1", "hello", "en-US", 1.0);
        bridge.stop();
        assertTrue(engine.isStopped());
    }

    @Test
    public void infoReportsDeviceAppAndSpeechFlags() throws Exception {
        startEngine(Locale.KOREA, Locale.US);
        // model, sdk, appVersion, versionCode and the empty webview field are fixed values for a
        // Robolectric run; ttsEngine and ttsInitMs are compared with the app's static fields
        // instead.
        JSONObject info = new JSONObject(bridge.info());
        assertEquals("robolectric robolectric", info.getString("model"));
        assertEquals(35, info.getInt("sdk"));
        assertEquals("1.0.0", info.getString("appVersion"));
        assertEquals(1, info.getInt("versionCode"));
        assertEquals("", info.getString("webview"));
        assertEquals(AppUtils.ttsEngine, info.getString("ttsEngine"));
        assertEquals(AppUtils.ttsInitMs, info.getLong("ttsInitMs"));
        assertTrue(info.getBoolean("ttsReady"));
        assertTrue(info.getBoolean("ko"));
        assertTrue(info.getBoolean("en"));
    }

    @Test
    public void installTtsOpensTheVoiceInstaller() {
        bridge.installTts();
        assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA",
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void reloadLoadsTheStartPage() {
        // Expects reload to open the start page, not the lesson page loaded just before.
        activity.webView.loadUrl("https://app.example/lesson");
        bridge.reload();
        assertEquals("https://app.example/kid", web.getLastLoadedUrl());
    }

    @Test
    public void engineStartFillsFlagsWarmsVoicesAndTellsThePage() {
        // Cleared first so the assertion below can only pass if this onInit set it.
        AppUtils.ttsReady = false;
        startEngine(Locale.KOREA, Locale.US);
        assertTrue(AppUtils.ttsReady);
        assertTrue(AppUtils.koAvailable);
        assertTrue(AppUtils.enAvailable);
        assertTrue(AppUtils.ttsInitMs >= 0);
        // Warm-up is expected as the last two utterances, a Korean phrase then hello, spoken at
        // volume 0.
        assertEquals("안녕", engine.getSpokenTextList().get(engine.getSpokenTextList().size() - 2));
        assertEquals("hello", engine.getLastSpokenText());
        assertEquals(0f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
        assertEquals(pageEvent("tts-ready", ""), web.getLastEvaluatedJavascript());
    }

    @Test
    public void speechEventsReachThePageButWarmUpsDoNot() {
        startEngine(Locale.US);
        UtteranceProgressListener listener = engine.getUtteranceProgressListener();
        // The quote in q-1'x is expected to be dropped from the id in the script, and onStop to be
        // reported as done.
        listener.onStart("q-1'x");
        assertPageGot("start", "q-1x");
        listener.onDone("q2");
        assertPageGot("done", "q2");
        listener.onStop("q3", true);
        assertPageGot("done", "q3");
        listener.onError("q4", TextToSpeech.ERROR_SYNTHESIS);
        assertPageGot("error", "q4");
        // Ids starting warm- are the warm-up utterances, so neither call changes the page's last
        // script from the q4 error.
        listener.onStart("warm-ko");
        listener.onError("warm-en", TextToSpeech.ERROR_SYNTHESIS);
        assertPageGot("error", "q4");
    }
}
