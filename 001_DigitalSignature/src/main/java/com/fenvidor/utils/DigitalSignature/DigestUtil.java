package com.fenvidor.utils.DigitalSignature;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Wspolne algorytmy do wyliczen MessageDigest
 */
public class DigestUtil {

    /** Algorytm MD5 dla MessageDigest*/
    public static final String ALGORITHM_MD5 = "MD5";

    /** Algorytm SHA1 obliczenia funkcji skrotu */
    public static final String ALGORITHM_SHA1 = "SHA1";

    /**
     * Wylicza MessageDigest dla podanych bajtow
     * @param messageBytes bajty do operacji
     * @param algorithm nazwa algorytmu, ktory ma byc uzyty
     * @return MessageDigest
     * @throws CryptException 
     */
    public static byte[] getMessageDigestBytes(byte[] messageBytes, String algorithm) throws CryptException {

        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException ex) {
            // The checked NoSuchAlgorithmException is wrapped, and the original is kept as the
            // cause.
            throw new CryptException("No Such Algorithm " + algorithm, ex);
        }

        return messageDigest.digest(messageBytes);

    }

    /**
     * Wylicz MessageDigest dla podanych bajtow
     * @param messageBytes bajty do operacji
     * @param algorithm nazwa algorytmu, ktory ma byc uzyty
     * @return MessageDigest w postaci ciagu znakow o wartosci szesnastkowej
     * @throws CryptException 
     */
    public static String getMessageDigest(byte[] messageBytes, String algorithm) throws CryptException {

        byte[] digest = getMessageDigestBytes(messageBytes, algorithm);
        // A digest keeps its fixed length: the leading zero bytes that BigInteger drops are put back.
        return String.format("%" + digest.length * 2 + "s", DigestUtil.bytesToBigIntegerString(digest)).replace(' ', '0');

    }

    /**
     * Wylicz MessageDigest dla podanych bajtow
     * @param messageBytes bajty do operacji
     * @param algorithm nazwa algorytmu, ktory ma byc uzyty
     * @return MessageDigest w postaci ciagu znakow o wartosci szesnastkowej. Kolejne pary znakow oddzielone separatorem.
     * @throws CryptException 
     */
    public static String getMessageDigest(byte[] messageBytes, char separator, String algorithm) throws CryptException {

        return DigestUtil.insertGroupSeparator(getMessageDigest(messageBytes, algorithm), separator).toLowerCase();

    }

    /**
     * Wylicza wartosc szesnastkowa z tablicy bajtow jako bigint
     * @param bytes bajty do konwersji
     * @return wartosc szesnastkowa skonwertowana jako bigint
     */
    public static String bytesToBigIntegerString(byte[] bytes) {

        // BigInteger drops leading zero bytes, so the text can be shorter than two characters per
        // byte. {0x00,0x0A} gives "A", and an empty array gives "0".
        return new BigInteger(1, bytes).toString(16).toUpperCase(); // Signum = 1 - bajty traktowane jako liczba dodatnia

    }

    /**
     * Wylicza wartosc szesnastkowa z tablicy bajtow jako bigint ze wstawieniem separatora co 2 znaki.
     * @param bytes bajty do konwersji
     * @return wartosc szesnastkowa skonwertowana jako bigint
     */
    public static String bytesToBigIntegerString(byte[] bytes, char separator) {
        String res = new BigInteger(1, bytes).toString(16).toUpperCase(); // Signum = 1 - bajty traktowane jako liczba dodatnia
        // The separated form is returned in lower case while the plain form stays upper case.
        // {0x0A,0xBC} gives "ABC", then "0A:BC", then "0a:bc".
        return DigestUtil.insertGroupSeparator(res, separator).toLowerCase();
    }

    /**
     * Wstawia separator co 2 znaki (przy nieparzystej dlugosci dopisuje wiodace '0')
     * @param value wartosc wejsciowa
     * @return 
     */
    public static String insertGroupSeparator(String value, char separator) {

        StringBuffer res = new StringBuffer(value);
        // Only one zero is restored; getMessageDigest has already put back a digest's leading zero bytes.
        if (res.length() % 2 == 1) {
            res.insert(0, '0');
        }

        if (res.length() > 2) {
            // Each insert lengthens the buffer by one, hence the step of 3. For "0ABC" the loop
            // inserts at 2 to give "0A:BC", then i=5 reaches the length and stops. The bound is
            // re-read on every pass.
            for (int i = 2; i < res.length(); i = i + 3) {
                res.insert(i, separator);
            }
        }

        return res.toString();

    }

}
