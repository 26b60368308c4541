/*
 * Fetches a time-stamp response from an HTTP time-stamping service for one document. The
 * constructor works out SHA1 and MD5 digest strings, or takes them ready-made. Each fetch method
 * puts them into the {sha-1}, {sha1} and {md5} placeholders of the URL, opens a URLConnection and
 * returns the whole response body as bytes. The fetch methods differ only in how they pick a
 * proxy: an explicit proxy or none, one built from system properties, or each candidate from the
 * default ProxySelector with a direct fallback.
 */
package com.fenvidor.utils.DigitalSignature;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class TSASigner {

	private String sha1Digest;
	private String md5Digest;

	public TSASigner(byte[] document) throws CryptException {
		// Both digests are computed once here, so every later request for this document reuses
		// them.
		sha1Digest = DigestUtil.getMessageDigest(document, "SHA1");
		md5Digest = DigestUtil.getMessageDigest(document, "MD5");
	}

	public TSASigner(String sha1Digest, String md5Digest) {
		this.sha1Digest = sha1Digest;
		this.md5Digest = md5Digest;
	}

	/**
	 * Connect to TSA using proxy from system default selector.
	 * 
	 * @param urlStr
	 *            TSA address, may contain {sha1}, {sha-1} and {md5} placeholders
	 * @return TSA response bytes
	 * @throws URISyntaxException
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public byte[] getTimeStampWithProxyDefaultSelektor(String urlStr) throws URISyntaxException, MalformedURLException, IOException {
		String exMsg = "";
		byte[] res = null;

		// replaceAll replaces every occurrence; a URL with none of the placeholders is used
		// unchanged.
		urlStr = urlStr.replaceAll("\\{sha\\-1\\}", sha1Digest);
		urlStr = urlStr.replaceAll("\\{sha1\\}", sha1Digest);
		urlStr = urlStr.replaceAll("\\{md5\\}", md5Digest);

		ProxySelector ps = ProxySelector.getDefault();
		URI uri = new URI(urlStr);
		URL url = uri.toURL();

		List<Proxy> proxyList = ps.select(uri);
		int len = proxyList.size();

		URLConnection conn = null;

		// Stops at the first proxy whose openConnection succeeds and gathers each failure message
		// in exMsg. openConnection does not contact the server, so network errors usually surface
		// later, at getInputStream.
		for (int i = 0; i < len && conn == null; i++) {
			Proxy p = proxyList.get(i);
			if (p == null) {
				try {
					conn = url.openConnection();
				} catch (IOException e) {
					exMsg += " Problem z polaczeniem bezposrednim: " + e.getMessage();
				}
			} else {
				try {
					conn = url.openConnection(p);
				} catch (IOException e) {
					exMsg += " Problem z polaczeniem przez proxy: " + e.getMessage();
				}
			}
		}

		// Falls back to a direct connection when no proxy gave one, including when the selector
		// returned an empty list.
		if (conn == null) {
			try {
				conn = url.openConnection();
			} catch (IOException e) {
				exMsg += " Problem z polaczeniem bezposrednim: " + e.getMessage();
			}
		}

		if (conn == null)
			throw new IOException("Brak polaczenia, prosze skonfigurowac proxy. " + exMsg);
			
		// The request is made here, and any IOException from it reaches the caller.
		InputStream sis = conn.getInputStream();
		DataInputStream dis = new DataInputStream(sis);
		res = readAll(dis);
		dis.close();
		sis.close();

		return res;
	}

	/**
	 * Connect to TSA with proxy from system settings or without it if default
	 * proxy can not be created.
	 * 
	 * @param urlStr
	 *            TSA address, may contain {sha1}, {sha-1} and {md5} placeholders
	 * @return TSA response bytes
	 * @throws URISyntaxException
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public byte[] getTimeStampWithProxyFromSystemSettings(String urlStr) throws URISyntaxException, MalformedURLException, IOException {
		Proxy p = null;

		try {
			// Appending "" turns a missing property into the text "null", so the checks below
			// cannot throw; an unset proxySet then means no proxy.
			String proxySet = System.getProperty("proxySet") + "";

			if (proxySet.equalsIgnoreCase("true") || proxySet.equals("1")) {
				// A missing host or a non-numeric port throws, is caught below, and leaves p null,
				// so the request goes out without an explicit proxy.
				InetSocketAddress sa = new InetSocketAddress(System.getProperty("http.proxyHost"),
						Integer.parseInt(System.getProperty("http.proxyPort"), 10));
				p = new Proxy(Proxy.Type.HTTP, sa);
			}
		} catch (Exception e) {
			e.printStackTrace();
			p = null;
		}

		return getTimeStamp(urlStr, p);
	}

	public byte[] getTimeStamp(String urlStr) throws URISyntaxException, MalformedURLException, IOException {

		return getTimeStamp(urlStr, null);
	}

	public byte[] getTimeStamp(String urlStr, Proxy p) throws URISyntaxException, MalformedURLException, IOException {
		byte[] res = null;

		urlStr = urlStr.replaceAll("\\{sha\\-1\\}", sha1Digest);
		urlStr = urlStr.replaceAll("\\{sha1\\}", sha1Digest);
		urlStr = urlStr.replaceAll("\\{md5\\}", md5Digest);

		URI uri = new URI(urlStr);
		URL url = uri.toURL();

		URLConnection conn = null;

		// With no proxy given, openConnection() leaves the proxy choice to the platform defaults.
		if (p == null)
			conn = url.openConnection();
		else
			conn = url.openConnection(p);

		InputStream sis = conn.getInputStream();
		DataInputStream dis = new DataInputStream(sis);
		res = readAll(dis);
		dis.close();
		sis.close();

		return res;
	}

	/**
	 * Reads the stream until its end.
	 */
	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		// Reads until end of stream; a read of zero bytes just loops again.
		while ((n = is.read(buf)) != -1) {
			baos.write(buf, 0, n);
		}
		return baos.toByteArray();
	}
}
