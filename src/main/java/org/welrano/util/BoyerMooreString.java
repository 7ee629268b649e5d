/*
 * Finds the first index at which a pattern string occurs in a text string, or -1, using
 * Boyer-Moore. Each match() call rebuilds a last-occurrence table indexed directly by char value
 * and a good-suffix table derived from computeSuffix's border table. It then compares right to
 * left, sliding on each mismatch by the larger of the two shifts.
 */
package org.welrano.util;

/**
 * A Boyer-Moore algorithm to search substrings.
 */
public class BoyerMooreString {
    public static final int ALPHABET_SIZE = 0x10000;

    private String text;

    private String pattern;

    private int[] last;

    private int[] match;

    private int[] suffix;

    public BoyerMooreString(String pattern, String text) {
        this.text = text;
        this.pattern = pattern;
        // There is one slot per char value (65536 ints), and each slot is reset to -1 on every
        // match() call.
        last = new int[ALPHABET_SIZE];
        match = new int[pattern.length()];
        suffix = new int[pattern.length()];
    }

    public int match() {
        computeLast();
        computeMatch();
        int t = pattern.length() - 1;
        int p = pattern.length() - 1;
        // A text shorter than the pattern skips the loop and yields -1.
        while (t < text.length()) {
            if (pattern.charAt(p) == text.charAt(t)) {
                if (p == 0) {
                    // With p at 0, t is the text index where the match starts.
                    return t;
                } else {
                    p--;
                    t--;
                }
            } else {
                // For "abcab" mismatching at p = 3 after a matched 'b', match[3] = 5 beats any
                // bad-character shift, which is at most 4 there. So the alignment end moves 5
                // positions.
                t += pattern.length() - p - 1 + Math.max(p - last[text.charAt(t)], match[p]);
                p = pattern.length() - 1;
            }
        }
        return -1;
    }

    /**
     * Build the last occurrence table.
     */
    private void computeLast() {
        for (int i = 0; i < last.length; i++)
            last[i] = -1;
        for (int i = pattern.length() - 1; i >= 0; i--)
            if (last[pattern.charAt(i)] < 0)
                last[pattern.charAt(i)] = i;
    }

    /**
     * Build the match table.
     */
    private void computeMatch() {
        /* Phase 1 */
        for (int i = 0; i < match.length; ++i)
            match[i] = match.length;

        computeSuffix();

        // For "abcab" (suffix {3,4,5,5,5}) this loop leaves {5,5,5,5,1}. Phase 2 then caps entries
        // 0..2 at suffix[0] = 3, giving {3,3,3,5,1}.
        for (int i = 0; i < match.length - 1; ++i) {
            int j = suffix[i + 1] - 1;
            if (suffix[i] > j)
                match[j] = j - i;
            else
                match[j] = Math.min(j - i + match[i], match[j]);
        }

        /* Phase 2 */
        if (suffix[0] < pattern.length()) {
            for (int i = suffix[0] - 1; i >= 0; --i) {
                if (suffix[0] < match[i])
                    match[i] = suffix[0];
            }

            int i = suffix[0];
            int j = suffix[i];
            while (j < pattern.length()) {
                while (i < j) {
                    if (match[i] > j)
                        match[i] = j;
                    i++;
                }
                j = suffix[j];
            }
        }
    }

    /**
     * Build the suffix table.
     */
    private void computeSuffix() {
        suffix[suffix.length - 1] = suffix.length;
        int g = suffix.length - 1;
        for (int i = suffix.length - 2; i >= 0; --i) {

            while (g < suffix.length - 1 && pattern.charAt(g) != pattern.charAt(i))
                g = suffix[g + 1] - 1;
            if (pattern.charAt(g) == pattern.charAt(i))
                --g;
            suffix[i] = g + 1;
        }
    }
}
