/*
 * Checks the StrExt helpers and URL parsing against the URL forms the configuration uses. The
 * StrExt checks cover the password encoding round trip, splitting and the plain forms of Polish
 * letters. The URL checks include three texts that must be rejected.
 */
package com.fenvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.fenvidor.net.URL;
import com.fenvidor.net.URLSyntaxException;

import java.util.Arrays;

import org.junit.Test;

public class StrExtAndURLTest {

    @Test
    public void passwordEncodingRoundTrips() {
        // Non-ASCII letters and spaces survive encoding and decoding unchanged, and null decodes
        // to null.
        assertEquals("pąss wörd", StrExt.decodeString(StrExt.encodeString("pąss wörd")));
        assertNull(StrExt.decodeString(null));
        assertEquals("", StrExt.encodeString(""));
        assertEquals("", StrExt.decodeString(""));
    }

    @Test
    public void splitsOnAnyDelimiterAndPlainsPolishLetters() {
        // Each char of the second argument is a delimiter, and empty pieces from leading or
        // doubled delimiters are dropped, while "." is kept as an ordinary piece.
        assertEquals(Arrays.asList("a", "b", ".", "c"), StrExt.splitString2Vector("/a\\b//./c", "/\\"));
        assertEquals("Zazolc gesla jazn ZAZOLC GESLA JAZN", StrExt._pl("Zażółć gęślą jaźń ZAŻÓŁĆ GĘŚLĄ JAŹŃ"));
    }

    @Test
    public void urlsOfTheConfig() throws Exception {
        URL ftp = new URL("ftp://user@host.example:2121/dir/sub");
        assertEquals("ftp", ftp.getProtocol());
        assertEquals("user", ftp.getUserInfo());
        assertEquals("host.example", ftp.getHost());
        assertEquals(2121, ftp.getPort());
        assertEquals("dir/sub", ftp.getDirectory());
        assertEquals("ftp://user@host.example:2121/dir/sub", ftp.toString());

        URL bare = new URL("ftp://u@h");
        // With no port in the text, getPort stays -1, yet getDefaultPort still gives 21 for ftp,
        // and a missing path yields an empty directory.
        assertEquals(-1, bare.getPort());
        assertEquals(21, bare.getDefaultPort());
        assertEquals("", bare.getDirectory());

        assertEquals("./dir", new URL("file:./dir").getDirectory());
        assertEquals("/abs/dir", new URL("file:///abs/dir").getDirectory());
        for (String bad : new String[] { "no url", ":x", "ftp://u@h:port/x" }) {
            try {
                new URL(bad);
                fail(bad);
            } catch (URLSyntaxException expected) {
            }
        }
    }
}
