package com.fenvidor.utils.DigitalSignature;

import com.fenvidor.utils.Base64Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Holds a document's bytes with its detached signature, PkiPath certificate chain and time-stamp
 * response. Each part is set independently, and nothing is recomputed when another part changes.
 */
public class SignedDocument {

	/**
	 * ZIP layout: the document sits at the root under its name. Its signature data sits under
	 * DIGISIGN-INF/<name>/ as SIGNATURE, CHAIN and TSR.
	 */
	public static final String ZIP_DIGISIGN_DIR = "DIGISIGN-INF";
	public static final String ZIP_SIGNATURE = "SIGNATURE";
	public static final String ZIP_CHAIN = "CHAIN";
	public static final String ZIP_TSR = "TSR";

	private String documentName;
	private byte[] documentBytes;
	private byte[] chainBytes;
	private byte[] signatureBytes;

	private byte[] tsrBytes;

	/**
	 * Leaves documentName null. Set it with setDocumentName before saveToZip.
	 */
	public SignedDocument(InputStream is) throws IOException, NoSuchAlgorithmException {
		setDocumentBytes(is);
		resetSignature();
	}

	public SignedDocument(String filePath) throws IOException, NoSuchAlgorithmException {
		setDocumentBytes(filePath);
		// Only the last path element becomes the name, so the ZIP entries carry no directories.
		documentName = new File(filePath).getName();
		resetSignature();
	}

	public SignedDocument() {
		resetSignature();
	}

	/**
	 * Keeps the caller's array reference, so later changes to that array alter the document.
	 */
	public SignedDocument(byte[] documentBytes) {
		this.documentBytes = documentBytes;
		resetSignature();
	}

	/**
	 * Signs the document using PKCS#12
	 */
	public void signPKCS12(String ksPath, char[] ksPassword, String ksAlias) throws DigitalSignatureException {

		// The fields are replaced only when signing succeeds. On failure the previous signature
		// and chain stay. tsrBytes is never touched here.
		CertificationChainAndSignature sr = PKCS12DigitalSigner.signDocument(documentBytes, ksPath, ksPassword, ksAlias);

		chainBytes = sr.getCertChain();
		signatureBytes = sr.getSignature();
	}

	/**
	 * Obtains a time stamp for the document from an HTTP TSA.<br>
	 * It tries fetch proxy server settings from System properties.
	 * 
	 * @param url
	 *            TSA address, may contain {sha1}, {sha-1} and {md5} placeholders
	 * @throws CryptException
	 * @throws URISyntaxException
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public void signHttpTsaWithProxyFromSystemSettings(String url) throws CryptException, URISyntaxException, MalformedURLException, IOException {

		// The time stamp is built from digests of the document bytes, not of the signature.
		TSASigner tsa = new TSASigner(documentBytes);

		tsrBytes = tsa.getTimeStampWithProxyFromSystemSettings(url);

	}

	/**
	 * Obtains a time stamp for the document from an HTTP TSA.
	 * 
	 * @param url
	 *            TSA address, may contain {sha1}, {sha-1} and {md5} placeholders
	 * @param proxy
	 *            proxy to use, or null for a direct connection
	 * @throws CryptException
	 * @throws URISyntaxException
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public void signHttpTsa(String url, Proxy proxy) throws CryptException, URISyntaxException, MalformedURLException, IOException {

		TSASigner tsa = new TSASigner(documentBytes);

		tsrBytes = tsa.getTimeStamp(url, proxy);

	}

	/**
	 * Obtains a time stamp for the document from an HTTP TSA through an HTTP proxy.
	 * 
	 * @param url
	 *            TSA address, may contain {sha1}, {sha-1} and {md5} placeholders
	 * @param proxyHost
	 *            proxy host
	 * @param proxyPort
	 *            proxy port
	 * @throws DigitalSignatureException
	 * @throws CryptException
	 * @throws URISyntaxException
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public void signHttpTsa(String url, String proxyHost, int proxyPort) throws DigitalSignatureException, CryptException, URISyntaxException, MalformedURLException, IOException {

		TSASigner tsa = new TSASigner(documentBytes);
		// InetSocketAddress resolves the host here. A port outside 0 to 65535 throws
		// IllegalArgumentException.
		InetSocketAddress sa = new InetSocketAddress(proxyHost, proxyPort);
		Proxy proxy = new Proxy(Proxy.Type.HTTP, sa);

		tsrBytes = tsa.getTimeStamp(url, proxy);

	}

	/**
	 * Resets all stored signature data
	 */
	public void resetSignature() {
		// Every constructor calls this, so a new object always starts unsigned.
		signatureBytes = null;
		chainBytes = null;
		tsrBytes = null;
	}

	public String describeDocument() {
		// The output uses HTML line breaks. A null document throws NullPointerException, and a
		// missing name prints as "null".
		String info = "Name: " + documentName + ", size: " + documentBytes.length + ".<br>";

		info += "Signed: " + isSigned() + "<br>";

		if (isSigned()) {
			info += "chain.length: " + chainBytes.length + "<br>";
			info += "signature.length: " + signatureBytes.length + "<br>";
			// The time stamp is optional for isSigned, so its length is shown as 0 when it is
			// absent.
			info += "tsr.length: " + (tsrBytes != null ? tsrBytes.length : 0) + "<br>";

			String SHA1 = "SHA1";
			try {
				// A digest failure goes into the text instead of being thrown, so a description is
				// always returned.
				info += SHA1 + " fingerprint: " + DigestUtil.getMessageDigest(documentBytes, ':', SHA1) + "<br>";
			} catch (CryptException e) {
				info += SHA1 + ": " + e.getMessage() + "<br>";
			}

			String MD5 = "MD5";
			try {
				info += MD5 + " fingerprint: " + DigestUtil.getMessageDigest(documentBytes, ':', MD5) + "<br>";
			} catch (CryptException e) {
				info += MD5 + ": " + e.getMessage() + "<br>";
			}
		}

		return info;
	}

	/**
	 * Tests if all required signature elements exists
	 * 
	 * @return true is all required signature elements set
	 */
	public boolean isSigned() {
		// A time stamp is not needed to count as signed. See haveTimeStampSignature.
		return (chainBytes != null && signatureBytes != null);
	}

	public boolean haveTimeStampSignature() {
		return (tsrBytes != null);
	}

	private byte[] readStreamInByteArray(String fileName) throws IOException {
		byte[] f = null;
		File file = new File(fileName);

		FileInputStream fileStream = new FileInputStream(file);
		try {
			f = readStreamInByteArray(fileStream);
			fileStream.close();
		} finally {
			fileStream.close();
		}

		return f;

	}

	private byte[] readStreamInByteArray(InputStream fileStream) throws IOException {
		// The buffer size only sets the chunk size. There is no total limit, and the whole stream
		// is held in memory.
		int bufSize = 1024;
		byte data[] = new byte[bufSize];
		int bytesRead = 0;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// gives up after more than 10 consecutive empty reads
		int zeroCount = 0;
		while ((bytesRead = fileStream.read(data)) > -1) {
			if (bytesRead > 0) {
				baos.write(data, 0, bytesRead);
				zeroCount = 0;
			} else {
				zeroCount++;
				if (zeroCount > 10) {
					throw new IOException("Cannot read from InputStream!");
				}
			}
		}
		return baos.toByteArray();
	}

	/**
	 * Saves the file and its signature to a ZIP file, with the signature data
	 * under DIGISIGN-INF/&lt;document name&gt;/.
	 * 
	 * @param zipPath
	 *            path of the ZIP file to create
	 * @param compressionLevel
	 *            level of compression, from 0 to 9, or -1 to default compression
	 *            level
	 * @throws Exception
	 */
	public void saveToZip(String zipPath, int compressionLevel) throws Exception {
		FileOutputStream fos = null;
		ZipOutputStream zos = null;

		try {
			fos = new FileOutputStream(zipPath);
			zos = new ZipOutputStream(fos);
			// Deflater accepts only -1 to 9. Any other level throws, but only after the output
			// file has already been created.
			zos.setLevel(compressionLevel);

			// ZipEntry throws NullPointerException on a null name, which is the case for documents
			// built from a stream or byte array.
			zos.putNextEntry(new ZipEntry(getDocumentName()));
			zos.write(getDocumentBytes());
			zos.flush();

			// Each part is written only when it is present, so the archive may hold any subset of
			// signature, chain and time stamp.
			if (getSignatureBytes() != null) {
				zos.putNextEntry(new ZipEntry(ZIP_DIGISIGN_DIR + "/" + getDocumentName() + "/" + ZIP_SIGNATURE));
				zos.write(getSignatureBytes());
				zos.flush();
			}
			if (getChainBytes() != null) {
				zos.putNextEntry(new ZipEntry(ZIP_DIGISIGN_DIR + "/" + getDocumentName() + "/" + ZIP_CHAIN));
				zos.write(getChainBytes());
				zos.flush();
			}
			if (getTSRBytes() != null) {
				zos.putNextEntry(new ZipEntry(ZIP_DIGISIGN_DIR + "/" + getDocumentName() + "/" + ZIP_TSR));
				zos.write(getTSRBytes());
				zos.flush();
			}

		} catch (Exception e) {

			throw new Exception(e.getMessage(), e.getCause());

		} finally {
			if (zos != null) {
				zos.flush();
				zos.close();
			}

			if (fos != null) {
				fos.close();
			}
		}

	}

	/**
	 * Sets document contents
	 * 
	 * @param data
	 *            document contents
	 * @throws NoSuchAlgorithmException
	 */
	public void setDocumentBytes(byte[] data) throws NoSuchAlgorithmException {
		this.documentBytes = data;
	}

	/**
	 * Attempts to read document from stream
	 * 
	 * @param is
	 *            stream to read
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public void setDocumentBytes(InputStream is) throws IOException, NoSuchAlgorithmException {
		this.documentBytes = readStreamInByteArray(is);
	}

	/**
	 * Attempts to read document from file
	 * 
	 * @param fileName
	 *            to read
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public void setDocumentBytes(String fileName) throws IOException, NoSuchAlgorithmException {
		this.documentBytes = readStreamInByteArray(fileName);
	}

	/**
	 * Returns document contents
	 * 
	 * @return document bytes
	 */
	public byte[] getDocumentBytes() {
		return this.documentBytes;
	}

	/**
	 * Returns document contents
	 * 
	 * @return document base64 string
	 */
	public String getDocumentB64() {
		return Base64Utils.base64Encode(documentBytes);
	}

	/**
	 * Sets document name
	 * 
	 * @param name
	 *            document name
	 */
	public void setDocumentName(String name) {
		this.documentName = name;
	}

	/**
	 * Returns document name
	 * 
	 * @return document name
	 */
	public String getDocumentName() {
		return documentName;
	}

	/**
	 * Returns document buffer size
	 * 
	 * @return document buffer size
	 */
	public int getLength() {
		// Unlike describeDocument, this returns 0 for a missing document instead of throwing.
		if (documentBytes == null)
			return 0;
		return documentBytes.length;
	}

	/**
	 * Returns SHA1 message digest of document without separators
	 * 
	 * @return SHA1 digest
	 * @throws CryptException
	 */
	public String getSHA1Digest() throws CryptException {
		// The digest covers documentBytes as they are at call time. Nothing is cached.
		return DigestUtil.getMessageDigest(documentBytes, "SHA1");
	}

	/**
	 * Returns SHA1 message digest of document with user specified separators
	 * 
	 * @param separator
	 *            to use between bytes
	 * @return SHA1 digest
	 * @throws CryptException
	 */
	public String getSHA1Digest(char separator) throws CryptException {
		return DigestUtil.getMessageDigest(documentBytes, separator, "SHA1");
	}

	/**
	 * Returns SHA1 message digest of document as bytes
	 * 
	 * @return SHA1 digest
	 * @throws CryptException
	 */
	public byte[] getSHA1DigestBytes() throws CryptException {
		return DigestUtil.getMessageDigestBytes(documentBytes, "SHA1");
	}

	/**
	 * Returns MD5 message digest of document without separators
	 * 
	 * @return MD5 digest
	 * @throws CryptException
	 */
	public String getMD5Digest() throws CryptException {
		return DigestUtil.getMessageDigest(documentBytes, "MD5");
	}

	/**
	 * Returns MD5 message digest of document with user specified separators
	 * 
	 * @param separator
	 *            to use between bytes
	 * @return MD5 digest
	 * @throws CryptException
	 */
	public String getMD5Digest(char separator) throws CryptException {
		return DigestUtil.getMessageDigest(documentBytes, separator, "MD5");
	}

	/**
	 * Returns MD5 message digest of document as bytes
	 * 
	 * @return MD5 digest
	 * @throws CryptException
	 */
	public byte[] getMD5DigestBytes() throws CryptException {
		return DigestUtil.getMessageDigestBytes(documentBytes, "MD5");
	}

	public void setTSRBytes(byte[] TSRData) {
		this.tsrBytes = TSRData;
	}

	public void setTSRBytes(InputStream TSRStream) throws IOException {
		this.tsrBytes = readStreamInByteArray(TSRStream);
	}

	public void setTSRB64(String b64TSR) {
		// A null or empty string clears the time stamp. The other Base64 setters decode whatever
		// they receive.
		if (b64TSR == null || b64TSR.equals(""))
			this.tsrBytes = null;
		else
			this.tsrBytes = Base64Utils.base64Decode(b64TSR);
	}

	public void setTSRB64(InputStream b64TSRStream) throws IOException {
		// The stream text is decoded with the platform default charset. Base64 is ASCII, so this
		// works with any ASCII-compatible default.
		this.tsrBytes = Base64Utils.base64Decode(new String(readStreamInByteArray(b64TSRStream)));
	}

	public String getTSRB64() {
		return Base64Utils.base64Encode(tsrBytes);
	}

	public byte[] getTSRBytes() {
		return this.tsrBytes;
	}

	public void setChainBytes(byte[] chainData) {
		this.chainBytes = chainData;
	}

	public void setChainBytes(InputStream chainStream) throws IOException {
		this.chainBytes = readStreamInByteArray(chainStream);
	}

	public void setChainB64(String b64Chain) {
		this.chainBytes = Base64Utils.base64Decode(b64Chain);
	}

	public void setChainB64(InputStream b64ChainStream) throws IOException {
		this.chainBytes = Base64Utils.base64Decode(new String(readStreamInByteArray(b64ChainStream)));
	}

	public String getChainB64() {
		return Base64Utils.base64Encode(chainBytes);
	}

	public byte[] getChainBytes() {
		return this.chainBytes;
	}

	public void setSignatureBytes(byte[] signatureData) {
		this.signatureBytes = signatureData;
	}

	public void setSignatureBytes(InputStream signatureStream) throws IOException {
		this.signatureBytes = readStreamInByteArray(signatureStream);
	}

	public void setSignatureB64(String b64Signature) {
		this.signatureBytes = Base64Utils.base64Decode(b64Signature);
	}

	public void setSignatureB64(InputStream b64SignatureStream) throws IOException {
		this.signatureBytes = Base64Utils.base64Decode(new String(readStreamInByteArray(b64SignatureStream)));
	}

	public String getSignatureB64() {
		return Base64Utils.base64Encode(signatureBytes);
	}

	public byte[] getSignatureBytes() {
		return this.signatureBytes;
	}

}
