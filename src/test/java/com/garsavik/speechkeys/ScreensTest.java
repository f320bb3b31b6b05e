/*
 * Robolectric tests that drive the app's screens: they build activities, click settings entries
 * and dialog buttons, and check which URL loads or which Intent starts. The helpers share the
 * field act, set by open, so tap, pref and button work on the most recently opened activity. tap
 * and pref each idle the main looper and then return the next Intent the activity's shadow
 * recorded, which is null when nothing was started. The custom-keys test also uses the fixture's
 * keyboard to check that a saved edit changes a key's label and the text it types.
 */
package com.garsavik.speechkeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class ScreensTest extends KeyboardFixture {
  static final String HELP = "file:///android_asset/html/instructions.html";
  /**
   * Activity the helpers act on; open replaces it, and the custom-keys test sets it by hand so it
   * can keep the controller for later lifecycle calls.
   */
  Activity act;

  Activity open(Class<? extends Activity> c) {
    return act = Robolectric.buildActivity(c).setup().get();
  }

  Intent tap(View v) {
    v.performClick();
    // Idling lets posted click work run before the queue is read; getNextStartedActivity removes
    // the Intent it returns, so each check consumes one start.
    ShadowLooper.idleMainLooper();
    return shadowOf(act).getNextStartedActivity();
  }

  Intent pref(int key) {
    // Assumes the settings screen is a PreferenceFragment placed in android.R.id.content; key is a
    // string resource id whose text is the preference key.
    PreferenceFragment f = (PreferenceFragment) act.getFragmentManager().findFragmentById(android.R.id.content);
    f.findPreference(act.getString(key)).performClick(f.getPreferenceScreen());
    ShadowLooper.idleMainLooper();
    return shadowOf(act).getNextStartedActivity();
  }

  View inDialog(int id) {
    return ShadowDialog.getLatestDialog().findViewById(id);
  }

  View button(String text) {
    ArrayList<View> out = new ArrayList<>();
    act.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
    // Returns the first view whose text matches; throws IndexOutOfBoundsException if no view in
    // the current window has that text.
    return out.get(0);
  }

  void store(String app, Intent i) {
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("market://details?id=" + app, i.getDataString());
  }

  String opened(Intent i) {
    // Throws NullPointerException for an Intent without a component, so it suits only explicit
    // Intents.
    return i.getComponent().getClassName();
  }

  @Test
  public void settingsEntriesOpenTheirDialogsAndScreens() {
    open(SettingsActivity.class);
    pref(R.string.key_prefs_help);
    // Help opens a dialog whose web view loads the bundled instructions page, not a new activity.
    assertEquals(HELP, shadowOf((WebView) inDialog(R.id.web_wrapper_content)).getLastLoadedUrl());
    pref(R.string.key_prefs_purchase);
    assertEquals(PurchaseActivity.class.getName(), opened(tap(inDialog(R.id.buy_upgrade_button))));
    pref(R.string.key_prefs_feedback);
    store(act.getPackageName(), tap(inDialog(R.id.rate_button)));
    assertEquals(CustomKeysEditorActivity.class.getName(), opened(pref(R.string.key_prefs_edit_keys)));
    pref(R.string.key_prefs_download_google);
    store("com.google.android.googlequicksearchbox", tap(inDialog(R.id.download_button)));
    // The languages entry is checked by action, since it opens system voice input settings rather
    // than a component of this app.
    assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, pref(R.string.key_prefs_download_languages).getAction());
    store("com.cyrerix.ttsreader", pref(R.string.key_prefs_download_ttsreader));
    store("co.speechnotes.speechnotes", pref(R.string.key_prefs_download_speechnotes));
  }

  @Test
  public void customKeysSendTextOrOpenTheEditorWhichRelabelsThem() {
    startKeyboard(InputType.TYPE_CLASS_TEXT);
    press(131);
    // Key 131 is pressed before any edit, so it types its default string resource.
    assertEquals(app.getString(R.string.key1_default), text());
    // The input view is placed in a plain activity so it sits in a window and can take touch
    // events.
    open(Activity.class).setContentView(inputView);
    // A down event with no up, then two seconds of looper time, acts as a long press on key 131;
    // the editor start is read from the application's shadow, not act's.
    inputView.findViewById(R.id.keyboard).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, key(131).x + 5, key(131).y + 5, 0));
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    String editor = CustomKeysEditorActivity.class.getName();
    assertEquals(editor, opened(shadowOf(app).getNextStartedActivity()));

    // The first field gets a phrase and the second is cleared; afterwards key 131 shows TY and
    // types the phrase, while pressing 132 opens the editor again.
    open(CustomKeysEditorActivity.class);
    ((EditText) act.findViewById(R.id.input_k1)).setText("thank you very much");
    ((EditText) act.findViewById(R.id.input_k2)).setText("");
    tap(button("Save"));
    assertTrue(act.isFinishing());
    assertEquals("TY", key(131).label);
    // Cleared so text() holds only what the following presses add.
    field.setText("");
    press(131, 132);
    assertEquals("thank you very much", text());
    assertEquals(editor, opened(shadowOf(app).getNextStartedActivity()));

    // Built through a controller so the editor can be paused, stopped and destroyed after Cancel;
    // the unchanged TY label shows neither Cancel nor teardown saved the typed x.
    ActivityController<CustomKeysEditorActivity> c = Robolectric.buildActivity(CustomKeysEditorActivity.class).setup();
    act = c.get();
    ((EditText) act.findViewById(R.id.input_k1)).setText("x");
    tap(button("Cancel"));
    c.pause().stop().destroy();
    assertEquals("TY", key(131).label);
  }

  @Test
  public void launcherAsksForTheMicThenOffersDownloadOrHelp() {
    open(LauncherActivity.class);
    // The first launch has no microphone grant, so it asks for RECORD_AUDIO.
    assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // The grant is set in the shadow and the callback replayed by hand with request code 1 and
    // result 0, PackageManager.PERMISSION_GRANTED; the launcher then shows the download dialog.
    act.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
    ShadowLooper.idleMainLooper();
    store("com.google.android.googlequicksearchbox", tap(inDialog(R.id.download_button)));
    grantMicAndRecognizer();
    open(LauncherActivity.class);
    // After grantMicAndRecognizer a second launch asks for nothing and goes straight to the help
    // page.
    assertNull(shadowOf(act).getLastRequestedPermission());
    assertEquals(HELP, shadowOf((WebView) inDialog(R.id.web_wrapper_content)).getLastLoadedUrl());
  }

  @Test
  public void webPageLoadsItsUrlAndClosesOnDoneOrBroadcast() {
    // url is static, so it has to be set before the activity is created.
    WebViewActivity.url = HELP;
    open(WebViewActivity.class);
    assertEquals(HELP, shadowOf((WebView) act.findViewById(R.id.wv)).getLastLoadedUrl());
    tap(button("Done"));
    assertTrue(act.isFinishing());
    open(WebViewActivity.class);
    // The action string is sent as it stands; the second page finishes on it with no button press.
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("local_acitivity_broadcast"));
    ShadowLooper.idleMainLooper();
    assertTrue(act.isFinishing());
  }
}
