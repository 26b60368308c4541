package com.fenvidor.net;

/**
 * Text that is no URL.
 */
public class URLSyntaxException extends Exception {

    public URLSyntaxException(String message) {
        super(message);
    }
}
