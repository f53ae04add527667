package gr.prirorex.anagram;

/**
 * Word candidate keyed by a lookup string, with its length.
 */
public class Candidate {
    String key;
    String word;
    int length;
}
