/*
 * Treats code points from 0x1F300 through 0x1F999 as emoji and converts them to strings.
 */
package com.cyrerix.customprototypes;

public class EmojiUtil{
    public static final int MIN_EMOJI_CODE_POINT = 0x1F300;
    public static final int MAX_EMOJI_CODE_POINT = 0x1F999;

    public static CharSequence toEmojiString(int codePoint){
        // Out-of-range values yield ""; an in-range value becomes one code point, which takes two
        // UTF-16 chars.
        return isEmojiCodePoint(codePoint) ? new String(new int[]{codePoint}, 0, 1) : "";
    }

    public static boolean isEmoji(String charSequence){
        boolean result = false;
        // Only a two-char string can match, so its code point read at index 0 spans the whole
        // surrogate pair.
        if(charSequence!=null && charSequence.length()==2) {
            result = isEmojiCodePoint(Character.codePointAt(charSequence, 0));
        }
        return result;
    }

    public static boolean isEmojiCodePoint(int value){
        return (value >= MIN_EMOJI_CODE_POINT && value <= MAX_EMOJI_CODE_POINT);
    }

}
