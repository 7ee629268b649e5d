/*
 * Finds the first index at which a byte pattern occurs in a byte array, or -1, using Boyer-Moore.
 * Each match() call refills the last-occurrence table and the good-suffix table before it scans,
 * so the tables hold nothing useful before then. The good-suffix table is built from the border
 * table of computeSuffix. The scan compares right to left and, on a mismatch, slides by the larger
 * of the two table shifts.
 */
package org.welrano.util;

/**
 * A Boyer-Moore algorithm to search substrings.
 */
public class BoyerMooreByteArray {
    public static final int ALPHABET_SIZE = 256;

    private byte[] text;

    private byte[] pattern;

    private int[] last;

    private int[] match;

    private int[] suffix;

    public BoyerMooreByteArray(byte[] pattern, byte[] text) {
        this.text = text;
        this.pattern = pattern;
        last = new int[ALPHABET_SIZE];
        match = new int[pattern.length];
        suffix = new int[pattern.length];
    }

    public int match() {
        computeLast();
        computeMatch();
        int t = pattern.length - 1;
        int p = pattern.length - 1;
        while (t < text.length) {
            if (pattern[p] == text[t]) {
                if (p == 0) {
                    return t;
                } else {
                    p--;
                    t--;
                }
            } else {
                // Adding len - p - 1 returns t to the right end of the current alignment, and then
                // the alignment slides by the larger shift. Example: "abcab" mismatching at p = 4
                // on a byte absent from the pattern gives max(4 - (-1), match[4] = 1) = 5.
                t += pattern.length - p - 1 + Math.max(p - last[text[t] & 0xff], match[p]);
                p = pattern.length - 1;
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
        // Walking from the right and writing only slots still at -1 keeps each byte's rightmost
        // index, and & 0xff maps negative bytes onto 128..255. For "abcab" this gives a = 3, b =
        // 4, c = 2.
        for (int i = pattern.length - 1; i >= 0; i--)
            if (last[(pattern[i]) & 0xff] < 0)
                last[(pattern[i]) & 0xff] = i;
    }

    /**
     * Build the match table.
     */
    private void computeMatch() {
        /* Phase 1 */
        for (int i = 0; i < match.length; ++i)
            match[i] = match.length;

        computeSuffix();

        for (int i = 0; i < match.length - 1; ++i) {
            int j = suffix[i + 1] - 1;
            if (suffix[i] > j)
                match[j] = j - i;
            else
                match[j] = Math.min(j - i + match[i], match[j]);
        }

        /* Phase 2 */
        if (suffix[0] < pattern.length) {
            for (int i = suffix[0] - 1; i >= 0; --i) {
                if (suffix[0] < match[i])
                    match[i] = suffix[0];
            }

            int i = suffix[0];
            int j = suffix[i];
            while (j < pattern.length) {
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

            while (g < suffix.length - 1 && pattern[g] != pattern[i])
                g = suffix[g + 1] - 1;
            if (pattern[g] == pattern[i])
                --g;
            // For "abcab" this gives {3,4,5,5,5}. suffix[0] = 3 because the tail "ab" starting at
            // index 3 is also a prefix of the pattern, and a value equal to the length means no
            // such tail exists.
            suffix[i] = g + 1;
        }
    }
}
