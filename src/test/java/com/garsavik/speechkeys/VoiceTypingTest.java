/*
 * Robolectric tests of voice typing in the keyboard: each starts with the microphone and
 * recognizer granted and a text field, then feeds events through the shadow speech recognizer and
 * checks the typed text, the status bar and the mic icon. recognizer() reads the latest recognizer
 * created, so it follows whichever one the keyboard made for the current session. Other cases
 * cover errors, the language picker, the wake lock after the input view is rebuilt, and the
 * headset button reached through the media session.
 */
package com.garsavik.speechkeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class VoiceTypingTest extends KeyboardFixture {
  @Before
  public void setUp() {
    grantMicAndRecognizer();
    startKeyboard(InputType.TYPE_CLASS_TEXT);
  }

  ShadowSpeechRecognizer recognizer() {
    return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  Bundle heard(String s) {
    // Wraps one phrase as the result list that onPartialResults and onResults deliver.
    Bundle b = new Bundle();
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(s)));
    return b;
  }

  void assertState(int status, int mic) {
    assertEquals(app.getString(status), ((TextView) inputView.findViewById(R.id.statusbar)).getText().toString());
    // Compares the resource id the mic button's drawable was built from, which identifies the icon
    // shown.
    assertEquals(mic, shadowOf(((ImageButton) inputView.findViewById(R.id.start_button)).getDrawable()).getCreatedFromResId());
  }

  @Test
  public void micTypesFormattedSpeech() {
    // Typing a full stop first shows that speech after it starts with a capital.
    press('H', 'i', '.');
    click(R.id.start_button);
    recognizer().triggerOnReadyForSpeech(new Bundle());
    assertState(R.string.status_msg_listening, R.drawable.ic_mic_red_36dp);
    recognizer().triggerOnPartialResults(heard("see"));
    // The partial result is already typed, with a space and capital, before the recognizer
    // finishes.
    assertEquals("Hi. See", text());
    press(',');
    recognizer().triggerOnResults(heard("see you"));
    // The final result replaces the partial one and keeps the comma typed meanwhile: 'Hi. See'
    // plus ',' becomes 'Hi. See you,'.
    assertEquals("Hi. See you,", text());
    press(Keyboard.KEYCODE_DELETE);
    // One delete takes 'you,' at once, so after speech delete removes a whole word with its
    // punctuation, not one character.
    assertEquals("Hi. See ", text());
    // Sixty seconds of looper time with no further speech is enough for the mic to turn itself
    // off.
    ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
    assertState(R.string.status_msg_mic_off, R.drawable.ic_mic_black_36dp);
  }

  @Test
  public void errorStopsAndPromptsButNoMatchKeepsListening() {
    click(R.id.start_button);
    // NO_MATCH keeps listening, as the following ready-for-speech shows, while NETWORK turns the
    // mic off and leaves the download dialog open.
    recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    recognizer().triggerOnReadyForSpeech(new Bundle());
    assertState(R.string.status_msg_listening, R.drawable.ic_mic_red_36dp);
    recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
    ShadowLooper.idleMainLooper();
    assertState(R.string.status_msg_mic_off, R.drawable.ic_mic_black_36dp);
    assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.download_button));
  }

  @Test
  public void pickedLanguageGoesToRecognizerLabelAndPreferences() {
    // Key code -101 opens the language list; item index 4 is expected to give fr-FR.
    press(-101);
    AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
    shadowOf(list).clickOnItem(4);
    click(R.id.start_button);
    assertEquals("fr-FR", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    assertEquals("fr", ((Button) inputView.findViewById(R.id.language_button)).getText().toString());
    assertEquals("fr-FR", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.key_language), null));
  }

  @Test
  public void micReleasesTheWakeLockAfterTheInputViewIsRecreated() {
    click(R.id.start_button);
    // Keeps the lock the first click took; recreating the view and clicking again must release
    // that same lock.
    PowerManager.WakeLock held = ime.wakeLock;
    inputView = ime.onCreateInputView();
    click(R.id.start_button);
    assertFalse(held.isHeld());
  }

  void headsetButton() {
    // Reads the private listeningSession field and calls its media session's dispatchMediaButton
    // by reflection with a headset hook down event and a dummy caller.
    ListeningSession s = ReflectionHelpers.getField(ime, "listeningSession");
    ReflectionHelpers.callInstanceMethod(s.mediaSession, "dispatchMediaButton",
        ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, new MediaSessionManager.RemoteUserInfo("test", 0, 0)),
        ClassParameter.from(Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))));
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void headsetButtonStartsAndStops() {
    headsetButton();
    recognizer().triggerOnReadyForSpeech(new Bundle());
    assertState(R.string.status_msg_listening, R.drawable.ic_mic_red_36dp);
    // A second press while listening turns the mic off.
    headsetButton();
    assertState(R.string.status_msg_mic_off, R.drawable.ic_mic_black_36dp);
  }
}
