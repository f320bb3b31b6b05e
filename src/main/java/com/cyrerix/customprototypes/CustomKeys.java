/*
 * Stores user-defined strings for the ten custom keys (codes 131 to 140) in SharedPreferences and
 * keeps the labels of those keys on the attached keyboard view in step with them. All state is
 * static and is supplied through chained setters called on any instance. setPreferences must run
 * before saveKey or getCustomKey, and setContext must run before getDefaultValue. Each save
 * commits the value and then rebuilds that key's label from the stored string, falling back to
 * F1–F10 when it is blank. Key codes become one-based indexes and zero-based key-list positions by
 * their offset from 131.
 */
package com.cyrerix.customprototypes;

import android.content.Context;
import android.content.SharedPreferences;
import android.inputmethodservice.Keyboard;

import java.util.Arrays;
import java.util.List;

// utility class for the custom keys of the symbols keyboard, which hold
// user-definable strings
public class CustomKeys{

    /**
     * When this is null, or has no keyboard, label updates are skipped silently.
     */
    static PunctuationKeyboardView keyboardView;
    static SharedPreferences preferences;
    static SharedPreferences.Editor editor;
    static Context context;
    /**
     * One-based key index above which updateKeyLabel leaves a key alone; at 99, all ten keys pass.
     */
    static int maxKeys = 99;

    /**
     * Fixes the order in which labels are refreshed or reset; PunctuationKeyboardView also checks
     * membership here to route long presses.
     */
    public static final List<Integer> keyCodes = Arrays.asList(
            131,
            132,
            133,
            134,
            135,
            136,
            137,
            138,
            139,
            140
    );

    /**
     * Indexed by toIndex minus one, so 131 maps to "F1" and 140 maps to "F10".
     */
    private static final List<String> defaultLabels = Arrays.asList(
            "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10"
    );

    /**
     * Each key is committed and relabelled one at a time, so this does ten separate commits.
     */
    public static void resetToDefaults(){
        for(Integer customKey : keyCodes){
            saveKey(customKey, getDefaultValue(customKey));
        }
    }

    /**
     * commit writes synchronously, so updateKeyLabel reads the new value back through preferences.
     */
    public static void saveKey(final int customKey, final String value){
        editor.putString(prefName(customKey), value);
        editor.commit();
        updateKeyLabel(customKey);
    }

    /**
     * Codes 131–139 read string resources, while 140 and any code outside the list give an empty
     * string.
     */
    public static String getDefaultValue(final int customKey){
        String defaultValue = "";
        switch(customKey){
            case 131:
                defaultValue = context.getString(R.string.key1_default);
                break;
            case 132:
                defaultValue = context.getString(R.string.key2_default);
                break;
            case 133:
                defaultValue = context.getString(R.string.key3_default);
                break;
            case 134:
                defaultValue = context.getString(R.string.key4_default);
                break;
            case 135:
                defaultValue = context.getString(R.string.key5_default);
                break;
            case 136:
                defaultValue = context.getString(R.string.key6_default);
                break;
            case 137:
                defaultValue = context.getString(R.string.key7_default);
                break;
            case 138:
                defaultValue = context.getString(R.string.key8_default);
                break;
            case 139:
                defaultValue = context.getString(R.string.key9_default);
                break;
            case 140:
                defaultValue = "";
                break;
        }
        return defaultValue;
    }

    // handles three cases: single word, has spaces, or null (will index to
    // defaultLabels)
    private static String makeLabel(int keyCode, String value){
        // Example: "hello" keeps its case and becomes "hel", "hi" becomes "hi", and "new york
        // city" becomes "NY".
        String label;
        if(value == null){
            label = defaultLabel(keyCode);
        } else {
            // Trimming leaves a blank value as "", which splits into one empty word and so falls
            // back to the default label.
            value = value.trim();
            final String[] words = value.split(" ");
            label = "";
            if(words.length == 0){
                label = defaultLabel(keyCode);
            } else if(words.length == 1){
                if(words[0].length() >= 1){
                    label += words[0].charAt(0);
                    if(words[0].length() >= 2){
                        label += words[0].charAt(1);
                        if(words[0].length() >= 3){
                            label += words[0].charAt(2);
                        }
                    }
                } else {
                    label = defaultLabel(keyCode);
                }
            } else{
                // Runs of spaces yield empty words, which the length check skips; only initials
                // are uppercased.
                for(String word : words){
                    word = word.trim();
                    if(word.length() > 0){
                        label += word.toUpperCase().charAt(0);
                        // Stops after two initials, so longer phrases never produce a third
                        // letter.
                        if(label.length() == 2){
                            break;
                        }
                    }
                }
                if("".equals(label))
                    label = defaultLabel(keyCode);
            }
        }

        return label;
    }

    /**
     * A newly inflated keyboard carries the XML labels, so this reapplies every stored value.
     */
    public static void refreshLabels(){
        for(Integer customKey : keyCodes){
            updateKeyLabel(customKey);
        }
    }

    public static String getCustomKey(int keycode){
        // Unsaved keys read as "", which makeLabel turns into the default label.
        return preferences.getString(prefName(keycode), "");
    }

    public static boolean hasCustomKeys(){
        for(Integer customKey : keyCodes){
            if(getCustomKey(customKey).length()>0){
                return true;
            }
        }
        return false;
    }

    /**
     * Example: 131 gives 1 and 140 gives 10; toKeyCode reverses this.
     */
    public static int toIndex(int keycode){
        return keycode - 131 + 1;
    }

    public static int toKeyCode(int index){
        return index + 131 - 1;
    }

    /**
     * Relies on keys 131 onward occupying the first positions of the keyboard's key list, so code
     * 133 relabels the third key; only that key is redrawn.
     */
    private static void updateKeyLabel(int keycode){
        if(keyboardView==null || keyboardView.getKeyboard()==null || toIndex(keycode) > maxKeys) return;
        final String customKey = getCustomKey(keycode);
        final Keyboard.Key keyboardKey = keyboardView
                        .getKeyboard()
                        .getKeys()
                        .get(keyboardPosition(keycode));
        keyboardKey.label = makeLabel(keycode, customKey);
        keyboardView.invalidateKey(keyboardPosition(keycode));
    }

    private static String prefName(int keyCode){
        // Example: 131 gives "custom_key_key_131".
        return "custom_key_key_" + keyCode;
    }

    private static int keyboardPosition(int keyCode){
        return keyCode - 131;
    }

    private static String defaultLabel(int keyCode){
        int index = toIndex(keyCode);
        return defaultLabels.get(index-1);
    }

    /**
     * The setters write static fields through this, so the values are shared by every instance;
     * each returns this so calls can be chained.
     */
    public CustomKeys setMaxKeys(int maxKeys){
        this.maxKeys = maxKeys;
        return this;
    }

    public CustomKeys setContext(Context context){
        // stash the application context
        this.context = context.getApplicationContext();
        return this;
    }

    public CustomKeys setPreferences(SharedPreferences preferences){
        this.preferences = preferences;
        // A single editor is created here and reused by every later saveKey.
        this.editor = this.preferences.edit();
        return this;
    }

    public CustomKeys setKeyboardView(PunctuationKeyboardView keyboardView){
        this.keyboardView = keyboardView;
        return this;
    }
}
