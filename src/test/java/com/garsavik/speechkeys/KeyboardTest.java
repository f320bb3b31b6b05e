/*
 * Robolectric tests of the keyboard's layouts, typing, Enter handling, input-method switching and
 * help dialog, each starting the keyboard through KeyboardFixture. layout() reads the current
 * layout number from the keyboard view, and the tests compare it after key presses and across
 * field types.
 */
package com.garsavik.speechkeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import com.cyrerix.customprototypes.PunctuationKeyboardView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class KeyboardTest extends KeyboardFixture {
  int layout() {
    return ((PunctuationKeyboardView) inputView.findViewById(R.id.keyboard)).getCurrentType();
  }

  @Test
  public void startsWithTheSymbolsLayoutAndTypesIntoTheField() {
    startKeyboard(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    assertEquals(1, layout());
    assertEquals(131, key(131).codes[0]);
    // Trace: -106 picks layout 2, the first -1 capitalises only 'h', and the double -1 leaves 'y'
    // lower case. The two -5 delete "ou", 128512 types the surrogate pair, and 10 types a newline
    // in this multi-line field.
    press(-106, -1, 'h', 'i', ' ', -1, -1, 'y', 'o', 'u', -5, -5, ' ', 128512, 10, '.');
    assertEquals("Hi y \uD83D\uDE00\n.", text());
  }

  @Test
  public void enterRunsTheFieldsEditorAction() {
    final List<Integer> actions = new ArrayList<Integer>();
    startKeyboard(InputType.TYPE_CLASS_TEXT);
    field.setOnEditorActionListener((v, actionId, event) -> actions.add(actionId));
    // In a single-line field, code 10 inserts nothing and fires the field's editor action, here
    // DONE.
    press('a', 10);
    assertEquals("a", text());
    assertEquals(EditorInfo.IME_ACTION_DONE, (int) actions.get(0));
  }

  @Test
  public void layoutKeysSwitchLayoutsAndTheFieldPicksOne() {
    startKeyboard(InputType.TYPE_CLASS_TEXT);
    press(-107);
    assertEquals(3, layout());
    assertEquals("\uD83D\uDE00", key(128512).label.toString());
    press(-102);
    assertEquals(0, layout());
    press(-103);
    assertEquals(1, layout());
    press(-106);
    assertEquals(2, layout());
    // Picking layout 2 by key is saved in preferences.
    assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt(app.getString(R.string.key_keyboard_type), 0));
    press(-105);
    assertEquals(1, layout());

    // Password and email fields force layout 2 and number fields layout 1, whatever the user
    // picked.
    startKeyboard(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    assertEquals(2, layout());
    startKeyboard(InputType.TYPE_CLASS_NUMBER);
    assertEquals(1, layout());
    startKeyboard(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    assertEquals(2, layout());
    // A layout that the field forces is not saved: plain text gets the user's symbols layout back
    startKeyboard(InputType.TYPE_CLASS_TEXT);
    assertEquals(1, layout());
  }

  @Test
  public void switchKeyAsksTheSystemForTheInputMethodPicker() throws Exception {
    startKeyboard(InputType.TYPE_CLASS_TEXT);
    final List<String> calls = new ArrayList<String>();
    Class<?> service = Class.forName("com.android.internal.view.IInputMethodManager");
    Class<?> invoker = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker");
    // Swaps the cached input-method-manager binder for a proxy that records method names and
    // returns null. It is restored in finally, so later tests get the real one.
    Object saved = ReflectionHelpers.getStaticField(invoker, "sServiceCache");
    ReflectionHelpers.setStaticField(invoker, "sServiceCache", Proxy.newProxyInstance(service.getClassLoader(),
        new Class<?>[] {service}, (proxy, method, args) -> calls.add(method.getName()) ? null : null));
    try {
      press(-2);
    } finally {
      ReflectionHelpers.setStaticField(invoker, "sServiceCache", saved);
    }
    // The assertion message lists every call made, to show what happened on failure.
    assertTrue(calls.toString(), calls.contains("showInputMethodPickerFromClient"));
  }

  @Test
  public void helpButtonShowsTheInstructionsPage() {
    startKeyboard(InputType.TYPE_CLASS_TEXT);
    click(R.id.help_button);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertNotNull(dialog);
    // The dialog's content view is a WebView loading the bundled instructions page.
    WebView page = (WebView) shadowOf(dialog).getView();
    assertEquals("file:///android_asset/html/instructions.html", shadowOf(page).getLastLoadedUrl());
  }
}
