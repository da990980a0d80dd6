/*
 * Runs one speech-recognition session at a time through Android's SpeechRecognizer. On Android 12+
 * it uses the on-device recognizer when one is available, otherwise the default one. start cancels
 * any running session, wires a RecognitionListener that forwards readiness, level, partial and
 * final text, and errors to the Listener, then listens with free-form, partial-result and
 * prefer-offline extras. If an on-device session fails for an unsupported or unavailable language,
 * it asks once per language for the model download and restarts on the default recognizer.
 * recognizer stays non-null from start until a result, an error or stop releases it, so active
 * reports a live session.
 */
package com.ixvoro.keyboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/**
 * Platform speech recognition wrapped behind a small callback. On-device recognition is
 * preferred when available.
 */
final class Voice {
    interface Listener {
        void onListening();
        /** Input level normalized to 0..1. */
        void onLevel(float level);
        void onPartial(String heard);
        void onFinal(String heard);
        void onError(boolean nothingHeard);
    }

    private final Context context;
    private SpeechRecognizer recognizer;
    private boolean onDevice;

    Voice(Context context) {
        this.context = context;
    }

    boolean available() {
        // True if either on-device or default recognition exists; start makes the same on-device
        // check when choosing.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && SpeechRecognizer.isOnDeviceRecognitionAvailable(context))
                || SpeechRecognizer.isRecognitionAvailable(context);
    }

    boolean permitted() {
        return context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    boolean active() {
        return recognizer != null;
    }

    /** Whether the current session uses on-device recognition. */
    boolean onDevice() {
        return onDevice;
    }

    void start(String bcp47, Listener listener) {
        start(bcp47, listener, false);
    }

    private void start(String bcp47, Listener listener, boolean cloudOnly) {
        // Cancels and destroys any previous session first, so callbacks from an old recognizer
        // cannot overlap the new one.
        stop();
        // Prefer on-device recognition (Android 12+); otherwise use the platform recognizer.
        if (!cloudOnly && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
            onDevice = true;
            recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
        } else {
            onDevice = false;
            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        }
        recognizer.setRecognitionListener(new RecognitionListener() {
            public void onReadyForSpeech(Bundle params) { listener.onListening(); }
            public void onBeginningOfSpeech() {}
            public void onRmsChanged(float rmsdB) {
                // Maps -2..10 dB to 0..1.
                listener.onLevel(Math.max(0, Math.min(1, (rmsdB + 2) / 12f)));
            }
            public void onBufferReceived(byte[] buffer) {}
            public void onEndOfSpeech() {}
            public void onPartialResults(Bundle results) {
                String heard = first(results);
                if (heard != null && !heard.isEmpty()) listener.onPartial(heard);
            }
            public void onEvent(int eventType, Bundle params) {}
            public void onError(int error) {
                boolean wasOnDevice = onDevice;
                // Released before any callback or retry, so active() is false inside onError and
                // start can create a fresh recognizer.
                release();
                // A missing on-device language: request its model and retry with the
                // platform recognizer.
                if (wasOnDevice && (error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                        || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)
                        && SpeechRecognizer.isRecognitionAvailable(context)) {
                    downloadModel(bcp47);
                    // cloudOnly forces the default recognizer, so the retry cannot take this path
                    // again.
                    start(bcp47, listener, true);
                    return;
                }
                // nothingHeard is true for no match and speech timeout, false for every other
                // error code.
                listener.onError(error == SpeechRecognizer.ERROR_NO_MATCH
                        || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
            }
            public void onResults(Bundle results) {
                // Released before onFinal, which may receive null when the bundle has no results.
                release();
                listener.onFinal(first(results));
            }
        });
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, bcp47);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        recognizer.startListening(intent);
    }

    /** Asks the system to download the on-device model for a language. */
    private void downloadModel(String tag) {
        // triggerModelDownload exists only from Android 13 (TIRAMISU), so older releases skip the
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        SharedPreferences prefs =
                context.getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE);
        String key = "voice_model_offered_" + tag;
        if (prefs.getBoolean(key, false)) return; // ask once per language
        // The flag is stored before the request, so a failed download is not offered again for
        // that language tag.
        prefs.edit().putBoolean(key, true).apply();
        try {
            // A short-lived on-device recognizer is made only to send the request and is destroyed
            // straight away; runtime failures are swallowed.
            SpeechRecognizer downloader =
                    SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
            downloader.triggerModelDownload(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag));
            downloader.destroy();
        } catch (RuntimeException ignored) {}
    }

    void finish() {
        // Stops capturing audio but keeps the recognizer, so the final result or error still
        // arrives; stop instead cancels and drops it.
        if (recognizer != null) recognizer.stopListening();
    }

    void stop() {
        if (recognizer != null) {
            recognizer.cancel();
            release();
        }
    }

    private void release() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
    }

    private static String first(Bundle bundle) {
        if (bundle == null) return null;
        // Returns the top alternative in RESULTS_RECOGNITION, or null when the bundle or list is
        // missing or empty.
        ArrayList<String> list = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return list == null || list.isEmpty() ? null : list.get(0);
    }
}
