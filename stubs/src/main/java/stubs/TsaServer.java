package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Stand-in for an HTTP time-stamp authority, for tests and local runs only.
 * GET any path with ?sha1=&lt;hex&gt; answers with a DER time-stamp token (CMS ContentInfo) over
 * that SHA-1 digest, signed by a key and certificate made at start. The certificate carries the
 * critical extended key usage timeStamping. It also answers absolute-form requests, so its port
 * can stand in for an HTTP proxy in front of it.
 * Usage: TsaServer &lt;port&gt; &lt;certificate output file&gt;
 */
public class TsaServer {

    private static final String POLICY_OID = "1.2.3.4.1";

    private final KeyPair keyPair;
    private final X509Certificate certificate;
    private final HttpServer server;
    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

    public TsaServer(int port) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        keyPair = kpg.generateKeyPair();

        X509V3CertificateGenerator cg = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=Local TSA, O=Stand-in");
        cg.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        cg.setIssuerDN(name);
        cg.setSubjectDN(name);
        cg.setNotBefore(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
        cg.setNotAfter(new Date(System.currentTimeMillis() + 3650L * 24 * 3600 * 1000));
        cg.setPublicKey(keyPair.getPublic());
        cg.setSignatureAlgorithm("SHA256withRSA");
        cg.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        certificate = cg.generate(keyPair.getPrivate(), "BC");

        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * An RFC 3161 authority takes a DER TimeStampReq in a POST body and answers with a
     * TimeStampResp holding a status and the token. This stub answers any method, ignores the
     * body, reads only the sha1 query value and returns the bare token under the
     * application/timestamp-reply type.
     */
    private void handle(HttpExchange ex) throws IOException {
        byte[] body;
        int status = 200;
        try {
            body = stamp(hexDigest(ex.getRequestURI().getRawQuery()));
        } catch (IllegalArgumentException e) {
            status = 400;
            body = e.getMessage().getBytes("UTF-8");
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes("UTF-8");
        }
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/timestamp-reply" : "text/plain");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** The sha1 query value as 20 bytes; hex without its leading zeros is padded to 40 digits. */
    static byte[] hexDigest(String query) {
        String hex = null;
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith("sha1=")) hex = part.substring(5);
            }
        }
        if (hex == null || hex.isEmpty() || hex.length() > 40 || !hex.matches("[0-9a-fA-F]+")) {
            throw new IllegalArgumentException("Expected ?sha1=<hex digest>");
        }
        while (hex.length() < 40) hex = "0" + hex;
        byte[] digest = new byte[20];
        for (int i = 0; i < 20; i++) {
            digest[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return digest;
    }

    private synchronized byte[] stamp(byte[] sha1) throws Exception {
        TimeStampRequest request = new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA1, sha1);
        TimeStampTokenGenerator gen = new TimeStampTokenGenerator(keyPair.getPrivate(), certificate, TSPAlgorithms.SHA1, POLICY_OID);
        return gen.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date(), "BC").getEncoded();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: TsaServer <port> <certificate output file>");
            System.exit(1);
        }
        TsaServer tsa = new TsaServer(Integer.parseInt(args[0]));
        try (FileOutputStream fos = new FileOutputStream(args[1])) {
            fos.write(tsa.getCertificate().getEncoded());
        }
        System.out.println("TSA listening on port " + tsa.getPort() + ", certificate in " + args[1]);
    }
}
