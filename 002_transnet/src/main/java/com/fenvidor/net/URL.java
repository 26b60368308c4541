/*
 * Parses a transport URL once, in the constructor, into protocol, optional user info, host, port
 * and directory; the getters only return those fields, and toString gives back the text as given.
 * When the scheme is not followed by //, the whole rest becomes the directory, so file:./dir keeps
 * its relative path. Host, port and user info then stay at their defaults.
 */
package com.fenvidor.net;

/**
 * URL of a transport end: ftp://user@host[:port]/dir/sub, file:./dir or file:///abs/dir.
 */
public class URL {

    private String url;
    private String protocol;
    private String userInfo;
    private String host = "";
    private int port = -1;
    private String directory = "";

    public URL(String url) throws URLSyntaxException {
        if (url == null) throw new URLSyntaxException("URL is null");
        this.url = url;
        int colon = url.indexOf(':');
        // The scheme must be non-empty and start with a letter, so ":x" (colon at index 0) and "no
        // url" (no colon) both throw.
        if (colon < 1 || !url.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*"))
            throw new URLSyntaxException("No protocol in URL: " + url);
        protocol = url.substring(0, colon);
        String rest = url.substring(colon + 1);
        if (!rest.startsWith("//")) {
            // opaque form, e.g. file:./dir
            directory = rest;
            return;
        }
        int slash = rest.indexOf('/', 2);
        String authority = slash < 0 ? rest.substring(2) : rest.substring(2, slash);
        String path = slash < 0 ? "" : rest.substring(slash);
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            userInfo = authority.substring(0, at);
            authority = authority.substring(at + 1);
        }
        int portColon = authority.lastIndexOf(':');
        if (portColon >= 0) {
            try {
                // A port that is not a number, as in h:port, throws rather than staying part of
                // the host.
                port = Integer.parseInt(authority.substring(portColon + 1));
            } catch (NumberFormatException e) {
                throw new URLSyntaxException("Bad port in URL: " + url);
            }
            authority = authority.substring(0, portColon);
        }
        host = authority;
        if (protocol.equalsIgnoreCase("file")) {
            directory = path;
        } else {
            // relative to the login directory
            directory = path.startsWith("/") ? path.substring(1) : path;
        }
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    /** @return the port the URL names, or -1 */
    public int getPort() {
        return port;
    }

    public int getDefaultPort() {
        return protocol.equalsIgnoreCase("ftp") ? 21 : -1;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public String getDirectory() {
        return directory;
    }

    public String toString() {
        return url;
    }
}
