/*
 * Unit checks of TextFormatter's capitalisation, spacing and slicing against small inputs.
 */
package com.cyrerix.text;

import static com.cyrerix.text.TextFormatter.formatResult;
import static com.cyrerix.text.TextFormatter.slice;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextFormatterTest {
  @Test
  public void capitalisesOnlyAtSentenceStart() {
    assertEquals("Hi", formatResult("hi", "", "", "en-US"));
    assertEquals(" See", formatResult("see", "Hi.", "", "en-US"));
    // Trailing spaces are skipped for the capital check, and no leading space is added after
    // whitespace.
    assertEquals("Ok", formatResult("ok", "Wow! ", "", "en-US"));
    assertEquals(" Why", formatResult("why", "So?", "", "en-US"));
    assertEquals(" you", formatResult("you", "see", "", "en-US"));
  }

  @Test
  public void spacesAroundResult() {
    assertEquals(",", formatResult(",", "hi", "", "en-US"));
    assertEquals("you", formatResult("you", "see ", "", "en-US"));
    assertEquals(" big ", formatResult("big", "a", "dog", "en-US"));
    // A following space means no trailing space is added.
    assertEquals(" big", formatResult("big", "a", " dog", "en-US"));
    // Languages written without spaces get none, even next to letters.
    assertEquals("です", formatResult("です", "これ", "は", "ja-JP"));
    assertEquals("好", formatResult("好", "你", "的", "zh-CN"));
  }

  @Test
  public void sliceAndLastWord() {
    String t = "0123456789abc";
    // With n = 13, start is 13 - 10 = 3 and end 0 counts as 13.
    assertEquals("3456789abc", slice(t, -(0 + 10), -0));
    assertEquals("0123456789", slice(t, -(3 + 10), -3));
    assertEquals("hi", slice("hi", -10, 0));
    // Start clamps to 0 and end is 2 - 2 = 0, so the slice is empty.
    assertEquals("", slice("hi", -12, -2));
    assertEquals(7, TextFormatter.lastWordLength("hello world  "));
    assertEquals(3, TextFormatter.lastWordLength("one"));
  }
}
