/*
 * Wraps the platform SpeechRecognizer for continuous dictation. startListening sets a listening
 * flag, and each final result or silence error starts recognition again until stopListening or
 * another error clears the flag. Recognizer callbacks arrive on this object and are turned into
 * SpeechListener calls. Text passed to insertText while a phrase is still being recognized is held
 * and delivered right after that phrase's final result.
 */
package com.cyrerix.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;

public class SpeechRecognizerClient implements RecognitionListener {
  private static final String TAG = "SpeechRecognizerClient";
  private final SpeechListener listener;
  private final SpeechRecognizer recognizer;
  /**
   * Built once in the constructor and reused for every start and restart; setLanguage rewrites its
   * language extra.
   */
  private final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
  private final StringBuilder heldText = new StringBuilder();
  private boolean listening = false;
  /**
   * True from the first nonempty partial result until the final result or the next startListening.
   * While it is true, insertText holds its text.
   */
  private boolean composing = false;

  public SpeechRecognizerClient(Context context, SpeechListener listener, String language, boolean partialResults, boolean preferOffline) {
    this.listener = listener;
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
    intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, partialResults);
    intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, preferOffline);
    recognizer = SpeechRecognizer.createSpeechRecognizer(context);
    recognizer.setRecognitionListener(this);
  }

  public void startListening() {
    listening = true;
    composing = false;
    recognizer.startListening(intent);
    listener.onStatusChanged();
  }

  /**
   * Clearing the flag before stopping makes the last onResults skip its restart and makes later
   * errors be ignored.
   */
  public void stopListening() {
    listening = false;
    recognizer.stopListening();
  }

  public boolean isListening() {
    return listening;
  }

  public void setLanguage(String language) {
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
    // A running session is cancelled and restarted so the new language applies at once; otherwise
    // the next start picks it up.
    if (listening) {
      recognizer.cancel();
      recognizer.startListening(intent);
    }
  }

  public void insertText(String text) {
    // Held text follows the recognized phrase: a partial "hello" followed by insertText(",") holds
    // ",", and onResults("hello") then sends "hello" and then ",".
    if (composing) {
      heldText.append(text);
    } else {
      listener.onResult(text, 1f);
    }
  }

  private void restart() {
    listener.onRestarting();
    recognizer.startListening(intent);
  }

  private static String firstResult(Bundle results) {
    ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    // Top hypothesis, or null when the list is missing or empty.
    return texts == null || texts.isEmpty() ? null : texts.get(0);
  }

  @Override
  public void onReadyForSpeech(Bundle params) {
    listener.onListening();
  }

  @Override
  public void onBeginningOfSpeech() {
  }

  @Override
  public void onRmsChanged(float rmsdB) {
    listener.onVolumeChanged(rmsdB);
  }

  @Override
  public void onBufferReceived(byte[] buffer) {
  }

  @Override
  public void onEndOfSpeech() {
    listener.onStatusChanged();
  }

  @Override
  public void onError(int error) {
    // Errors after stopListening are dropped.
    if (!listening) return;
    // No match and speech timeout mean nothing usable was heard, so the session restarts instead
    // of ending. Any other error ends it and is passed on.
    if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
      restart();
    } else {
      listening = false;
      listener.onError(error);
    }
  }

  @Override
  public void onResults(Bundle results) {
    String text = firstResult(results);
    // Confidence is the first score, or 1 when the recognizer gives none.
    float[] scores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
    composing = false;
    if (text != null) listener.onResult(text, scores != null && scores.length > 0 ? scores[0] : 1f);
    if (heldText.length() > 0) {
      listener.onResult(heldText.toString(), 1f);
      heldText.setLength(0);
    }
    if (listening) restart();
  }

  @Override
  public void onPartialResults(Bundle partialResults) {
    String text = firstResult(partialResults);
    if (text != null && text.length() > 0) composing = true;
    listener.onPartialResult(text);
  }

  @Override
  public void onEvent(int eventType, Bundle params) {
  }

  public static void reportError(int error) {
    String message;
    switch (error) {
      case SpeechRecognizer.ERROR_AUDIO: message = "audio recording error"; break;
      case SpeechRecognizer.ERROR_CLIENT: message = "client side error"; break;
      case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: message = "insufficient permissions"; break;
      case SpeechRecognizer.ERROR_NETWORK: message = "network error"; break;
      case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: message = "network timeout"; break;
      case SpeechRecognizer.ERROR_NO_MATCH: message = "no recognition result matched"; break;
      case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: message = "recognition service busy"; break;
      case SpeechRecognizer.ERROR_SERVER: message = "error from server"; break;
      case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: message = "no speech input"; break;
      default: message = "unknown error"; break;
    }
    Log.e(TAG, "Speech recognizer error " + error + ": " + message);
  }
}
