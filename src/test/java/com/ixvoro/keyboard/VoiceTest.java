/*
 * Exercises voice input through Robolectric's ShadowSpeechRecognizer: each test sets the
 * record-audio permission, builds a Host, taps the microphone on the strip and then fires
 * recognizer callbacks by hand. After each callback it checks the strip's mode and notice and the
 * text typed into the field. recognizer() reads whichever recognizer was created last, so a test
 * that still needs an earlier one, while stopping or after a fallback, keeps its own reference
 * before the next is made.
 */
package com.ixvoro.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/** Job 9 and the keyboard's side of job 14: voice input through the host's recognizer. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Wraps one string as the result list under RESULTS_RECOGNITION, the form both partial and
     * final results are delivered in.
     */
    private static Bundle heard(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return results;
    }

    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * The mic is tapped 28 dp in from the strip's right edge, converted to pixels with the display
     * density.
     */
    private static void tapMic(Host host) {
        host.tapStrip(host.keys.getWidth() - 28 * host.service.getResources().getDisplayMetrics().density);
    }

    @Test
    public void theMicListensShowsWhatItHearsAndTypesIt() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Host host = Host.on(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 0);
        assertTrue(host.keys.strip.mic);
        tapMic(host);
        assertEquals(KeyboardView.Strip.VOICE, host.keys.strip.mode);
        // With the default layout the recognizer is asked for en-US.
        assertEquals("en-US", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // An RMS value of 4 is expected to show as a level of 0.5 in the view's voiceLevel field.
        recognizer().triggerOnRmsChanged(4f);
        assertEquals(0.5f, (float) ReflectionHelpers.getField(host.keys, "voiceLevel"), 0.001f);
        // Partial results are only shown as the strip's notice, not typed.
        recognizer().triggerOnPartialResults(heard("hello wor"));
        assertEquals("hello wor", host.keys.strip.notice);
        // The final result is typed starting its sentence with a capital, and the strip returns to
        // the toolbar.
        recognizer().triggerOnResults(heard("hello world"));
        host.settle();
        assertEquals("Hello world", host.text());
        assertEquals(KeyboardView.Strip.TOOLBAR, host.keys.strip.mode);

        // A second dictation is joined to the text with a space and keeps its lower case.
        tapMic(host);
        recognizer().triggerOnResults(heard("again"));
        assertEquals("Hello world again", host.text());
    }

    @Test
    public void errorsShowTheirNoticesAndATapStopsListening() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Host host = Host.on(InputType.TYPE_CLASS_TEXT, 0);
        tapMic(host);
        // Each error code has its own notice: no match shows voice_nothing, a network failure the
        // general voice_error.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(app.getString(R.string.voice_nothing), host.keys.strip.notice);
        tapMic(host);
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals(app.getString(R.string.voice_error), host.keys.strip.notice);

        tapMic(host);
        // Kept before the tap, because results delivered to this recognizer after the stop are
        // still expected to be typed.
        ShadowSpeechRecognizer listening = recognizer();
        host.tapStrip(10);                      // anywhere on the listening strip
        listening.triggerOnResults(heard("stopped"));
        assertEquals("Stopped", host.text());    // dictation starts its sentence with a capital
        // A password field gets no mic, and neither does a plain field once on-device recognition
        // is reported unavailable.
        assertFalse(Host.on(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0).keys.strip.mic);
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);   // and no other recognizer
        assertFalse(Host.on(InputType.TYPE_CLASS_TEXT, 0).keys.strip.mic);
    }

    @Test
    public void withoutThePermissionTheNoticeOpensTheSettingsWhichAskAtOnce() {
        // Without the permission the mic shows a notice; tapping it starts SettingsActivity with a
        // "microphone" extra, and that activity, built from the same intent, requests RECORD_AUDIO
        // as soon as it is set up.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Host host = Host.on(InputType.TYPE_CLASS_TEXT, 0);
        tapMic(host);
        assertEquals(app.getString(R.string.voice_permission), host.keys.strip.notice);
        host.tapStrip(10);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("microphone", false));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void onDeviceRecognitionFallsBackToThePlatformAndFetchesTheLanguage() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // AZERTY makes the language French, so the recognizer is asked for fr-FR.
        new Prefs(app).set(Prefs.LAYOUT, "azerty");
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        // Registers a service for RecognitionService.SERVICE_INTERFACE; together with on-device
        // recognition reported available, this makes the first recognizer the on-device one.
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.speech";
        service.serviceInfo.name = "com.example.speech.Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognitionService.SERVICE_INTERFACE), service);
        Host host = Host.on(InputType.TYPE_CLASS_TEXT, 0);
        tapMic(host);
        ShadowSpeechRecognizer onDevice = recognizer();
        assertEquals("fr-FR", onDevice.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Rejecting the language destroys the on-device recognizer, and a new platform recognizer
        // takes over and stays live.
        onDevice.triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED);
        assertTrue(onDevice.isDestroyed());
        ShadowSpeechRecognizer platform = recognizer();
        assertFalse(platform.isDestroyed());
        // The French model was asked for, once.
        assertTrue(app.getSharedPreferences(Prefs.NAME, 0).getBoolean("voice_model_offered_fr-FR", false));
        // Results from the fallback recognizer are typed like any other.
        platform.triggerOnResults(heard("bonjour"));
        assertEquals("Bonjour", host.text());
    }
}
