package com.fenvidor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * String helpers: the reversible encoding of passwords kept in the configuration, splitting, and
 * Polish letters replaced by plain Latin ones.
 */
public class StrExt {

    /**
     * The two strings line up by position, e.g. 'ł' at index 3 maps to 'l'. Editing one means
     * editing the other at the same index.
     */
    private static final String PL = "ąćęłńóśźżĄĆĘŁŃÓŚŹŻ";
    private static final String LATIN = "acelnoszzACELNOSZZ";

    public static String encodeString(String text) {
        if (text == null) return null;
        // decodeString reverses this. Null passes through as null.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decodeString(String encoded) {
        if (encoded == null) return null;
        // trim removes whitespace around the stored value, which the basic decoder would reject.
        return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
    }

    /** The pieces between any of the delimiter characters; empty pieces are left out. */
    public static Vector<String> splitString2Vector(String text, String delimiters) {
        Vector<String> res = new Vector<String>();
        // Runs of delimiters give no empty pieces: "a,,b" with "," gives [a, b].
        StringTokenizer st = new StringTokenizer(text, delimiters);
        while (st.hasMoreTokens()) res.add(st.nextToken());
        return res;
    }

    public static String _pl(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text);
        for (int i = 0; i < sb.length(); i++) {
            int idx = PL.indexOf(sb.charAt(i));
            if (idx >= 0) sb.setCharAt(i, LATIN.charAt(idx));
        }
        return sb.toString();
    }
}
