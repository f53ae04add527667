/*
 * Orders words from lowest to highest letter count plus score; equal sums compare as 0.
 */
package gr.prirorex.anagram;

import java.util.Comparator;

public class WordComparator implements Comparator<WordInfo> {
    @Override
    public int compare(WordInfo x, WordInfo y) {
        if( x.letters.length() + x.score < y.letters.length() + y.score)
        {
            return -1;
        }
        if( x.letters.length() + x.score > y.letters.length() + y.score)
        {
            return 1;
        }
        return 0;
    }
}
