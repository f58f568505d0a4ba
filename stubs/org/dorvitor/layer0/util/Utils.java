// Stand-in of the kernel host's API, not the host: verb names and bits.
package org.dorvitor.layer0.util;

import java.util.Arrays;
import java.util.StringJoiner;

import org.dorvitor.layer0.nkf.NKFException;

public class Utils
{
    public static final int SOURCE = 1;
    public static final int META = 256;
    private static final String[] sVerbNames = { "SOURCE", "SINK", "EXISTS", "DELETE", "NEW", null, null, null, "META" };

    /** Comma-separated verb names to verb bits; null or empty gives 0. */
    public static int parseVerbList(String aList) throws NKFException
    {
        int verbs = 0;
        for (String name : aList == null || aList.isEmpty() ? new String[0] : aList.split(","))
        {
            int bit = Arrays.asList(sVerbNames).indexOf(name.trim());
            if (bit < 0)
            {
                throw new NKFException("Unknown Verb", "no verb is named '" + name + "'", null);
            }
            verbs |= 1 << bit;
        }
        return verbs;
    }

    public static String verbNames(int aVerbs)
    {
        StringJoiner names = new StringJoiner(",");
        for (int bit = 0; bit < sVerbNames.length; bit++)
        {
            if ((aVerbs & 1 << bit) != 0)
            {
                names.add(sVerbNames[bit]);
            }
        }
        return names.toString();
    }
}
