/*
 * Implements an Android input method that combines an on-screen keyboard with speech dictation
 * into the focused editor. Recognizer callbacks write through the current InputConnection. Partial
 * results become gray composing text, and its length is kept in composingLength so the next
 * formatting pass can read the text just before it. Final results are committed. Starting to
 * listen saves and mutes the music volume when beeps are off, arms a silence timer and takes a
 * wake lock, and stopListening undoes each of these. Key presses enter through onKey and depend on
 * the shared keyboardMode and shifted fields. Billing results and a local purchase broadcast both
 * set purchased, which together with a one-week trial decides whether the microphone may start.
 */
package com.garsavik.speechkeys;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognitionService;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrerix.customprototypes.CustomKeys;
import com.cyrerix.customprototypes.EmojiUtil;
import com.cyrerix.customprototypes.PunctuationKeyboardView;
import com.cyrerix.customprototypes.SpeechKeyboard;
import com.cyrerix.speech.Languages;
import com.cyrerix.speech.SpeechListener;
import com.cyrerix.speech.SpeechRecognizerClient;
import com.cyrerix.text.TextFormatter;
import com.garsavik.speechkeys.billing.IabHelper;
import com.garsavik.speechkeys.billing.IabResult;
import com.garsavik.speechkeys.billing.Inventory;

import java.util.ArrayList;
import java.util.List;

public class Speechkeys extends InputMethodService implements KeyboardView.OnKeyboardActionListener, SpeechListener, PunctuationKeyboardView.OnLongPressListener, UpgradeDialog.UpgradeDialogListener {
  private PunctuationKeyboardView keyboardView;
  /**
   * onKeyDown reads only its length: when it is non-empty, a hardware delete is routed through
   * onKey instead of reaching the editor.
   */
  private StringBuilder pendingText = new StringBuilder();
  private InputMethodManager inputMethodManager;
  private ListeningSession listeningSession;
  private AudioManager audioManager = null;
  private SpeechRecognizerClient speechRecognizer;

  /**
   * Created in onCreate with listeningTimeout. Every start, partial result and final result
   * restarts it, so listening stops once a full timeout passes with no results.
   */
  private CountDownTimer silenceTimer = null;
  /**
   * Set from the beep preference in loadPreferences. When true, the music stream is muted while
   * listening and the connecting tone is not played.
   */
  private boolean muteBeeps = true;
  private View inputView;
  private ImageButton startButton;
  private ProgressBar spinner;
  private TextView statusText;
  /**
   * Count of gray composing characters currently in the editor. It is 0 after a final result is
   * committed.
   */
  private int composingLength = 0;
  /**
   * Written by the inventory query and by purchaseReceiver, and read only by startOrPauseListener.
   */
  private boolean purchased = false;
  /**
   * 60 * 1000 = 60,000 ms. The timer also ticks every 30,000 ms, but onTick does nothing.
   */
  private long listeningTimeout = 60 * 1000;
  /**
   * Music volume captured just before muting, so stopListening can restore it.
   */
  private int savedVolume = 5;
  private String language = "en-US";
  /**
   * Once true, isSpeechServiceAvailable returns true at once without probing the system again.
   */
  private boolean googleRecognizerFound = false;
  private int pendingCount = 0;
  /**
   * Registered in onCreate for the "purchase_activity_intent" action and unregistered in
   * onDestroy. A broadcast without the extra counts as a purchase, because the default is true.
   */
  private BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean b = intent.getBooleanExtra("purchase_activity_result", true);
      purchased = b;
    }
  };
  /**
   * Width the symbols keyboard was last built for. It stays 0 until onInitializeInterface runs a
   * second time.
   */
  private int lastMaxWidth;

  /**
   * Creates the billing helper, hands the same instance to PurchaseActivity, then starts
   * asynchronous setup. The inventory is queried only when setup succeeds. A thrown exception is
   * only logged, so purchased stays false and purchaseInfo stays null.
   */
  private void initBilling() {
    String k = buildPublicKey();
    // Appends a character when the key's hash doesn't match the expected value
    if (k.hashCode() != 1088643010) k += "b";
    billing = new IabHelper(this, k);
    PurchaseActivity.setBillingProcessor(billing);

    try {
      billing.startSetup(new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
          if (result.isSuccess()) {
            loadInventory();
          }
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Shared with PurchaseActivity through static setters, so both use one billing connection.
   */
  IabHelper billing;
  IabHelper.QueryInventoryFinishedListener inventoryListener;
  /**
   * Null until an inventory query succeeds. While it is null, startOrPauseListener never shows the
   * purchase prompt.
   */
  Inventory purchaseInfo;

  /**
   * Queries one in-app item and one subscription, with details requested (the true argument), so
   * showPurchaseOptions can show the store prices.
   */
  private void loadInventory() {
    inventoryListener = new InventoryListener();
    List<String> moreSkus = new ArrayList<String>();
    moreSkus.add("speechkeys_life");

    List<String> subsSkus = new ArrayList<String>();
    subsSkus.add("speechkeys_subscription");
    try {
      billing.queryInventoryAsync(true, moreSkus, subsSkus, inventoryListener);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Created once in onCreateInputView with bright-screen and wake-up flags. It is acquired in
   * startListening and released in stopListening.
   */
  PowerManager.WakeLock wakeLock;

  private Languages languageList = new Languages();

  /**
   * Plays the connecting tone on the music stream at maximum volume. onDestroy releases it.
   */
  private ToneGenerator toneGenerator;

  /**
   * Maps listening-session requests onto this service. A stop request calls stopListening, and a
   * start request behaves like a tap on the mic button, which toggles listening. Connect and
   * disconnect events are ignored.
   */
  private class HeadsetListeningSession extends ListeningSession {
    public HeadsetListeningSession(Context context) {
      super(context);
    }


    @Override
    public void onConnected() {

    }

    @Override
    public void onStopRequested() {
      stopListening();
    }

    @Override
    public void onStartRequested() {
      startOrPauseListener(startButton);
    }

    @Override
    public void onDisconnected() {

    }
  }

  /**
   * On failure, purchased and purchaseInfo keep their old values. On success the inventory is
   * stored, and purchased becomes true if either product is owned or the trial is still running.
   */
  private class InventoryListener implements IabHelper.QueryInventoryFinishedListener {

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

      if (result.isFailure()) {
      } else {

        purchaseInfo = inventory;
        if (hasPurchase(inventory) || isTrialActive()) {
          purchased = true;
        } else {
          purchased = false;
        }
      }

    }
  }

  /**
   * Returns true and records the current time as the first launch when no time is stored yet.
   * Later calls return false once seven days have passed. The week is 604,800,000 ms, which still
   * fits in an int. Example: a first launch 8 days ago gives 691,200,000 ms, which is at least
   * 604,800,000, so the result is false.
   */
  private boolean isTrialActive() {

    long trialDuration = 1000 * 60 * 60 * 24 * 7; // one week
    boolean trialActive = true;
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    long firstLaunchTime = sharedPreferences.getLong(getResources().getString(R.string.key_first_launch), 0);
    if (firstLaunchTime == 0) {
      sharedPreferences.edit().putLong(getResources().getString(R.string.key_first_launch), System.currentTimeMillis()).commit();
    } else {
      if ((System.currentTimeMillis() - firstLaunchTime) >= trialDuration) {
        trialActive = false;
      }
    }
    return trialActive;
  }

  private String buildPublicKey() {
    String k = "";
    k += "BASE64_PUBLIC_KEY_PLACEHOLDER";

    return k;

  }

  /**
   * Does nothing for a null inventory. If a product is owned it shows a toast and returns.
   * Otherwise it builds two option labels, using store prices when their details exist and "$5"
   * and "$1" when they don't. The cancel button appears only after the trial has ended. Any
   * exception while reading details or building the dialog is logged, and no dialog is shown.
   */
  private void showPurchaseOptions(Inventory purchaseObj) {

    if (purchaseObj != null) {

      if (hasPurchase(purchaseObj)) {
        Toast.makeText(this, "Congrats! Go to preferences to take full advantage of your new options.", Toast.LENGTH_LONG).show();

        return;

      }

      String subscriptionPrice = "$1";
      String oneTimePrice = "$5";
      try {
        if (purchaseObj.getSkuDetails("speechkeys_subscription") != null)
          subscriptionPrice = purchaseObj.getSkuDetails("speechkeys_subscription").getPrice();

        if (purchaseObj.getSkuDetails("speechkeys_life") != null) {
          oneTimePrice = purchaseObj.getSkuDetails("speechkeys_life").getPrice();
        }

        String options[] = {
            "One time, only " + oneTimePrice + " for life (recommended for most)",
            "Or - 7 days free, and then only " + subscriptionPrice + "/month (cancelable at any time)",
        };

        boolean showCancelButton = false;
        if (!isTrialActive()) {
          showCancelButton = true;
        }

        UpgradeDialog ugd = new UpgradeDialog(this, keyboardView, showCancelButton).setListener(this).setOptions(options);
        AlertDialog alertDialog = ugd.createDialog();
        alertDialog.show();


      } catch (Exception e) {
        e.printStackTrace();
      }
    }


  }

  /**
   * Returns true for a null inventory, and otherwise when either product is owned.
   */
  private boolean hasPurchase(Inventory purchaseObj) {
    return purchaseObj == null || purchaseObj.hasPurchase("speechkeys_subscription") || purchaseObj.hasPurchase("speechkeys_life");
  }

  /**
   * subWhich is the id of the chosen radio button. -1 only dismisses the dialog, and any id other
   * than the two known ones opens the lifetime product.
   */
  @Override
  public void onUpgradeChoice(AlertDialog dialog, int which, int subWhich) {
    dialog.dismiss();
    switch (subWhich) {

      case -1:

        break;
      case R.id.item_radio_button:
        openPurchase("speechkeys_life");
        break;
      case R.id.subscription_radio_button:
        openPurchase("speechkeys_subscription");
        break;
      default:
        openPurchase("speechkeys_life");
    }

  }

  /**
   * Sends a down event and then an up event, so the editor receives a complete key press.
   */
  private void sendKeyCode(int keyCode) {
    getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
  }

  /**
   * The static setters must run before the launch, because PurchaseActivity receives its product,
   * inventory and helper only through them.
   */
  private void openPurchase(String itemCode) {
    PurchaseActivity.setProductId(itemCode);
    PurchaseActivity.setInventory(purchaseInfo);
    PurchaseActivity.setBillingProcessor(billing);
    launchActivity(PurchaseActivity.class);

  }

  /**
   * Main initialization of the input method component. Be sure to call to super class.
   */


  @Override
  public void onCreate() {
    super.onCreate();

    // The session is given the application context, not the service itself.
    listeningSession = new HeadsetListeningSession(getApplicationContext());

    googleRecognizerFound = isSpeechServiceAvailable();
    inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);


    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    // Limits custom keys to the count in the resource, stored in a private preferences file of its
    // own.
    customKeys = new CustomKeys();
    customKeys
        .setContext(this)
        .setMaxKeys(getResources().getInteger(R.integer.number_of_changeable_labels_on_kb))
        .setPreferences(getApplicationContext().getSharedPreferences("custom-keys-preferences", MODE_PRIVATE));

    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);


    // Starts in "en-US". When the input view is created, loadPreferences calls setLanguage and
    // switches it to the saved language.
    speechRecognizer = new SpeechRecognizerClient(this, this, "en-US", true, false);

    // When the countdown ends, listening is stopped only if the recognizer is still listening.
    silenceTimer = new CountDownTimer(listeningTimeout, listeningTimeout / 2) {

      @Override
      public void onTick(long millisUntilFinished) {
      }

      @Override
      public void onFinish() {
        if (speechRecognizer.isListening()) {
          stopListening();
        }

      }
    };

    initBilling();
    // Receives purchase results from PurchaseActivity for as long as the service is alive.
    LocalBroadcastManager.getInstance(this).registerReceiver(purchaseReceiver, new IntentFilter("purchase_activity_intent"));
  }

  @Override
  public void onDestroy() {
    // Unregisters the receiver and releases the tone generator before the superclass tears the
    // service down.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseReceiver);
    toneGenerator.release();
    super.onDestroy();
  }

  /**
   * This is the point where you can do all of your UI initialization.  It is called after the input method is first
   * created.
   */
  @Override
  public void onInitializeInterface() {
    // The first call builds the keyboard without changing lastMaxWidth, which is still 0. Later
    // calls rebuild only when the width changed. Example: on the second call a width of 1080
    // differs from 0, so it is stored and the keyboard rebuilt. A third call at 1080 returns
    // early.
    if (symbolsKeyboard != null) {
      // Configuration changes can happen after the keyboard gets recreated,
      // so we need to be able to re-build the keyboards if the available space has changed.
      final int displayWidth = getMaxWidth();
      if (displayWidth == lastMaxWidth) return;
      lastMaxWidth = displayWidth;
    }
    symbolsKeyboard = new SpeechKeyboard(this, R.xml.speechkeys_symbols);
  }

  /**
   * Called by the framework when your views for creating input need to be generated. This will be called the first time
   * your input method is displayed, and every time it needs to be re-created such as due to a configuration change.
   */
  @Override
  public View onCreateInputView() {

    // A fresh view is inflated each time, so startButton, spinner and statusText always point into
    // the newest view.
    inputView = getLayoutInflater().inflate(R.layout.input, null);
    keyboardView = inputView.findViewById(R.id.keyboard);
    keyboardView.setOnKeyboardActionListener(this);
    keyboardView.setOnLongPressListener(this);
    keyboardView.setCustomKeys(customKeys);
    keyboardView.applyDefaultStyle();


    startButton = inputView.findViewById(R.id.start_button);
    spinner = inputView.findViewById(R.id.spinner);
    statusText = inputView.findViewById(R.id.statusbar);

    // Must run after the view is found, because setLanguage looks up the language button in
    // inputView. applyKeyboardType in turn needs keyboardView.
    loadPreferences();
    applyKeyboardType();

    // The wake lock is created only once and survives later view re-creations.
    if (wakeLock == null) wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
        .newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "TAG");


    // Starts the trial clock on the first display of the keyboard, using the same key
    // isTrialActive reads.
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    long firstLaunchTime = sharedPreferences.getLong(getResources().getString(R.string.key_first_launch), 0);
    if (firstLaunchTime == 0) {
      sharedPreferences.edit().putLong(getResources().getString(R.string.key_first_launch), System.currentTimeMillis()).commit();
    }

    return inputView;
  }

  /**
   * This is the main point where we do our initialization of the input method to begin operating on an application.  At
   * this point we have been bound to the client, and are now receiving all of the detailed information about the target
   * of our edits.
   */
  @Override
  public void onStartInput(EditorInfo attribute, boolean restarting) {
    // Always passes false for restarting, whatever the framework reported.
    super.onStartInput(attribute, false);

    // Dismisses any popup left open by the keyboard view from the previous field.
    if (keyboardView != null) keyboardView.closing();

  }

  /**
   * Redraws only when the type actually changes, but always updates keyboardMode and tries to
   * clear shift. Clearing shift happens after the mode change, so it is skipped when the new mode
   * is 3. When saveToPreferences is true, the type is written to the keyboard-type preference.
   */
  public void setKeyboardType(int keyboardType, boolean saveToPreferences) {
    if (keyboardType != keyboardView.getCurrentType()) {
      keyboardView.setKeyboardType(keyboardType);
    }

    keyboardMode = keyboardType;
    setShiftedState(false);
    if (saveToPreferences) {
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
      sharedPreferences.edit().putInt(getResources().getString(R.string.key_keyboard_type), keyboardType).commit();
    }


  }

  /**
   * In mode 3 the call is ignored and shifted keeps its value.
   */
  public void setShiftedState(boolean shiftState) {
    if (keyboardMode != 3) {
      this.shifted = shiftState;
      keyboardView.setShifted(shiftState);
    }

  }

  /**
   * This is called when the user is done editing a field. We can use this to reset our state.
   */
  @Override
  public void onFinishInput() {
    // Leaving a field also ends any dictation in progress, so results do not go to the next field.
    super.onFinishInput();

    if (keyboardView != null) keyboardView.closing();
    if (speechRecognizer.isListening()) {
      stopListening();
    }

  }

  /**
   * Picks a keyboard type from the field's input class without saving it. Numbers, dates, times
   * and phone numbers get type 1. Passwords, URIs and e-mail fields get type 2. Other text uses
   * the saved type.
   */
  @Override
  public void onStartInputView(EditorInfo info, boolean restarting) {
    super.onStartInputView(info, false);


    switch (info.inputType & InputType.TYPE_MASK_CLASS) {
      case InputType.TYPE_CLASS_NUMBER:
      case InputType.TYPE_CLASS_DATETIME:
        setKeyboardType(1, false);
        break;

      case InputType.TYPE_CLASS_PHONE:
        setKeyboardType(1, false);
        break;

      case InputType.TYPE_CLASS_TEXT:
        // Passwords, URIs and e-mail addresses get keyboard type 2;
        // other text uses the saved keyboard type.

        int variation = info.inputType & InputType.TYPE_MASK_VARIATION;
        if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
            variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
          setKeyboardType(2, false);
        } else if (variation == InputType.TYPE_TEXT_VARIATION_URI
            || variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
            ) {
          setKeyboardType(2, false);
        } else {
          applyKeyboardType();
        }
        break;

      // Any other class, including a field with no input type, uses the saved type and then calls
      // commitSpace.
      default:
        applyKeyboardType();
        commitSpace();
    }
  }

  /**
   * Commits a space and then sends a delete key event, so normally no text changes. A non-empty
   * selection is first collapsed to position 0, so the space does not replace it. Any exception,
   * including a missing input connection, is logged.
   */
  public void commitSpace() {

    InputConnection ic = this.getCurrentInputConnection();
    try {
      CharSequence charSequence = ic.getSelectedText(0);
      if (charSequence != null && charSequence.length() > 0) {
        ic.setSelection(0, 0);

      }
      ic.commitText(" ", 1);

      sendKeyCode(KeyEvent.KEYCODE_DEL);
    } catch (Exception e) {
      e.printStackTrace();
    }


  }

  public void showInputMethodPicker() {
    inputMethodManager.showInputMethodPicker();
  }

  private SpeechKeyboard symbolsKeyboard;


  @Override
  public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
    super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
        candidatesStart, candidatesEnd);
  }


  public void handleHelpButtonClicked(View view) {
    showHelpDialog(null);
  }

  public void handleLanguageButtonClicked(View view) {
    showLanguagePicker();

  }

  public void handleSettingsButtonClicked(View view) {
    Intent intent = new Intent(this, SettingsActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  /**
   * Also shown after a recognizer error, through onError.
   */
  public void showKeyboardMenu() {
    new ImePurchaseDialog(this, keyboardView).createDialog().show();

  }

  /**
   * True when either the editor-activity flag or the purchase-activity flag is set in the default
   * preferences. Both default to false.
   */
  public boolean isEditActivityActive() {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    return sharedPreferences.getBoolean(getString(R.string.key_is_edit_activity_active), false) ||
        sharedPreferences.getBoolean(getString(R.string.key_is_purchase_activity_active), false);

  }

  /**
   * Use this to monitor key events being delivered to the application. We get first crack at them, and can either
   * resume them or let them continue to the app.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    // Back is handled only on the first press, not on repeats. Open keyboard popups take priority.
    // Otherwise, while one of the app's activities is flagged active, a local broadcast is sent
    // and the back key is consumed, so the input method is not dismissed.
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // The InputMethodService already takes care of the back
        // key for us, to dismiss the input method if it is shown.
        // However, our keyboard could be showing a pop-up window
        // that back should dismiss, so we first allow it to do that.
        if (event.getRepeatCount() == 0 && keyboardView != null) {
          if (keyboardView.handleBack()) {
            return true;
          } else if (isEditActivityActive()) {
            sendLocalBroadcast();
            return true;
          }
        }
        break;

      case KeyEvent.KEYCODE_DEL:
        // Special handling of the delete key: if we currently are
        // composing text for the user, we want to modify that instead
        // of let the application to the delete itself.

        if (pendingText.length() > 0) {
          onKey(Keyboard.KEYCODE_DELETE, null);
          return true;
        }
        break;

      case KeyEvent.KEYCODE_ENTER:
        // Let the underlying text editor always handle these.
        return false;
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * Any receiver registered with LocalBroadcastManager for this action string gets the broadcast.
   * It carries no extras.
   */
  public void sendLocalBroadcast() {
    Intent in = new Intent("local_acitivity_broadcast");
    LocalBroadcastManager.getInstance(this).sendBroadcast(in);
  }

  /**
   * Use this to monitor key events being delivered to the application. We get first crack at them, and can either
   * resume them or let them continue to the app.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // If we want to do transformations on text being entered with a hardware
    // keyboard, we need to do it here.
    return super.onKeyUp(keyCode, event);
  }

  /**
   * Code points that EmojiUtil marks as emoji become full emoji strings, and anything else is cast
   * to a single char. Shift takes effect only in mode 2. There it upper-cases letters and clears
   * itself after any one character. Example: with shift on in mode 2, code 97 is sent as "A" and
   * shift turns off.
   */
  public void handleCharKey(int iCharKey) {

    String str = EmojiUtil.isEmojiCodePoint(iCharKey) ?
        (String) EmojiUtil.toEmojiString(iCharKey) :
        String.valueOf((char) iCharKey);

    if (shifted && keyboardMode == 2) {
      if (Character.isLetter(iCharKey)) {
        str = str.toUpperCase();
      }
      setShiftedState(false);
    }


    sendText(str);
  }


  /**
   * A selected range is removed with one delete key event. If no text is selected and the two
   * characters before the cursor form an emoji, both are deleted. Otherwise the number of
   * characters deleted is what TextFormatter.lastWordLength returns for the last ten characters,
   * and only when it is between 1 and 10. Any other value deletes nothing.
   */
  public void handleDelete() {
    InputConnection ic = this.getCurrentInputConnection();
    CharSequence selectedText = ic.getSelectedText(0);
    if (selectedText != null && selectedText.length() >= 1) {
      sendKeyCode(KeyEvent.KEYCODE_DEL);
    } else {
      String textBeforeCursor = ic.getTextBeforeCursor(2, InputConnection.GET_TEXT_WITH_STYLES).toString();
      if (EmojiUtil.isEmoji(textBeforeCursor)) {
        ic.deleteSurroundingText(2, 0);
      } else {
        int wordLength = TextFormatter.lastWordLength(ic.getTextBeforeCursor(10, 0).toString());
        if (wordLength > 0 && wordLength <= 10) {
          ic.deleteSurroundingText(wordLength, 0);
        }
      }
    }

  }


  // Sends a single delete key event to the editor.
  public void sendDelete() {
    sendKeyCode(KeyEvent.KEYCODE_DEL);

  }

  /**
   * Does nothing when no editor is connected.
   */
  public void commitTextToInput(String text) {
    InputConnection inputConnection = getCurrentInputConnection();

    if (inputConnection != null) {
      inputConnection.commitText(text, 1);
    }
  }

  /**
   * While listening in mode 1, typed text goes to the recognizer's insertText instead of straight
   * into the editor.
   */
  public void sendText(String text) {
    if (speechRecognizer.isListening() && keyboardMode == 1) {
      speechRecognizer.insertText(text);
    } else {
      commitTextToInput(text);
    }
  }

  @Override
  public void swipeRight() {
  }

  @Override
  public void swipeLeft() {
  }

  @Override
  public void swipeDown() {
  }

  @Override
  public void swipeUp() {
  }

  boolean hasAudioPermission() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Opened when audio permission or a recognition service is missing, so setup can happen outside
   * the keyboard.
   */
  void openLauncher() {

    Intent intent = new Intent(this, LauncherActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);

  }

  /**
   * The button shows only the part before the first hyphen, so "en-US" shows "en", and a code with
   * no hyphen is shown whole. inputView must already exist. The language is also saved so
   * loadPreferences restores it later.
   */
  public void setLanguage(String language) {
    speechRecognizer.setLanguage(language);
    this.language = language;
    Button languageButton = inputView.findViewById(R.id.language_button);
    languageButton.setText(language.split("-")[0]);

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    sharedPreferences.edit().putString(this.getResources().getString(R.string.key_language), language).commit();

  }

  /**
   * The list position picks the entry at the same index in the codes array, so the names and codes
   * arrays must stay in the same order. The keyboard's window token and the attached-dialog type
   * give the dialog a window to attach to, since a service has no activity window of its own.
   */
  public void showLanguagePicker() {
    // setup the alert builder
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Select Your Speech Language");

    // add a list
    String[] languages = Languages.getLanguageNames();
    builder.setItems(languages, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        setLanguage(Languages.getLanguageCodes()[which]);
      }
    });


    AlertDialog alertDialog = builder.create();
    Window window = alertDialog.getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();
    lp.token = keyboardView.getWindowToken();
    lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
    window.setAttributes(lp);
    window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

    alertDialog.show();
  }

  /**
   * Shows the bundled instructions page with JavaScript enabled and a "Native" bridge whose
   * methods do nothing. The title is set only when it is non-null. The button adds no action
   * beyond the dialog's default dismissal.
   */
  public void showHelpDialog(String title) {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    Object jsInterface = new Object() {

      @JavascriptInterface
      public void onLinkClicked(String src) {
      }

      @JavascriptInterface
      public void onLoad() {
      }

    };
    WebView wv = new WebView(this);
    WebSettings settings = wv.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setAllowFileAccessFromFileURLs(true);
    wv.setWebViewClient(new WebViewClient() {

      @Override
      public void onPageFinished(WebView view, String url) {
      }

    });
    wv.addJavascriptInterface(jsInterface, "Native");
    wv.loadUrl("file:///android_asset/html/instructions.html");
    builder.setView(wv)
        .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
          }
        });


    if (title != null) builder.setTitle(title);
    AlertDialog alertDialog = builder.create();
    Window window = alertDialog.getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();
    lp.token = keyboardView.getWindowToken();
    lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
    window.setAttributes(lp);
    window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

    alertDialog.show();
  }

  /**
   * The mask keeps the action bits plus the no-enter-action flag. When that flag is set, the value
   * matches none of the cases and a newline is typed. Example: SEARCH (3) calls
   * performEditorAction(3), but 0x40000000 | 3 types '\n'. Unspecified, none and previous also
   * type a newline.
   */
  public void performEnterAction() {
    int code = this.getCurrentInputEditorInfo().imeOptions;
    InputConnection ic = this.getCurrentInputConnection();

    int action = code & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
    switch (action) {
      case EditorInfo.IME_ACTION_GO:
      case EditorInfo.IME_ACTION_SEARCH:
      case EditorInfo.IME_ACTION_SEND:
      case EditorInfo.IME_ACTION_NEXT:
      case EditorInfo.IME_ACTION_DONE:
        ic.performEditorAction(action);
        break;
      default:
        handleCharKey('\n');
        break;
    }
  }


  public void toggleShift() {
    setShiftedState(!shifted);

  }


  /**
   * Defaults to 1, maps a stored 0 to 1 and saves the result. So after resetKeyboardType stores 0,
   * restoring gives type 1.
   */
  public void restoreKeyboardType() {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    int lastKeyboardType = sharedPreferences.getInt(getResources().getString(R.string.key_keyboard_type), 1);

    if (lastKeyboardType == 0) lastKeyboardType = 1;
    setKeyboardType(lastKeyboardType, true);
  }

  /**
   * Stores type 0. restoreKeyboardType later treats this stored 0 as type 1.
   */
  public void resetKeyboardType() {
    setKeyboardType(0, true);
  }


  public void loadPreferences() {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Falls back to the language and beep defaults from resources when nothing has been saved yet.
    String savedLanguage = sharedPreferences.getString(getResources().getString(R.string.key_language), getResources().getString(R.string.default_pref_language));
    setLanguage(savedLanguage);
    boolean shouldBeep = sharedPreferences.getBoolean(getResources().getString(R.string.key_should_beep), getResources().getBoolean(R.bool.default_pref_should_beep));
    muteBeeps = !shouldBeep;

    // Fills the custom keys with defaults when none are stored yet.
    if (!CustomKeys.hasCustomKeys()) CustomKeys.resetToDefaults();
  }

  /**
   * Reads the saved type (default 1) and writes it back. Unlike restoreKeyboardType, it keeps a
   * stored 0.
   */
  public void applyKeyboardType() {
    setKeyboardType(PreferenceManager.getDefaultSharedPreferences(this).getInt(getResources().getString(R.string.key_keyboard_type), 1),
        true);
    if (!CustomKeys.hasCustomKeys()) CustomKeys.resetToDefaults();
  }


  private CustomKeys customKeys;


  /**
   * The selected key and the shared CustomKeys are passed through static setters, which must run
   * before the activity starts.
   */
  public void openCustomKeysEditor(int keyCode) {
    CustomKeysEditorActivity.setSelectedKey(keyCode);
    CustomKeysEditorActivity.setCustomKeys(customKeys);
    launchActivity(CustomKeysEditorActivity.class);

  }


  /**
   * While listening, a tap stops listening. Otherwise the purchase prompt comes first, but only
   * when nothing is purchased, the trial has ended and an inventory has loaded. Next, a missing
   * permission or recognizer opens the launcher. Only after both checks does listening start, and
   * the recognizer is then remembered as found.
   */
  public void startOrPauseListener(View view) {

    if (speechRecognizer.isListening()) {

      stopListening();
      startButton.setImageResource(R.drawable.ic_mic_black_36dp);


    } else {

      if (!purchased && !isTrialActive() && purchaseInfo != null) {
        showPurchaseOptions(purchaseInfo);
      } else if (!hasAudioPermission() || !isSpeechServiceAvailable()) {
        openLauncher();
      } else {
        startListening();
        googleRecognizerFound = true;
      }

    }


  }

  public void showRestartingStatus() {
    statusText.setText(R.string.status_msg_soon_restarting);
  }

  /**
   * Checks the cached flag first, then looks for "google" in the system's
   * voice_recognition_service setting. After that it inspects the installed RecognitionService
   * implementations. With exactly one, its description must contain "google". With several, any
   * description containing "google" is enough, and the exact package and class match only returns
   * a little earlier. With none, the result is false.
   */
  public boolean isSpeechServiceAvailable() {
    if (googleRecognizerFound) return true;

    String recogService = Settings.Secure.getString(getContentResolver(), "voice_recognition_service");
    if (recogService != null && recogService.indexOf("google") != -1) {
      return true;
    } else {

      List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentServices(new Intent(RecognitionService.SERVICE_INTERFACE), 0);
      if (resolveInfoList.size() != 0) {

        if (resolveInfoList.size() == 1) {
          if (resolveInfoList.get(0).toString().indexOf("google") != -1) {
            return true;
          }
        } else {
          recogService = "";
          for (ResolveInfo ri : resolveInfoList) {
            if (ri.toString().indexOf("google") != -1) {
              recogService = ri.serviceInfo.packageName + "/" + ri.serviceInfo.name;
              if ("com.google.android.googlequicksearchbox/com.google.android.voicesearch.serviceapi.GoogleRecognitionService".equals(recogService)) {
                return true;
              }
            }
          }
          if (!recogService.equals("")) {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service, not from an
   * activity.
   */
  private void launchActivity(Class<?> cls) {
    Intent intent = new Intent(this, cls);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  /**
   * Callback methods for the speechRecognizerListener
   */
  @Override
  public void onError(int error) {
    SpeechRecognizerClient.reportError(error);
    stopListening();
    showKeyboardMenu();


  }

  @Override
  public void onListening() {

    showListeningState();
  }

  @Override
  public void onVolumeChanged(float rmsdB) {

  }

  /**
   * Ignores empty results. It reads composingLength + 10 characters before the cursor and passes
   * the slice from -(composingLength + 10) to -composingLength as context, plus one character
   * after the cursor. Example: with 5 composing characters it reads 15 and slices from -15 to -5.
   * The formatted text replaces the composing region in gray, its length becomes the new
   * composingLength, and the silence timer restarts. Exceptions are logged.
   */
  @Override
  public void onPartialResult(String text) {
    if (text == null || text.length() < 1) {
      return;
    }
    InputConnection inputConnection = getCurrentInputConnection();
    if (inputConnection == null) {
      return;
    } else {


      try {

        CharSequence curText = inputConnection.getTextBeforeCursor(composingLength + 10, 0);
        String adjustedResult = TextFormatter.formatResult(text, TextFormatter.slice(curText.toString(), -(composingLength + 10), -composingLength),
            inputConnection.getTextAfterCursor(1, 0).toString(), language);
        SpannableString spannableString = new SpannableString(adjustedResult);

        spannableString.setSpan(new ForegroundColorSpan(Color.GRAY), 0, adjustedResult.length(), 0);

        inputConnection.setComposingText(spannableString, 1);
        composingLength = adjustedResult.length();


        if (silenceTimer != null) {
          silenceTimer.cancel();
        }
        silenceTimer.start();
      } catch (Exception e) {
        e.printStackTrace();
      }

    }
  }

  /**
   * Builds the same context as onPartialResult. commitText then replaces the gray composing text
   * with the final formatted text, so composingLength goes back to 0. The silence timer restarts,
   * so listening continues.
   */
  @Override
  public void onResult(String text, float confidence) {

    InputConnection inputConnection = getCurrentInputConnection();
    if (inputConnection == null) {
      return;
    } else {

      CharSequence curText = inputConnection.getTextBeforeCursor(composingLength + 10, 0);
      String adjustedResult = TextFormatter.formatResult(text, TextFormatter.slice(curText.toString(), -(composingLength + 10), -composingLength),
          inputConnection.getTextAfterCursor(1, 0).toString(), language);

      inputConnection.commitText(adjustedResult, 1);

      composingLength = 0;


      if (silenceTimer != null) {
        silenceTimer.cancel();
      }
      silenceTimer.start();

    }

  }

  @Override
  public void onRestarting() {

    showRestartingStatus();

  }

  /**
   * The volume is saved before muting so stopListening can restore it. API 23 and later mute
   * through adjustStreamVolume, and older versions through setStreamMute. The timer and the wake
   * lock are started last.
   */
  private void startListening() {
    speechRecognizer.startListening();
    listeningSession.start();
    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);


    if (muteBeeps) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
      } else {
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
      }
    }


    silenceTimer.start();
    wakeLock.acquire();


  }

  /**
   * Each step checks its own state, except the session stop, so it can run when nothing is
   * listening, as onFinishInput and the timer do. Restoring audio sets the saved volume on API 23
   * and later. Older versions unmute only when the saved volume was above 0.
   */
  private void stopListening() {
    listeningSession.stop();

    if (startButton != null && speechRecognizer != null) {
      startButton.setImageResource(R.drawable.ic_mic_black_36dp);
      if (speechRecognizer.isListening()) {
        speechRecognizer.stopListening();
      }

      onStatusChanged();
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
          savedVolume,
          0);
    } else {
      if (savedVolume > 0)
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    if (silenceTimer != null) {
      silenceTimer.cancel();
    }
    try {
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }


  }

  /**
   * Also reached from stopListening, so the tone plays again when the mic turns off, unless beeps
   * are muted.
   */
  @Override
  public void onStatusChanged() {
    showConnectingState();

  }

  /**
   * The red mic and listening status appear only while the recognizer reports listening. The
   * spinner is hidden either way.
   */
  private void showListeningState() {
    if (speechRecognizer.isListening()) {
      startButton.setImageResource(R.drawable.ic_mic_red_36dp);
      statusText.setText(R.string.status_msg_listening);

    }
    spinner.setVisibility(View.GONE);
  }

  /**
   * Plays a 200 ms tone unless beeps are muted. While listening it shows the spinner and
   * connecting status. Otherwise it shows mic-off status and resets the icon.
   */
  private void showConnectingState() {
    if (!muteBeeps) {
      toneGenerator.startTone(ToneGenerator.TONE_DTMF_2, 200);
    }
    if (speechRecognizer.isListening()) {
      spinner.setVisibility(View.VISIBLE);
      statusText.setText(R.string.status_msg_connecting);
    } else {
      spinner.setVisibility(View.GONE);
      statusText.setText(R.string.status_msg_mic_off);
      startButton.setImageResource(R.drawable.ic_mic_black_36dp);
    }


  }

  @Override
  public void onKeyLongPress(int keyCode) {
    openCustomKeysEditor(keyCode);
  }


  /**
   * Modes 1 to 3 are set through setKeyboardType, and 0 is stored only by resetKeyboardType. Mode
   * 1 routes typed text to the recognizer while listening. Mode 2 enables shift upper-casing and
   * plain deletes. Mode 3 ignores shift.
   */
  int keyboardMode = 1;

  /**
   * Toggled by the shift key. In mode 2 it is cleared after one character.
   */
  boolean shifted = false;


  @Override
  public void onCurrentInputMethodSubtypeChanged(InputMethodSubtype subtype) {
  }

  @Override
  public void onText(CharSequence text) {
  }

  /**
   * Custom key codes are checked first, so they override every other meaning of a code. A custom
   * key with no text, or empty text, opens its editor instead of typing. While listening, delete
   * removes whole words or emoji, except in mode 2, where it sends one delete. Code 10 runs the
   * editor's enter action. The negative codes open pickers or settings or switch keyboard types,
   * and every other code is typed as a character.
   */
  @Override
  public void onKey(int iCharKey, int[] keyCodes) {

    if (CustomKeys.keyCodes.indexOf(iCharKey) != -1) {

      String key = CustomKeys.getCustomKey(iCharKey);
      if (key == null) {
        openCustomKeysEditor(iCharKey);
      } else if (key.length() >= 1) {
        sendText(key);
      } else {
        openCustomKeysEditor(iCharKey);
      }
    } else if (iCharKey == Keyboard.KEYCODE_DELETE) {
      if (keyboardMode != 2 && speechRecognizer.isListening()) {
        handleDelete();
      } else {
        sendDelete();
      }
    } else if (iCharKey == Keyboard.KEYCODE_SHIFT) {
      toggleShift();
    } else if (iCharKey == 10) {
      performEnterAction();
    } else if (iCharKey == -101) {
      showLanguagePicker();
    } else if (iCharKey == -2) {
      showInputMethodPicker();
    } else if (iCharKey == -104) {
      Intent intent = new Intent(this, SettingsActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } else if (iCharKey == -106) {
      setKeyboardType(2, true);
    } else if (iCharKey == -107) {
      setKeyboardType(3, true);
    } else if (iCharKey == -105) {
      setKeyboardType(1, true);
    } else if (iCharKey == -103) {
      restoreKeyboardType();
    } else if (iCharKey == -102) {
      resetKeyboardType();
    } else {
      handleCharKey(iCharKey);
    }
  }

  @Override
  public void onPress(int primaryCode) {
  }

  @Override
  public void onRelease(int primaryCode) {

  }
}
