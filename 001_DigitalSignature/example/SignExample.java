import com.fenvidor.utils.DigitalSignature.SignedDocument;
import com.fenvidor.utils.DigitalSignature.TSRValidator;
import com.fenvidor.utils.DigitalSignature.X509CertExt;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.zip.Deflater;

/**
 * Signs a file with a PKCS#12 keystore, time-stamps it at an HTTP TSA, validates the token,
 * prints the document and the signer's certificate and saves everything to a ZIP.
 * Usage: SignExample keystore.p12 password alias file tsaUrl out.zip
 */
public class SignExample {
    public static void main(String[] args) throws Exception {
        SignedDocument sd = new SignedDocument(args[3]);
        sd.signPKCS12(args[0], args[1].toCharArray(), args[2]);
        // The second argument is passed as null here.
        sd.signHttpTsa(args[4], null);

        // Built only after stamping, because it is given sd with the token already stored in it.
        TSRValidator validator = new TSRValidator(sd);
        validator.validateDocument();
        System.out.println("Time stamp valid, generated " + validator.formatGenTime(false));
        // describeDocument separates its lines with <br>, so they are turned into line breaks for
        // the console.
        System.out.println(sd.describeDocument().replace("<br>", "\n"));

        // The CertPath lists the signer's certificate first, so get(0) is the signer.
        Certificate signer = CertificateFactory.getInstance("X.509")
                .generateCertPath(new ByteArrayInputStream(sd.getChainBytes()), "PkiPath").getCertificates().get(0);
        System.out.println(new X509CertExt(signer.getEncoded()));

        sd.saveToZip(args[5], Deflater.BEST_COMPRESSION);
        System.out.println("Saved " + args[5]);
    }
}
