package gr.prirorex.anagram;

/**
 * A category: its title, the name of its data files, the asset folder of its pictures (empty for
 * the language's own), whether its words come with pictures, and its word count.
 */
class WordEntry {
    String title;
    String name;
    String folder;
    boolean photo;
    int wordCount;
}
