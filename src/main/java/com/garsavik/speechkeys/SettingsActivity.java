/*
 * Settings screen that hosts SettingsFragment and carries out its requests: help, upgrade,
 * feedback, custom-key editing, and recognizer or language downloads. Each dialog reports its
 * button back here, and the handler acts on that button and dismisses the dialog. External pages
 * and system settings open through one helper that turns a failed start into a toast.
 */
package com.garsavik.speechkeys;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrerix.customprototypes.CustomKeys;
import com.cyrerix.customprototypes.InstructionsDialog;

public class SettingsActivity extends AppCompatActivity implements SettingsFragment.SettingsListener,
    FeedbackDialogFragment.FeedbackDialogListener, DownloadDialogFragment.DownloadDialogListener, UpgradeDialog.UpgradeDialogListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The settings fragment goes through the platform fragment manager, while the dialogs here use
    // the support one.
    getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment().setListener(this)).commit();
  }

  @Override
  public void onHelp() {
    new InstructionsDialog().show(getSupportFragmentManager(), "help");
  }

  @Override
  public void onPurchase() {
    String options[] = {
        "One time, only $5 for life (recommended for most)",
        "Or - 7 days free, and then only $1/month (cancelable at any time)",
    };
    new UpgradeDialog(this, false).setListener(this).setOptions(options).createDialog().show();
  }

  @Override
  public void onUpgradeChoice(AlertDialog dialog, int requestId, int buttonId) {
    dialog.dismiss();
    // Any other button only closes the dialog.
    if (buttonId == R.id.item_radio_button) {
      openPurchase("speechkeys_life");
    } else if (buttonId == R.id.subscription_radio_button) {
      openPurchase("speechkeys_subscription");
    }
  }

  private void openPurchase(String itemCode) {
    // PurchaseActivity reads this static id in its onCreate, so it must be set before the start.
    PurchaseActivity.setProductId(itemCode);
    startActivity(new Intent(this, PurchaseActivity.class));
  }

  @Override
  public void onFeedback() {
    new FeedbackDialogFragment().show(getSupportFragmentManager(), "feedback");
  }

  @Override
  public void onFeedbackChoice(AlertDialog dialog, int dialogId, int buttonId) {
    // Both rating and feedback lead to this app's own store page.
    if (buttonId == R.id.rate_button || buttonId == R.id.feedback_button) {
      openUrl("market://details?id=" + getPackageName());
    }
    dialog.dismiss();
  }

  @Override
  public void onEditKeys() {
    // Allows up to the resource count of changeable labels, stored in private
    // "custom-keys-preferences".
    CustomKeys customKeys = new CustomKeys()
        .setContext(this)
        .setMaxKeys(getResources().getInteger(R.integer.number_of_changeable_labels_on_kb))
        .setPreferences(getApplicationContext().getSharedPreferences("custom-keys-preferences", MODE_PRIVATE));
    // The editor gets its CustomKeys and starting key through static setters before it starts.
    CustomKeysEditorActivity.setCustomKeys(customKeys);
    CustomKeysEditorActivity.setSelectedKey(0);
    startActivity(new Intent(this, CustomKeysEditorActivity.class));
  }

  @Override
  public void onDownloadGoogle() {
    new DownloadDialogFragment().show(getSupportFragmentManager(), "download");
  }

  @Override
  public void onDownloadClick(AlertDialog dialog, int dialogId, int buttonId) {
    if (buttonId == R.id.download_button) {
      openUrl("market://details?id=com.google.android.googlequicksearchbox");
    }
    dialog.dismiss();
  }

  @Override
  public void onDownloadLanguages() {
    open(new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS));
  }

  @Override
  public void openUrl(String url) {
    open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  /**
   * Any exception from the start, such as no app handling the intent, becomes a short toast.
   */
  private void open(Intent intent) {
    try {
      startActivity(intent);
    } catch (Exception e) {
      Toast.makeText(this, "Couldn't open", Toast.LENGTH_SHORT).show();
    }
  }
}
