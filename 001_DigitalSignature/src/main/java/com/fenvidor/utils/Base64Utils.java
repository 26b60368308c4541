package com.fenvidor.utils;

import java.util.Base64;

/**
 * Standard Base64 of byte arrays; decoding skips line breaks, so wrapped PEM bodies decode too.
 */
public class Base64Utils {

    public static String base64Encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * The MIME decoder skips line separators, which the basic decoder rejects.
     */
    public static byte[] base64Decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

}
