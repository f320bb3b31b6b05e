/*
 * Test base that runs the Speechkeys input method in Robolectric against an EditText in a real
 * activity. It offers helpers to press keys, click views, read the field and find keys.
 * startKeyboard must run before the other helpers, since they use ime, field and inputView;
 * calling it again replaces all three.
 */
package com.garsavik.speechkeys;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.speech.RecognitionService;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Starts the keyboard in a real text field, as the system does. */
@RunWith(RobolectricTestRunner.class)
public abstract class KeyboardFixture {
  Application app = RuntimeEnvironment.getApplication();
  Speechkeys ime;
  EditText field;
  View inputView;

  void startKeyboard(int inputType) {
    ime = Robolectric.setupService(Speechkeys.class);
    // On a phone the keyboard's views get the service as their context (their onClick methods are its own)
    ReflectionHelpers.setField(ime, "mInflater", LayoutInflater.from(app).cloneInContext(ime));
    Activity screen = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
    field = new EditText(screen);
    screen.setContentView(field);
    field.requestFocus();
    EditorInfo info = new EditorInfo();
    // setInputType comes before onCreateInputConnection so the EditorInfo it fills carries the
    // chosen type.
    field.setInputType(inputType);
    ((InputMethod) ime.onCreateInputMethodInterface()).startInput(field.onCreateInputConnection(info), info);
    inputView = ime.onCreateInputView();
    ime.onStartInputView(info, false);
  }

  /** What a user's phone has: the microphone granted and a speech recognizer installed. */
  void grantMicAndRecognizer() {
    // Granting RECORD_AUDIO and registering a service for the RecognitionService intent make the
    // app see a mic permission and an available recognizer.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ResolveInfo recognizer = new ResolveInfo();
    recognizer.serviceInfo = new ServiceInfo();
    recognizer.serviceInfo.packageName = "com.google.android.googlequicksearchbox";
    recognizer.serviceInfo.name = "com.google.android.voicesearch.serviceapi.GoogleRecognitionService";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
  }

  /**
   * Idles the looper after each key so posted work finishes before the next key.
   */
  void press(int... codes) {
    for (int code : codes) {
      ime.onKey(code, null);
      ShadowLooper.idleMainLooper();
    }
  }

  String text() {
    return field.getText().toString();
  }

  /**
   * Idles after the click so its effects are visible to the caller.
   */
  void click(int id) {
    inputView.findViewById(id).performClick();
    ShadowLooper.idleMainLooper();
  }

  /**
   * First key whose primary code matches, or null when the current layout has none.
   */
  Keyboard.Key key(int code) {
    for (Keyboard.Key k : ((KeyboardView) inputView.findViewById(R.id.keyboard)).getKeyboard().getKeys()) {
      if (k.codes[0] == code) return k;
    }
    return null;
  }
}
