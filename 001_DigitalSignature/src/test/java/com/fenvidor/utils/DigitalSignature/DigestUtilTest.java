/*
 * Pins down DigestUtil's hex output. getMessageDigest gives upper-case hex with no separator, or
 * lower-case byte pairs when a separator is given, and an unknown algorithm name surfaces as
 * CryptException.
 */
package com.fenvidor.utils.DigitalSignature;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DigestUtilTest {

    private static final byte[] ABC = "abc".getBytes();

    @Test
    public void hexDigestsWithAndWithoutSeparator() throws Exception {
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", DigestUtil.getMessageDigest(ABC, DigestUtil.ALGORITHM_SHA1));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", DigestUtil.getMessageDigest(ABC, DigestUtil.ALGORITHM_MD5));
        assertEquals("90:01:50:98:3c:d2:4f:b0:d6:96:3f:7d:28:e1:7f:72", DigestUtil.getMessageDigest(ABC, ':', "MD5"));
        // the SHA-1 of "127" starts with a zero byte
        assertEquals("008451A05E1E7AA32C75119DF950D405265E0904", DigestUtil.getMessageDigest("127".getBytes(), "SHA1"));
        // With a separator, the leading zero byte still shows as "00", so every byte keeps two
        // digits.
        assertEquals("00:84:51:a0:5e:1e:7a:a3:2c:75:11:9d:f9:50:d4:05:26:5e:09:04", DigestUtil.getMessageDigest("127".getBytes(), ':', "SHA1"));
    }

    @Test
    public void oddLengthGetsOneLeadingZeroBeforeSeparators() {
        // bytesToBigIntegerString reads the bytes as a number, so {0, 0x0A} gives just "A";
        // getMessageDigest above still keeps the leading "00".
        assertEquals("A", DigestUtil.bytesToBigIntegerString(new byte[] { 0, 0x0A }));
        // 0x0ABC reads as the three digits "abc", one zero is put in front to make "0abc", and
        // pairing gives "0a:bc".
        assertEquals("0a:bc", DigestUtil.bytesToBigIntegerString(new byte[] { 0x0A, (byte) 0xBC }, ':'));
    }

    @Test(expected = CryptException.class)
    public void unknownAlgorithmIsCryptException() throws Exception {
        DigestUtil.getMessageDigest(ABC, "NO-SUCH");
    }
}
