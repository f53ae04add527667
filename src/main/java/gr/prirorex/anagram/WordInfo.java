package gr.prirorex.anagram;

/**
 * Per-word data: letters, hint, answer, difficulty and solving state.
 */
public class WordInfo {
    int length;
    String letters;
    String hintText;
    String answer;
    boolean flagged = false;
    String translation;
    String[] tokens = null;
    boolean solved;
    double score = 0;
    int  difficulty;
    String category;
    String source;
}
