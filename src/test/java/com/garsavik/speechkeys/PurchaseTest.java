/*
 * Tests of the mic's paywall. Within the trial a mic tap starts listening; after it, an unpaid tap
 * shows the upgrade dialog, and the dialog's options start PurchaseActivity with the chosen
 * product. Helpers detect a newly shown dialog, read the status bar, and walk a purchase through
 * PurchaseActivity.
 */
package com.garsavik.speechkeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class PurchaseTest extends KeyboardFixture {
  void start(boolean trialOver) {
    grantMicAndRecognizer();
    // Setting the first launch 8 days back puts the keyboard past its trial, as these tests
    // expect.
    if (trialOver) PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putLong(app.getString(R.string.key_first_launch), System.currentTimeMillis() - 8 * 86400000L).commit();
    startKeyboard(InputType.TYPE_CLASS_TEXT);
  }

  /** Taps the mic; returns the dialog it shows, or null. */
  AlertDialog tapMic() {
    Dialog old = ShadowDialog.getLatestDialog();
    click(R.id.start_button);
    Dialog d = ShadowDialog.getLatestDialog();
    // Only a dialog that is new since the tap and still showing counts; otherwise the result is
    // null.
    return d != old && d.isShowing() ? (AlertDialog) d : null;
  }

  boolean listening() {
    return ((TextView) inputView.findViewById(R.id.statusbar)).getText().toString()
        .equals(app.getString(R.string.status_msg_connecting));
  }

  String label(Dialog d, int id) {
    return ((TextView) d.findViewById(id)).getText().toString();
  }

  void buy(AlertDialog d, int option, String product) {
    d.findViewById(option).performClick();
    d.findViewById(R.id.buy_upgrade_button).performClick();
    assertFalse(d.isShowing());
    Intent i = shadowOf(app).getNextStartedActivity();
    assertEquals(PurchaseActivity.class.getName(), i.getComponent().getClassName());
    assertEquals(product, PurchaseActivity.productId);
    // PurchaseActivity finishes during onCreate; idling then delivers its local result broadcast.
    assertTrue(Robolectric.buildActivity(PurchaseActivity.class, i).create().get().isFinishing());
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void micListensWithinTrial() {
    start(false);
    assertNull(tapMic());
    assertTrue(listening());
  }

  @Test
  public void afterTrialUnpaidMicAsksToUpgradeAndStaysLocked() {
    start(true);
    AlertDialog d = tapMic();
    assertFalse(listening());
    assertTrue(label(d, R.id.item_radio_button).contains("$5"));
    assertTrue(label(d, R.id.subscription_radio_button).contains("$1"));
    buy(d, R.id.subscription_radio_button, "speechkeys_subscription");
    // Both purchase flows end without unlocking: the next tap still shows the dialog.
    buy(tapMic(), R.id.item_radio_button, "speechkeys_life");
    assertTrue(tapMic().isShowing());
    assertFalse(listening());
  }

  @Test
  public void purchaseUnlocksMic() {
    start(true);
    // With the lifetime product marked owned in the keyboard's billing object, the next tap
    // listens without a dialog.
    ime.billing.addOwnedProduct("speechkeys_life");
    buy(tapMic(), R.id.item_radio_button, "speechkeys_life");
    assertNull(tapMic());
    assertTrue(listening());
  }
}
