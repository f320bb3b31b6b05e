/*
 * String helpers for placing recognized text into a field. formatResult fits a result between the
 * text before and after the cursor, slice cuts by offsets that may count from the end, and
 * lastWordLength measures the trailing word.
 */
package com.cyrerix.text;

public class TextFormatter {

  public static String formatResult(String result, String textBefore, String textAfter, String language) {
    if (result.length() == 0) return result;
    String before = textBefore.replaceAll(" +$", "");
    // Capitalise at the start of a field or after . ! ? or a newline, ignoring trailing spaces, so
    // "Wow! " counts as ending in "!".
    if (before.trim().length() == 0 || ".!?\n".indexOf(before.charAt(before.length() - 1)) >= 0) {
      result = Character.toUpperCase(result.charAt(0)) + result.substring(1);
    }
    // Japanese, Chinese and Thai tags return before any spaces are added.
    if (language.matches("(ja|zh|th)(-.*)?")) return result;
    if (textBefore.length() > 0 && !Character.isWhitespace(textBefore.charAt(textBefore.length() - 1))
        && ",.!?;:) \n".indexOf(result.charAt(0)) < 0) {
      result = " " + result;
    }
    if (textAfter.length() > 0 && Character.isLetterOrDigit(textAfter.charAt(0))
        && !Character.isWhitespace(result.charAt(result.length() - 1))) {
      result = result + " ";
    }
    return result;
  }

  // Offsets that are not positive count back from the end (so 0 is the end); both clamp to the text.
  public static String slice(String text, int start, int end) {
    int n = text.length();
    start = Math.max(0, Math.min(n, start > 0 ? start : n + start));
    end = Math.max(0, Math.min(n, end > 0 ? end : n + end));
    return start < end ? text.substring(start, end) : "";
  }

  public static int lastWordLength(String text) {
    int i = text.length();
    while (i > 0 && Character.isWhitespace(text.charAt(i - 1))) i--;
    while (i > 0 && !Character.isWhitespace(text.charAt(i - 1))) i--;
    // Trailing whitespace is included: "hello world  " gives 2 + 5 = 7.
    return text.length() - i;
  }
}
