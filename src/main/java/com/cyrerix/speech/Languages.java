/*
 * Fixed list of recognition languages held as two parallel arrays: NAMES[i] is the label to show
 * and CODES[i] the tag to request, 30 entries each.
 */
package com.cyrerix.speech;

public class Languages {
  private static final String[] NAMES = {
      "English (US)", "English (UK)", "English (Australia)", "Español",
      "Français", "Deutsch", "Italiano", "Português (Brasil)", "Nederlands",
      "Polski", "Русский", "Українська", "Türkçe", "Svenska", "Dansk", "Norsk bokmål", "Suomi",
      "Ελληνικά", "Čeština", "Magyar", "العربية", "עברית", "हिन्दी", "日本語", "한국어",
      "中文 (简体)", "中文 (繁體)", "ไทย", "Bahasa Indonesia", "Tiếng Việt"
  };
  /**
   * Must keep the same length and order as NAMES. The getters return the arrays themselves, so
   * writing into one changes it for every caller.
   */
  private static final String[] CODES = {
      "en-US", "en-GB", "en-AU", "es-ES",
      "fr-FR", "de-DE", "it-IT", "pt-BR", "nl-NL",
      "pl-PL", "ru-RU", "uk-UA", "tr-TR", "sv-SE", "da-DK", "nb-NO", "fi-FI",
      "el-GR", "cs-CZ", "hu-HU", "ar-SA", "he-IL", "hi-IN", "ja-JP", "ko-KR",
      "zh-CN", "zh-TW", "th-TH", "id-ID", "vi-VN"
  };

  public static String[] getLanguageNames() {
    return NAMES;
  }

  public static String[] getLanguageCodes() {
    return CODES;
  }
}
