package gr.prirorex.anagram;

/**
 * Record for one word in a puzzle list, with its sorted letters and found state.
 */
class WordEntry {
    String hint;
    String word;
    String sortedLetters;
    boolean found;
    int count;
}
