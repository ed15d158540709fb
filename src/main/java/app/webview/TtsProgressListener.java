/*
 * Forwards utterance progress to the page through AppUtils.eventTarget, with the utterance id as
 * payload. Start becomes "start", done and stop both become "done", and both error overloads
 * become "error". Null ids and ids starting with "warm" are dropped, and nothing is sent while no
 * event target is set.
 */
package app.webview;

import android.speech.tts.UtteranceProgressListener;

import util.AppUtils;

public final class TtsProgressListener extends UtteranceProgressListener {
    @Override public final void onStart(String utteranceId) {
        // The prefix test also drops page-chosen ids such as "warmth1", not just the silent
        // warm-ups.
        if (utteranceId == null || utteranceId.startsWith("warm")) return;
        NativeEventTarget target = AppUtils.eventTarget;
        if (target != null) target.forwardEvent("start", utteranceId);
    }

    @Override public final void onDone(String utteranceId) {
        if (utteranceId == null || utteranceId.startsWith("warm")) return;
        NativeEventTarget target = AppUtils.eventTarget;
        if (target != null) target.forwardEvent("done", utteranceId);
    }

    /**
     * An utterance cut off, for example by a later QUEUE_FLUSH speak, is reported as "done", not
     * as an error.
     */
    @Override public final void onStop(String utteranceId, boolean interrupted) {
        if (utteranceId == null || utteranceId.startsWith("warm")) return;
        NativeEventTarget target = AppUtils.eventTarget;
        if (target != null) target.forwardEvent("done", utteranceId);
    }

    @Override public final void onError(String utteranceId) {
        if (utteranceId == null || utteranceId.startsWith("warm")) return;
        NativeEventTarget target = AppUtils.eventTarget;
        if (target != null) target.forwardEvent("error", utteranceId);
    }

    /**
     * The errorCode is not forwarded, so the page sees the same "error" event from either
     * overload.
     */
    @Override public final void onError(String utteranceId, int errorCode) {
        if (utteranceId == null || utteranceId.startsWith("warm")) return;
        NativeEventTarget target = AppUtils.eventTarget;
        if (target != null) target.forwardEvent("error", utteranceId);
    }
}
