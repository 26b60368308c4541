/*
 * Parses a single X.509 certificate from a stream, raw bytes or a Base64 string and derives
 * readable facts from it: common name, serial, key algorithm and size, MD5 and SHA-1 fingerprints,
 * and key usages. A second group of fields comes from one database row through
 * initUserCertDBDataFromResultSet and records when the certificate was registered, approved or
 * revoked. toString renders both groups as Polish plain text. toHTMLType1 renders them as HTML
 * fragments with CSS classes OK, WARNING and ALERT. It prints the database part only when the
 * insert date was loaded. Until the row is read, the database fields stay null, false or 0.
 */
package com.fenvidor.utils.DigitalSignature;

import com.fenvidor.utils.Base64Utils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Obiekt na JavaBeans'ach udostępniający informacje o certyfikacie X509
 */
public class X509CertExt
{
  // ============================================================
  private static final String X509_CERTIFICATE_TYPE = "X.509";
  
  // Indeks bitow w tablicy keyUsage (dla rozszerzen X509v3) - 9 bitów:
  //	digitalSignature        (0),
  //	nonRepudiation          (1),
  //	keyEncipherment         (2),
  //	dataEncipherment        (3),
  //	keyAgreement            (4),
  //	keyCertSign             (5),
  //	cRLSign                 (6),
  //	encipherOnly            (7),
  //	decipherOnly            (8) }  
	private static final int KEY_USAGE_DIGITAL_SIGNATURE = 0;
	/**
	 * These indices match positions in the boolean array from X509Certificate.getKeyUsage, so
	 * describeUsage can index that array directly.
	 */
	private static	final int KEY_USAGE_NON_REPUDIATION = 1;
	private static	final int KEY_USAGE_KEY_ENCIPHERMENT = 2;
	private static	final int KEY_USAGE_DATA_ENCIPHERMENT = 3;
	private static	final int KEY_USAGE_KEY_AGREEMENT = 4;
	private static	final int KEY_USAGE_CERT_SIGN = 5;
	private static	final int KEY_USAGE_CRL_SIGN = 6;
	private static	final int KEY_USAGE_ENCIPHER_ONLY = 7;
	private static	final int KEY_USAGE_DECIPHER_ONLY = 8;
    
  /**
   * Set once by init in every constructor; all getters and renderers read it and assume it is
   * non-null.
   */
  private X509Certificate cert;
 
  // -------------------- Pola z bazy danych --------------------------------------
  private int db_kod;
 	/**
 	 * Dates and the two Integer user codes stay null when their column is SQL NULL; db_kod and
 	 * db_podpisano_aneks_tech have no null state.
 	 */
 	private Date db_data_wstawienia; 	
 	private Date db_dopuszczenie_data; 
 	private Integer db_dopuszczenie_users_kod;
 	private String db_dopuszczenie_info;
 	private boolean db_podpisano_aneks_tech; 
 	private Date db_odwolanie_data;
 	private Integer db_odwolanie_users_kod; 
 	private String db_odwolanie_info;
 	// ------------------------------------------------------------------------------
 	
 	private String localAlias;
 	   
  /**
   * Wewnętrzna metoda wczytująca certyfikat ze strumienia
   *
   */
  private void init(InputStream certStream) throws GeneralSecurityException
  {
  	// generateCertificate reads one certificate, DER or PEM, from the current stream position and
  	// throws CertificateException, a GeneralSecurityException, on bad input.
  	CertificateFactory factory = CertificateFactory.getInstance(X509_CERTIFICATE_TYPE); 	
    cert = (X509Certificate)factory.generateCertificate(certStream);      
  }
  
  /**
   * init does not close the stream, so the caller keeps ownership and must close it.
   */
  public X509CertExt(InputStream certStream) throws GeneralSecurityException
  {
  	init(certStream);      
  }
      
  public X509CertExt(byte[] certData) throws GeneralSecurityException
  {
  	ByteArrayInputStream stream = null;
    try 
    {
	    // A null array makes this constructor throw NullPointerException; stream then stays null
	    // and the finally block skips the close.
	    stream = new ByteArrayInputStream(certData);
	    init(stream);    
    } 
	  finally 
	  {
	    if(stream != null)
	    {
	      try 
	      {
	        stream.close();
	      } 
	      catch(IOException e) 
	      {
	        e.printStackTrace();
	      }
	      stream = null;
	    }
	  }
  }
       
  public X509CertExt(String b64CertData) throws GeneralSecurityException
  {
  	ByteArrayInputStream stream = null;
    try 
    {
	    // The string is decoded before parsing, so it must hold the Base64 form of the
	    // certificate's encoding.
	    stream = new ByteArrayInputStream(Base64Utils.base64Decode(b64CertData));
	    init(stream);    
    } 
	  finally 
	  {
      if(stream != null)
      {
        try
        {
          stream.close();
        } 
        catch(IOException e) 
        {
        	e.printStackTrace();
        }
        stream = null;
      }
    }
  }
   
  // ---------- Gettery ---------------------------------------------- 
  public String getVersionString()
  {
    // getVersion returns 1 to 3, so a v3 certificate yields "V3".
    return "V"+cert.getVersion(); 
  }
  
  public String getCommonName()
  {
  	// Parses the subject DN's string form with the package's X500Name class rather than reading
  	// the CN attribute from the certificate directly.
  	X500Name name = new X500Name(cert.getSubjectDN().toString());
  	return name.getCommonName();
  }
  
  public String getSerialNumberString()
  {
  	// Passes the serial's two's-complement bytes from BigInteger.toByteArray, which can start with
  	// an extra zero byte, with ':' as the separator.
  	return DigestUtil.bytesToBigIntegerString(cert.getSerialNumber().toByteArray(),':');
  }
  
  /**
   * Checks if public key is of type DSA/RSA and returns its length
   * 
   * @return
   * @throws CryptException
   * @throws NoSuchAlgorithmException
   * @throws InvalidKeySpecException
   */
  public int getPublicKeyLength() throws CryptException, NoSuchAlgorithmException, InvalidKeySpecException
  {
  	PublicKey pubKey = cert.getPublicKey();  	
  	String alg = pubKey.getAlgorithm();
  	
  	if(alg.equals("RSA"))
  	{
    	// The key is turned into a key spec so the modulus can be read; for a positive BigInteger
    	// the binary string length equals the bit length, e.g. a modulus of 11 gives "1011", which
    	// is 4.
    	KeyFactory keyFact = KeyFactory.getInstance(alg);
    	RSAPublicKeySpec keySpec = keyFact.getKeySpec(pubKey, RSAPublicKeySpec.class);
    	BigInteger modulus = keySpec.getModulus();
    	return modulus.toString(2).length();
  	}
  	else if(alg.equals("DSA"))
  	{
  		KeyFactory keyFact = KeyFactory.getInstance(alg);
    	DSAPublicKeySpec keySpec = keyFact.getKeySpec(pubKey, DSAPublicKeySpec.class);
    	// DSA key size is taken as the bit length of the prime p, the same way as the RSA modulus
    	// above.
    	BigInteger prime = keySpec.getP(); // prime  		
    	return prime.toString(2).length();    	  	  
  	}
  	else
  	{
  	  // Any other algorithm, for example EC, ends here, so callers must expect this exception.
  	  throw new NoSuchAlgorithmException("Not supported algorithm: "+alg);
  	} 	
  }
  
  /**
   * Returns public key algorithm and length (or '?' if unable to determine)
   * 
   * @return
   */
  public String getPublicKeyInfo()
  {
    String sizeInfo = "?";
    try
    {
      // Any failure, including an unsupported algorithm, is swallowed and the size stays "?",
      // giving e.g. "EC (?)" as against "RSA (2048 Bits)".
      sizeInfo = getPublicKeyLength()+" Bits";
    }
    catch(Exception e)
    {
    }
    
  	return cert.getPublicKey().getAlgorithm() + " ("+sizeInfo+")";
  }
  
  public String getMd5Fingerprint() throws CryptException
  {
  	byte[] certBytes;
  	try
  	{
  	  // The digest covers the certificate's DER encoding; an encoding failure is rethrown as
  	  // CryptException, keeping the cause.
  	  certBytes = cert.getEncoded();
  	}
  	catch(CertificateEncodingException e)
  	{
  		throw new CryptException("Certificate encoding exception!",e);
  	}
  	return DigestUtil.getMessageDigest(certBytes, ':', "MD5");
  }
  
  public String getSha1Fingerprint() throws CryptException
  {
  	byte[] certBytes;
  	try
  	{
  	  certBytes = cert.getEncoded();
  	}
  	catch(CertificateEncodingException e)
  	{
  		throw new CryptException("Certificate encoding exception!",e);  		
  	}
  	// Same as the MD5 fingerprint, with "SHA1" as the digest algorithm name.
  	return DigestUtil.getMessageDigest(certBytes, ':', "SHA1");  	
  }
  
  public X509Certificate getCertificate() 
  { 
  	return cert; 
  }
    
  // ----------- Informacje o certyfikacie z bazy danych -----------------------------
  public void initUserCertDBDataFromResultSet(ResultSet resultSet) throws SQLException
  {
  	// Reads the row the cursor is on now; the caller must have moved the cursor to a row first,
  	// e.g. with next().
  	localAlias = resultSet.getString("LOCAL_ALIAS");
  	db_kod = resultSet.getInt("kod");
  	db_data_wstawienia = rsTimestampToDate(resultSet, "data_wstawienia");
  	db_dopuszczenie_data = rsTimestampToDate(resultSet, "dopuszczenie_data");
  	// getInt returns 0 for SQL NULL, so wasNull must come directly after it; a read of any other
  	// column between them would check the wrong column.
  	db_dopuszczenie_users_kod = new Integer(resultSet.getInt("dopuszczenie_users_kod")); 
  	if(resultSet.wasNull()) db_dopuszczenie_users_kod = null;
  	db_dopuszczenie_info = resultSet.getString("dopuszczenie_info");
  	// True only when the column holds exactly 1; NULL reads as 0 and so gives false.
  	db_podpisano_aneks_tech = (resultSet.getInt("podpisano_aneks_tech") == 1);  	
  	
  	db_odwolanie_data = rsTimestampToDate(resultSet, "odwolanie_data");  	
  	db_odwolanie_users_kod = new Integer(resultSet.getInt("odwolanie_users_kod"));
  	if(resultSet.wasNull()) db_odwolanie_users_kod = null;
  	db_odwolanie_info = resultSet.getString("odwolanie_info");
  }
  
  private static Date rsTimestampToDate(ResultSet resultSet, String fieldName) throws SQLException
  {
  	// Both checks lead to null; only a real value is copied into a plain Date with its
  	// milliseconds kept.
  	Timestamp ts = resultSet.getTimestamp(fieldName);
  	if(resultSet.wasNull() || (ts == null))
  	{
  		return null;
  	}
  	else
  	{
  		return new Date(ts.getTime());
  	}
  }
  
  public int getDb_kod()
  {
		return db_kod;
	}
  
  public Date getDb_data_wstawienia() 
  {
		return db_data_wstawienia;
	}
  
  public Date getDb_dopuszczenie_data() 
  {
		return db_dopuszczenie_data;
	}
  
  public Integer getDb_dopuszczenie_users_kod() 
  {
		return db_dopuszczenie_users_kod;
	}
  
  public String getDb_dopuszczenie_info() 
  {
		return db_dopuszczenie_info;
	}
  
  public boolean isDb_podpisano_aneks_tech()
  {
		return db_podpisano_aneks_tech;
	}
  
  public Date getDb_odwolanie_data() 
  {
		return db_odwolanie_data;
	}
  
  public Integer getDb_odwolanie_users_kod()
  {
		return db_odwolanie_users_kod;
	}
  
  public String getDb_odwolanie_info() 
  {
		return db_odwolanie_info;
	}
  
  /**
   * Opisuje przeznaczenie klucza publicznego na podstawie pola keyUsage certyfikatu
   * 
   * @return
   * @throws IOException 
   */
  public String describeUsage() throws IOException
  {
  	StringBuffer res = new StringBuffer();
  	// getKeyUsage returns null when the certificate has no keyUsage extension; that case is
  	// reported as no purposes.
  	boolean certKeyUsage[] = cert.getKeyUsage();
  	
  	res.append("\nCertificate purposes (public key usages): ");
  	
  	if(certKeyUsage != null)
  	{
  		// Each set bit adds its own line, so a certificate with bits 0 and 5 set lists
  		// digitalSignature and keyCertSign in that order.
  		if(certKeyUsage[KEY_USAGE_DIGITAL_SIGNATURE])
  		{
  			res.append("\n[digitalSignature] - verify digital signatures ");
  		}
  	
  		if(certKeyUsage[KEY_USAGE_NON_REPUDIATION])
  		{
  			res.append("\n[nonRepudiation] - verify non-repudiation ");
  		}
  	
  		if(certKeyUsage[KEY_USAGE_KEY_ENCIPHERMENT])
  		{
  			res.append("\n[keyEncipherment] - encipher keys for transport ");
  		}
  	
  		if(certKeyUsage[KEY_USAGE_DATA_ENCIPHERMENT])
  		{
  			res.append("\n[dataEncipherment] - encipher user data ");
  		}
  	
  		if(certKeyUsage[KEY_USAGE_KEY_AGREEMENT])
  		{
  			res.append("\n[keyAgreement] - use for key agreement ");
  		}
    
  		if(certKeyUsage[KEY_USAGE_CERT_SIGN])
  		{
  			res.append("\n[keyCertSign] - verify signatures on certificates ");
  		}
    
  		if(certKeyUsage[KEY_USAGE_CRL_SIGN])
  		{
  			res.append("\n[cRLSign] - verify signatures on CRLs ");  
  		}
    
  		if(certKeyUsage[KEY_USAGE_ENCIPHER_ONLY])
  		{
  			res.append("\n[encipherOnly] - encipher during key agreement ");
  		}
    
  		if(certKeyUsage[KEY_USAGE_DECIPHER_ONLY])
  		{
  			res.append("\n[decipherOnly] - decipher during key agreement ");
  		}
  	} 
  	else
  	{
  		res.append("\n[No purposes defined] ");
  	}
  	return res.toString();
  }
  
  // ------------- Wypisywanie -------------------------------------------------------------------
  @Override
  public String toString()
  {
  	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    StringBuffer res = new StringBuffer();
    res.append("\nPowszechna nazwa certyfikowanego podmiotu: "+getCommonName());    
    res.append("\nCertyfikowany podmiot: "+cert.getSubjectDN().toString());
    res.append("\nWystawca certyfikatu: "+cert.getIssuerDN().toString());
    res.append("\nWersja certyfikatu: "+getVersionString());
    res.append("\nNumer seryjny certyfikatu: "+getSerialNumberString());
    res.append("\nAlgorytm podpisu: "+cert.getSigAlgName());
    res.append("\nCertyfikat ważny od: "+df.format(cert.getNotBefore()));
    res.append("\nCertyfikat ważny do: "+df.format(cert.getNotAfter()));
    res.append("\nKlucz publiczny:  "+ getPublicKeyInfo());
    try
    {
	    // The signature algorithm name picks which fingerprint to show: SHA1withRSA gives only
	    // SHA-1, MD5withRSA gives only MD5, and any other name gives both.
	    if (cert.getSigAlgName().startsWith("SHA1"))
	    {
	    	res.append("\nOdcisk palca SHA-1: "+getSha1Fingerprint());
	    }
	    else if (cert.getSigAlgName().startsWith("MD5"))
	    {
	    	res.append("\nOdcisk palca MD5: "+getMd5Fingerprint());
	    }
	    else
	    {
	    	res.append("\nOdcisk palca SHA-1: "+getSha1Fingerprint());
	    	res.append("\nOdcisk palca MD5: "+getMd5Fingerprint()+"\n");
	    }	    
    }
    catch(Exception e)
    {	
    }
    res.append("\n=== Rozszerzone dane ===");
    res.append("\nLokalny alias certyfikatu: "+getLocalAlias());
    res.append("\ndb_kod: "+db_kod);
    // Only the insert date goes through df; the approval and revocation dates below print with
    // Date.toString, and a null value prints as "null".
    res.append("\ndb_data_wstawienia: "+(db_data_wstawienia == null ? null : df.format(db_data_wstawienia)));
    res.append("\ndb_dopuszczenie_data: "+db_dopuszczenie_data);
    res.append("\ndb_dopuszczenie_users_kod: "+db_dopuszczenie_users_kod);
    res.append("\ndb_dopuszczenie_info: "+db_dopuszczenie_info);
    res.append("\ndb_podpisano_aneks_tech: "+db_podpisano_aneks_tech);
    res.append("\ndb_odwolanie_data: "+db_odwolanie_data);
    res.append("\ndb_odwolanie_users_kod: "+db_odwolanie_users_kod);
    res.append("\ndb_odwolanie_info: "+db_odwolanie_info);
    
    return res.toString();    
  }
  
  // Zamiana znaków specjalnych HTML na encje
  private static String escapeHtml(String text)
  {
  	// Null passes through unchanged; otherwise the five markup characters become entities, e.g.
  	// "a<b & 'c'" gives "a&lt;b &amp; &#39;c&#39;".
  	if(text == null) return null;
  	StringBuffer out = new StringBuffer();
  	for(int i = 0; i < text.length(); i++)
  	{
  		char c = text.charAt(i);
  		switch(c)
  		{
  			case '<': out.append("&lt;"); break;
  			case '>': out.append("&gt;"); break;
  			case '&': out.append("&amp;"); break;
  			case '"': out.append("&quot;"); break;
  			case '\'': out.append("&#39;"); break;
  			default: out.append(c);
  		}
  	}
  	return out.toString();
  }
  
  public String toHTMLType1()
  {
  	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  	StringBuffer res = new StringBuffer();	
  	
    res.append("\n<div class='certificate'>");    
    res.append("\n<div class='dataLevel1'>");
    // Alias, common name and revocation text go through escapeHtml because they can hold markup
    // characters; numbers and formatted dates are inserted as they are.
    res.append("\n<h1>Certyfikat o lokalnym aliasie \""+escapeHtml(getLocalAlias())+"\"</h1>");
	res.append("\n<div class='dataLevel2'>");
	res.append("\n<h1>Identyfikacja certyfikatu</h1>");
	res.append("\n<li>Nazwa certyfikatu (CN): "+escapeHtml(getCommonName()));  
	res.append("\n<li>Wersja certyfikatu: "+getVersionString());
	res.append("\n<li>Numer seryjny certyfikatu: "+getSerialNumberString());
	
	try
	{
	   	res.append("\n<li>Odcisk SHA-1: "+getSha1Fingerprint());	   	
	   	res.append("\n<li>Odcisk MD5: "+getMd5Fingerprint()+"\n");
	}
	catch(Exception e)
	{
	    res.append("\n<li class='ALERT'>Wystąpił błąd podczas ustalania odcisków: "+e.getMessage());	
	}
	res.append("\n</div>");
	
	res.append("\n<div class='dataLevel2'>");
	res.append("\n<h1>Ważność certyfikatu</h1>");
	try
	{
		// Checks the validity period against the current clock; an expired or not-yet-valid
		// certificate adds a line but rendering still goes on.
		cert.checkValidity();
	}
	catch(CertificateExpiredException e)
	{
		res.append("<li class='ALERT'>Certyfikat wygasł!");			
	}
	catch(CertificateNotYetValidException e)
	{	
		// Seconds until notBefore, cut down by integer division: 90,500 ms ahead gives 90.
		long deltas = (cert.getNotBefore().getTime() - (new Date()).getTime()) / 1000;
		res.append("<li class='WARNING'>Certyfikat uzyska ważność za "+deltas+" sekund.");		
	}	
	res.append("\n<li>Data uzyskania ważności: "+df.format(cert.getNotBefore()));
    res.append("\n<li>Data wygaśnięcia ważności: "+df.format(cert.getNotAfter()));    
    res.append("\n</div>"); // dataLevel2
    res.append("\n</div>"); // dataLevel1
    
    // The insert date acts as the mark that the database row was loaded, so a certificate built
    // only from bytes gets no extended section and no revoke button.
    if(db_data_wstawienia != null)
    {    	
      res.append("\n<div class='dataLevel1'>");
      res.append("\n<h1>Dane rozszerzone</h1>");
      
 	  res.append("\n<div class='dataLevel2'>");
 	  res.append("\n<li>Wewnętrzny identyfikator: "+db_kod);
      res.append("\n<li>Data zgłoszenia: "+df.format(db_data_wstawienia));
      
      // Revocation takes precedence: a revocation date gives ALERT whether or not an approval date
      // exists, and a certificate with neither date gets WARNING.
      if((db_dopuszczenie_data != null) && (db_odwolanie_data == null))
      {
      	res.append("\n<li class='OK'>Certyfikat dopuszczony do użycia z dniem: "+df.format(db_dopuszczenie_data));
      }
      else if((db_odwolanie_data != null))
      {
      	res.append("\n<li class='ALERT'>Certyfikat został odwołany z dniem: "+df.format(db_odwolanie_data)+" ("+escapeHtml(db_odwolanie_info)+")");	
      }
      else
      {
      	res.append("\n<li class='WARNING'>Certyfikat nie został jeszcze dopuszczony do użycia");
      }
      
      if(db_podpisano_aneks_tech)
      {
      	res.append("\n<li class='OK'>Certyfikat został zatwierdzony aneksem technicznym");
      }
      else
      {
      	res.append("\n<li class='WARNING'>Certyfikat nie został zatwierdzony aneksem technicznym");
      }     
      res.append("\n</div>"); // dataLevel2
      res.append("\n</div>"); // dataLevel1
      // The button calls a revoke function that the page hosting this HTML must provide, passing
      // db_kod as its id.
      res.append("\n<div class='oper'><input type='button' class='btnc' onClick='revoke("+db_kod+")' value='Wycofaj certyfikat'>"
      		     +" </div>");
    }    
    res.append("\n</div>"); // certificate
     
  	return res.toString();
  }
  
  /**
   * Analizowanie certyfikatu
   * 
   * @param args
   */
  public static void main(String[] args)
  {
    try
    {
      // Reads a certificate from a fixed local file path and prints the plain-text report; any
      // failure only prints a stack trace.
      FileInputStream fileStream = new FileInputStream("C:\\Documents and Settings\\someuser\\sample.signed.cer");
      X509CertExt ext = new X509CertExt(fileStream);
      System.out.print(ext.toString());
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }    
  }

	public void setLocalAlias(String localAlias) {
		this.localAlias = localAlias;
	}

	public String getLocalAlias() {
		return localAlias;
	}

	/**
	 * Lets a caller set the id without loading a database row; toHTMLType1 still needs the insert
	 * date before it prints it.
	 */
	public void setDb_kod(int db_kod) {
		this.db_kod = db_kod;
	}

  
}
