package gr.prirorex.anagram;

/**
 * A sub-category: its display label, the word that names it in the data, and its puzzle count.
 */
public class Candidate {
    String label;
    String word;
    int count;
}
