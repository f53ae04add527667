package gr.prirorex.anagram;

/**
 * Record for one word in a puzzle list, with its sorted letters and found state.
 */
class WordEntry {
    String title;
    String name;
    String folder;
    boolean photo;
    int wordCount;
}
