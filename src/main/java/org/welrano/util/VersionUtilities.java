package org.welrano.util;

import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class VersionUtilities
{
    /**
     * Parses a given dot-separated Version String to an int Array
     */
    public static int[] parseVersion(String version)
    {
        if (version == null)
            return new int[0];
            
        // "1.2.3" gives {1, 2, 3}. An empty string or a non-numeric segment throws
        // NumberFormatException, while null gives an empty array.
        return Stream.of(version.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }
    
    public static String versionToString(int[] version)
    {
        // This is the inverse of parseVersion, so an empty array gives "".
        return IntStream.of(version).mapToObj(String::valueOf).collect(Collectors.joining("."));
    }
    
    /**
     * Compares two Version Arrays
     * 
     * @param a
     *            Version Array 1
     * @param b
     *            Version Array 2
     * @return "-1" if b is newer, "0" if equal, "1" if a is newer
     */
    public static int compareVersion(int[] a, int[] b)
    {
        int i = 0;
        int j = 0;
        
        // i and j always advance together. Only the common prefix is compared element by element.
        for (; i < a.length && j < b.length; i++, j++)
        {
            if (a[i] != b[j])
            {
                return Integer.compare(a[i], b[j]);
            }
        }
        
        /* If the just compared values are the same so far, the longer number is newer. */
        if (i < a.length && j == b.length)
        {
            return 1;
        }
        
        // Trailing zeros are not ignored, so {1, 2} against {1, 2, 0} returns -1.
        if (i == a.length && j < b.length)
        {
            return -1;
        }
        
        return 0;
    }
    
}
