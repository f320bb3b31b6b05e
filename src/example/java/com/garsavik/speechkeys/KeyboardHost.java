/*
 * Drives the keyboard service inside Robolectric from system properties and prints a text snapshot
 * after every step. run() grants the mic and adds a recognizer, then opens the keyboard on a field
 * of the chosen input type and feeds each key code to the service's onKey. When a phrase is given,
 * it clicks the mic and plays the phrase to the shadow recognizer as growing partial results and
 * one final result, then clicks the mic again. Every step ends in show(), which flushes the main
 * looper first, so each snapshot reflects the step's finished work.
 */
package com.garsavik.speechkeys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * The README's start command: runs the keyboard in its host, Robolectric, as a phone would, and plays the
 * input given with -Dkeys (key codes) and -Dsay (a phrase spoken after the mic button), printing what it shows.
 * mvn test does not run it by itself (its name is no test's); KeyboardFixture does the host's part.
 */
public class KeyboardHost extends KeyboardFixture {
  @Test
  public void run() {
    grantMicAndRecognizer();
    startKeyboard(inputType(System.getProperty("inputType", "text")));
    show("keyboard shown in a " + System.getProperty("inputType", "text") + " field");

    // Codes come as a comma list: -Dkeys=104,105 calls onKey(104) and then onKey(105). Blank
    // entries are skipped, including the single "" an unset property splits into. A non-number
    // stops the run with NumberFormatException.
    for (String code : System.getProperty("keys", "").split(",")) {
      if (code.trim().isEmpty()) continue;
      ime.onKey(Integer.parseInt(code.trim()), null);
      show("key " + code.trim());
    }
    String phrase = System.getProperty("say", "");
    if (phrase.isEmpty()) return;
    inputView.findViewById(R.id.start_button).performClick();
    show("mic button");
    // The shadow of the latest recognizer lets the run fire its listener callbacks by hand.
    ShadowSpeechRecognizer speech = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    speech.triggerOnReadyForSpeech(new Bundle());
    show("recognizer ready");
    String heard = "";
    // Partial results grow a word at a time: "turn it on" gives "turn", then "turn it", then "turn
    // it on". The final result then repeats the whole phrase.
    for (String word : phrase.split(" ")) {
      heard = (heard + " " + word).trim();
      speech.triggerOnPartialResults(results(heard));
      show("heard so far: " + heard);
    }
    speech.triggerOnResults(results(heard));
    show("final result: " + heard);
    // Clicks the mic button a second time, after the final result, and prints what that leaves.
    inputView.findViewById(R.id.start_button).performClick();
    show("mic button");
  }

  /**
   * Wraps text as a one-item RESULTS_RECOGNITION list, the key and shape
   * SpeechRecognizerClient.firstResult reads the top hypothesis from.
   */
  static Bundle results(String text) {
    Bundle bundle = new Bundle();
    bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(text)));
    return bundle;
  }

  /**
   * Unlisted names, including the default "text", map to multi-line text, where code 10 types a
   * newline, as KeyboardTest's first case shows.
   */
  static int inputType(String name) {
    switch (name) {
      case "number": return InputType.TYPE_CLASS_NUMBER;
      case "phone": return InputType.TYPE_CLASS_PHONE;
      case "password": return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
      case "email": return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
      case "uri": return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
      default: return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    }
  }

  /** Prints the keyboard's rows of key labels, the status line and the field's text; starts a screen the keyboard opened. */
  void show(String step) {
    // Runs posted main-thread work first, so the snapshot shows the step's finished effect.
    ShadowLooper.idleMainLooper();
    StringBuilder out = new StringBuilder("== " + step + "\n");
    int rowTop = -1;
    for (Keyboard.Key key : ((KeyboardView) inputView.findViewById(R.id.keyboard)).getKeyboard().getKeys()) {
      // Keys come from getKeys in order, and a change in y starts a new printed row. rowTop starts
      // at -1 so the first row gets no leading newline.
      if (key.y != rowTop) out.append(rowTop == -1 ? "" : "\n").append("  |");
      rowTop = key.y;
      // Unlabelled keys print as "space" for code 32, otherwise as their primary code.
      out.append(' ').append(key.label != null ? key.label : key.codes[0] == 32 ? "space" : "" + key.codes[0]).append(" |");
    }
    out.append("\n  status: ").append(((TextView) inputView.findViewById(R.id.statusbar)).getText())
        .append("   language: ").append(((TextView) inputView.findViewById(R.id.language_button)).getText())
        .append("\n  field: \"").append(field.getText()).append("\"\n");
    // getNextStartedActivity takes the next intent the app started since the last call, so each
    // started screen is printed once.
    Intent opened = shadowOf(app).getNextStartedActivity();
    if (opened != null) {
      out.append("  opened ").append(opened.getComponent() != null ? opened.getComponent().getShortClassName() : opened.toString()).append(":\n");
      try {
        // Builds and sets up the started class with its own intent, then prints its visible texts
        // once the looper settles.
        Activity activity = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
        ShadowLooper.idleMainLooper();
        texts(activity.getWindow().getDecorView(), out);
      } catch (ClassNotFoundException e) {
        // Class.forName fails for a class not on this classpath, such as another app's screen.
        out.append("    (not this app's screen)\n");
      }
    }
    System.out.print(out);
  }

  /**
   * Depth-first walk that prints every shown TextView with text, buttons included since they
   * extend TextView. Containers recurse into their children in order.
   */
  static void texts(View view, StringBuilder out) {
    if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
      out.append("    ").append(((TextView) view).getText()).append('\n');
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
  }
}
