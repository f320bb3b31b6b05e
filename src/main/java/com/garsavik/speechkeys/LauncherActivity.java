/*
 * Entry screen that asks for microphone access if it is missing. It then shows the dialog for
 * getting a speech recognizer when none is available, or the instructions dialog otherwise.
 */
package com.garsavik.speechkeys;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cyrerix.customprototypes.InstructionsDialog;

public class LauncherActivity extends AppCompatActivity implements DownloadDialogFragment.DownloadDialogListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      // The result callback does not check request code 1.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
    } else {
      showNextStep();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Runs whatever the user answered, so a denied mic still gets the next dialog.
    showNextStep();
  }

  private void showNextStep() {
    if (!SpeechRecognizer.isRecognitionAvailable(this)) {
      new DownloadDialogFragment().show(getSupportFragmentManager(), "download");
    } else {
      new InstructionsDialog().show(getSupportFragmentManager(), "help");
    }
  }

  @Override
  public void onDownloadClick(AlertDialog dialog, int dialogId, int buttonId) {
    if (buttonId == R.id.download_button) {
      // Starting the store link can throw, for example when no app handles market: links; a toast
      // reports it.
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.googlequicksearchbox")));
      } catch (Exception e) {
        Toast.makeText(this, "Couldn't open", Toast.LENGTH_SHORT).show();
      }
    }
    // Every button closes the dialog; only the download button opens the store.
    dialog.dismiss();
  }
}
