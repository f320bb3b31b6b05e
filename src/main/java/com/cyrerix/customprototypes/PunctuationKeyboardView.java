/*
 * A KeyboardView that swaps among four layouts, each inflated fresh as a SpeechKeyboard, and
 * records the active one in keyboardType as 0 (minified), 1 (symbols), 2 (qwerty) or 3 (emoji).
 * Shifting loads the shifted XML for symbols and qwerty, and unshifting rebuilds those layouts
 * through the show methods, which also reset the shifted flag. Showing symbols asks CustomKeys to
 * reapply the stored labels. A long press on a custom key goes to the OnLongPressListener, and a
 * long press on code -3 is reported to the action listener as key -104.
 */
package com.cyrerix.customprototypes;

import android.content.Context;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodSubtype;

import java.util.List;

// super-simple implementation of a custom soft keyboard
public class PunctuationKeyboardView extends KeyboardView {
    OnLongPressListener longPressListener;

    CustomKeys customKeys;

    String language = "en-US";

    /**
     * Tracks this view's own layout state; setShifted compares against it before swapping layouts.
     */
    boolean shifted = false;

    /**
     * Stays -1 until a show method runs, and in that case setShifted changes no layout.
     */
    int keyboardType = -1;

    Context context;

    public PunctuationKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public PunctuationKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public PunctuationKeyboardView applyDefaultStyle(){
        setBackgroundColor(Color.WHITE);
        setPreviewEnabled(false);
        return this;
    }

    /**
     * Unknown values fall back to symbols; closing() then dismisses any popup left over from the
     * old layout.
     */
    public PunctuationKeyboardView setKeyboardType(int type){
        switch(type) {
            case 0:
                showMinifiedKeyboard();
                break;
            case 1:
                showSymbolsKeyboard();
                break;
            case 2:
                showQwertyKeyboard();
                break;
            case 3:
                showEmojiKeyboard();
                break;
            default:
                showSymbolsKeyboard();
                break;
        }

        closing();
        return this;
    }

    public PunctuationKeyboardView setCustomKeys(CustomKeys customKeys){
        this.customKeys = customKeys;
        // Links both ways so that CustomKeys can relabel keys on this view.
        this.customKeys.setKeyboardView(this);
        return this;
    }

    public PunctuationKeyboardView showMinifiedKeyboard(){
        setKeyboard(new SpeechKeyboard(context, R.xml.speechkeys_minified));
        shifted = false;
        keyboardType = 0;
        return this;
    }

    public PunctuationKeyboardView showSymbolsKeyboard(){
        setKeyboard(new SpeechKeyboard(context, R.xml.speechkeys_symbols));
        // A fresh SpeechKeyboard carries the XML labels, so the custom labels have to be reapplied
        // after every swap.
        if(customKeys!=null){
            customKeys.refreshLabels();
        }
        shifted = false;
        keyboardType = 1;
        return this;
    }

    public PunctuationKeyboardView showEmojiKeyboard(){
        setKeyboard(new SpeechKeyboard(context, R.xml.speechkeys_emojiis));
        List<Keyboard.Key> emojiKeys = getKeyboard().getKeys();
        for(Keyboard.Key emojiKey : emojiKeys){
            // Codes at or above 0x1F000 but outside EmojiUtil's range get an empty label; for
            // example, 0x1F600 gets its emoji character.
            if(emojiKey.codes[0] >= 0x1F000) {
                emojiKey.label = EmojiUtil.toEmojiString(emojiKey.codes[0]);
            }
        }
        // Labels were changed after setKeyboard, so every key is redrawn.
        invalidateAllKeys();
        shifted = false;
        keyboardType = 3;
        return this;
    }

    public PunctuationKeyboardView showQwertyKeyboard(){
        setKeyboard(new SpeechKeyboard(context, R.xml.speechkeys_qwerty));
        shifted = false;
        keyboardType = 2;
        return this;
    }

    public int getCurrentType(){
        return keyboardType;
    }

    @Override
    protected boolean onLongPress(Keyboard.Key popupKey){
        boolean result = true;
        int keyValue = popupKey.codes[0];
        // The int is autoboxed for indexOf; a listener must be set before any custom key is
        // long-pressed.
        if(CustomKeys.keyCodes.indexOf(keyValue) != -1){
            longPressListener.onKeyLongPress(keyValue);
        } else if(popupKey.codes[0] == -3){
            getOnKeyboardActionListener().onKey(-104, null);
        } else {
            result = super.onLongPress(popupKey);
        }
        return result;
    }

    public void setOnLongPressListener(OnLongPressListener longPressListener){
        this.longPressListener = longPressListener;
    }

    public interface OnLongPressListener {
        void onKeyLongPress(int primaryCode);
    }

    /**
     * Returns true without any work when the requested state already holds. Types 0 and 3 only
     * flip the flag and keep their layout.
     */
    @Override
    public boolean setShifted(boolean shifted){
        boolean result = true;
        if(shifted != this.shifted){
            if(shifted){
                this.shifted = true;
                switch(keyboardType){
                    case 1:
                        setKeyboard(new SpeechKeyboard(context, R.xml.speechkeys_symbols_shifted));
                        break;
                    case 2:
                        setKeyboard(new SpeechKeyboard(context, R.xml.speechkeys_qwerty_shifted));
                        break;
                    default:
                        break;
                }
            } else{
                this.shifted = false;
                switch(keyboardType){
                    case 1:
                        showSymbolsKeyboard();
                        break;
                    case 2:
                        showQwertyKeyboard();
                        break;
                    default:
                        break;
                }
            }
            // Applies the shift state to whichever keyboard was just installed.
            result = super.setShifted(shifted);
        }
        return result;
    }

    /**
     * Every show method installs a SpeechKeyboard, so the cast holds after any of them has run.
     */
    public void setSubtypeOnSpaceKey(final InputMethodSubtype subtype){
        ((SpeechKeyboard)getKeyboard()).setSpaceIcon(
                getResources().getDrawable(subtype.getIconResId()));
        invalidateAllKeys();
    }
}
