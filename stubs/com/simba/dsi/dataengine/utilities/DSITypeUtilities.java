// Stand-in for the driver SDK (not the real SDK): type helpers.
package com.simba.dsi.dataengine.utilities;

public class DSITypeUtilities {

    /**
     * Puts at most maxSize characters of str, from offset on, into the wrapper; returns whether
     * more remain after them.
     */
    public static boolean outputVarCharStringData(String str, DataWrapper wrapper, long offset, long maxSize) {
        int start = (int) Math.min(offset, str.length());
        int end = (int) Math.min(start + maxSize, str.length());
        wrapper.setVarChar(str.substring(start, end));
        return end < str.length();
    }
}
