/*
 * Rebuilds an RFC 3161 time-stamp response around a stored time-stamp token so the token can be
 * checked against a document's SHA-1 digest and against TSA certificates loaded from the database.
 * Either constructor calls init, which builds a matching request and the response and token
 * fields; every later method reads those fields. formatGenTime and the getGenTime accessors read
 * the token's generation time and accuracy. validateDocument checks the token's message imprint
 * against the request. validateCertificate accepts the token when at least one trusted TSA
 * certificate verifies its signature.
 */
package com.fenvidor.utils.DigitalSignature;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.naming.NamingException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.GenTimeAccuracy;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Walidator odpowiedzi TimeStamping Authority
 */
public class TSRValidator
{
	/**
	 * Built locally from the caller's digest rather than read from the TSA, so validateDocument
	 * can compare the token's imprint with it.
	 */
	private TimeStampRequest request;
  private TimeStampResponse tsResponse;
  private TimeStampToken token;
	
  public TSRValidator(SignedDocument document) throws TSPException, IOException, CryptException
  {
  	init(document.getTSRBytes(), document.getSHA1DigestBytes()); 	
  }
  
  public TSRValidator(byte[] tsrData, byte[] digestBytes) throws TSPException, IOException
  {  	
  	init(tsrData, digestBytes);
  }
  
  private void init(byte[] tsrData, byte[] digestBytes) throws TSPException, IOException
  {
  	TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator(); 
  	// Only the SHA-1 algorithm and digest are set; no nonce is added, so the check in
  	// validateDocument turns on the hash algorithm and imprint.
  	this.request = reqGen.generate(TSPAlgorithms.SHA1, digestBytes);
  	
  	ASN1InputStream asn1In = new ASN1InputStream(tsrData);
  	DERObject derObject = asn1In.readObject();
    // tsrData is expected to hold the token's CMS ContentInfo alone, not a full TimeStampResp; if
    // the top-level ASN.1 object is not a sequence, this cast throws ClassCastException.
    ContentInfo ci = new ContentInfo((ASN1Sequence)derObject);
    // Status 0 is "granted" in RFC 3161, so wrapping the stored token in a granted response lets
    // TimeStampResponse accept it and hand back the token.
    PKIStatusInfo pkinfo = new PKIStatusInfo(0);
    
    TimeStampResp tsres = new TimeStampResp(pkinfo, ci);
 	  this.tsResponse = new TimeStampResponse(tsres);
    
  	this.token = tsResponse.getTimeStampToken();  	  
  }
  
  // ---------------------------------------------------------
  
  public String formatGenTime(boolean includeMs)
  {
  	// Uses a date-time pattern with a literal T and '.' as the separator between the seconds and
  	// the accuracy parts.
  	return formatGenTime("yyyy-MM-dd'T'HH:mm:ss", includeMs, ".");
  }
  
  public String formatGenTime(String format, boolean includeMs, String msSep)
  {
  	SimpleDateFormat sdf = new SimpleDateFormat(format);
  	String res = sdf.format(token.getTimeStampInfo().getGenTime());
  	
  	if (includeMs)  
  	{
  		// Appends the accuracy fields from the token, not the fraction of the time itself, and
  		// without padding: with millis 5, micros 0 and "." the suffix is ".5.0".
  		res += msSep+getGenTimeMillis() + msSep + getGenTimeMicros();
  	}
  	return res;
  }
  
  public Date getGenTime()
  {
  	return token.getTimeStampInfo().getGenTime();
  }
  
  public int getGenTimeSeconds()
  {
  	GenTimeAccuracy accuracy = token.getTimeStampInfo().getGenTimeAccuracy();
  	// The accuracy field is optional in a token; when it is absent this method and the two below
  	// return 0.
  	return (accuracy == null ? 0 : accuracy.getSeconds());
  }
  
  public int getGenTimeMillis()
  {
  	GenTimeAccuracy accuracy = token.getTimeStampInfo().getGenTimeAccuracy();
  	return (accuracy == null ? 0 : accuracy.getMillis());
  }
  
  public int getGenTimeMicros()
  {
   	GenTimeAccuracy accuracy = token.getTimeStampInfo().getGenTimeAccuracy();
  	return (accuracy == null ? 0 : accuracy.getMicros());
  }
  
  /**
   * Walidacja dokumentu
   * @throws TSPException
   * @throws IOException
   */
  public void validateDocument() throws TSPException, IOException
  {
  	// Throws TSPException when the token's hash algorithm or message imprint does not match the
  	// request built in init.
  	tsResponse.validate(request);    
  }
  
  /**
   * Walidacja certyfikatu TSA - w kontekście podajemy nazwę JNDI oraz schemat bazy danych
   * @param jndiName
   * @param schemaName
   * @throws NamingException
   * @throws SQLException
   * @throws GeneralSecurityException
   * @throws IOException
   */
  public void validateCertificate(String jndiName, String schemaName) throws NamingException, SQLException, GeneralSecurityException, IOException
  {   
  	// The trusted TSA list comes from the given JNDI data source and schema; an empty list leaves
  	// valid false and ends in the exception below.
  	ArrayList<X509CertExt> tsaTrustedCerts = DBCertificates.listTSACerts(jndiName, schemaName);

  	// The "BC" provider name used below must be registered; adding it again on later calls has no
  	// effect, because addProvider skips a provider that is already installed.
  	Security.addProvider(new BouncyCastleProvider());
  	
  	boolean valid = false;
  	String exceptionMsg = "";
  	
  	// Each certificate is tried even after a match; a failure only adds its message to the list,
  	// so one verifying certificate is enough.
  	for(int i = 0; i < tsaTrustedCerts.size(); i++)  
  	{
  		try
  		{
  			token.validate(tsaTrustedCerts.get(i).getCertificate(), "BC");
  			valid = true;
  		} 
  		catch(Exception e)
  		{
  			exceptionMsg+=e.getMessage()+", ";
  		}
  	}
  		  	  	
    if(!valid)
    {
  		// The message lists the failure text of every rejected certificate, separated by commas.
  		throw new IOException("Niezweryfikowano certyfikatu urzędu znacznika czasu! ("+exceptionMsg+")");
  	}
  	  	    
    return;
  }
     
  // -----------------------------------------------------------------
  public static void main(String[] args)
  {
  }
  // ----------------------------------------------------------------
}
