/*
 * Pairs a language code with the name shown for it in lists.
 */
package gr.prirorex.anagram;

class LanguageEntry {
    String displayName;
    String code;

    LanguageEntry(String code, String displayName)
    {
        this.code = code;
        this.displayName = displayName;
    }
}
