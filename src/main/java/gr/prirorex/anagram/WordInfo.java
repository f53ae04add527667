package gr.prirorex.anagram;

/**
 * Per-word data: the word, its definition, description, source, image and sub-categories,
 * difficulty and whether it was asked or found.
 */
public class WordInfo {
    int length;
    String letters;
    String subCategories;
    String imageName;
    boolean found = false;
    String definition;
    String[] tokens = null;
    boolean asked;
    double score = 0;
    int  difficulty;
    String description;
    String source;
}
