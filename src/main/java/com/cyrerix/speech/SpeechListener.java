/*
 * Callbacks SpeechRecognizerClient uses to report listening state, volume, partial and final text,
 * and errors.
 */
package com.cyrerix.speech;

public interface SpeechListener {
  void onError(int error);

  void onListening();

  void onVolumeChanged(float rmsdB);

  void onPartialResult(String text);

  void onResult(String text, float confidence);

  void onRestarting();

  void onStatusChanged();
}
