/*
 * Downloads files from an FTP directory into a local directory, commits each local copy and
 * archives the remote originals. Files are listed with the source dialogue's mask, and each listed
 * name is mapped through the source transforms to the data file to fetch. The local copy is
 * committed by a separate commit file or by renaming a temporary file, depending on the
 * destination dialogue. The remote file is then moved into the archive subdirectory. A file the
 * server refuses to send is moved to the error subdirectory; any other failure aborts the run.
 */
package infinite.transnet.transmitter;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.fenvidor.net.URL;
import com.fenvidor.net.URLSyntaxException;

import infinite.transnet.Logger;
import infinite.transnet.TransportData;
import infinite.transnet.TransportException;
import infinite.transnet.parsers.ConfigData;
import infinite.transnet.parsers.ConfigDestTransDlg;
import infinite.transnet.parsers.ConfigSrcTransDlg;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class FTP2LocalDirTransmitter {
    
    private Logger logger;
    private ConfigData config;
    private TransportData td;
    private ConfigSrcTransDlg cstd;
    private ConfigDestTransDlg cdtd;
    
    private String module = "FTP2LocalDirTransmitter";
    private String ctrlTimeStamp = "";
    
    /**
     * Sets no fields; execute relies on the logger, config, transport data and dialogues that the
     * three-argument constructor sets.
     */
    public FTP2LocalDirTransmitter() {
    }
    
    public FTP2LocalDirTransmitter(Logger logger, ConfigData config, TransportData td) {
	super();
	ctrlTimeStamp = TransmitterHelper.getCtrlTimeStamp();
	this.logger = logger;
	this.config = config;
	this.td = td;
	this.cstd = config.getSrcTransDlg(td.getSrcParams().getTransDlgId());
	this.cdtd = config.getDestTransDlg(td.getDestParams().getTransDlgId());
    }
    
    public Vector<String> execute() throws IOException, FTPException, URLSyntaxException, TransportException {
	return moveFTPDir2LocalDir(logger, 
	        		   td.getSrcParams().getUrl(), 
	        		   td.getSrcParams().getPassword(),
	        		   td.getSrcParams().isActiveMode(),
	        		   td.getSrcParams().isBinaryTransfer(),
	        		   td.getSrcParams().getSecurity(),
	        		   td.getDestParams().getUrl());
    }

    /**
     * Returns the absolute local paths of the files fetched; files moved to the error directory
     * are not included.
     */
    private Vector<String> moveFTPDir2LocalDir(Logger logger, String srcStrUrl, String srcPassword, 
	    				       boolean activeMode, boolean binaryTransfer, int srcSecurity, String destStrUrl) 
	    				       throws IOException, FTPException, URLSyntaxException, TransportException {
	Vector<String> res = new Vector<String>();
	String wrongUrl = "";
	try {
		
	    URL srcUrl;
	    String host;
	    int port;
	    String user;
	    String remoteDir;

	    // wrongUrl tracks which URL is being parsed, so a syntax error names the source or the
	    // destination URL correctly.
	    wrongUrl =  srcStrUrl;
	    srcUrl = new URL(srcStrUrl);
	    port=srcUrl.getPort();
	    // A URL without an explicit port (-1) falls back to the scheme's default port.
	    if ( port == -1 ) port = srcUrl.getDefaultPort();
	    host=srcUrl.getHost();
	    user=srcUrl.getUserInfo();
	    remoteDir=srcUrl.getDirectory();
	
	    if ( srcSecurity>0 ) {
		user = user + "@" + host + ":" + port;
		host = config.tlsWrapHost;
		port = config.tlsWrapPort;
	    }
	    
	    URL destUrl;
	    wrongUrl = destStrUrl;
	    destUrl = new URL(destStrUrl);
	    
	    //--- destination URL preparation ---
	    String destDirPath = destUrl.getDirectory();
	    File destDir = new File(destDirPath);
	    destDirPath = destDir.getAbsolutePath();
	    destDir.mkdirs(); // creates all necessary directories

	    //--- FTP client starting ---
	    FTPClient ftp = new FTPClient();
	    ftp.setTimeout(180000); // set data connection timeout to 3 mins
	
	    ftp.setRemoteHost(host);
	    // Port 0 leaves the client's own default port in place.
	    if ( port != 0 ) ftp.setRemotePort(port);
	    ftp.setTimeout(180000);
	    logger.writeInfo(module, "Connecting to FTP server (connect mode: " + (activeMode?"ACTIVE":"PASV") + ")...", host, false, false);
	    ftp.connect();
	    ftp.login(user, srcPassword);
	    // Connect mode and transfer type are set only after login, before any listing or transfer.
	    if ( activeMode ) {
		ftp.setConnectMode(FTPConnectMode.ACTIVE);
	    } else {
		ftp.setConnectMode(FTPConnectMode.PASV);
	    }
	    if ( binaryTransfer ) {
		ftp.setType(FTPTransferType.BINARY);
	    } else {
		ftp.setType( FTPTransferType.ASCII);
	    }
	    //--- remote directory changing ---
	    if ( remoteDir!=null && !remoteDir.equals("") && !remoteDir.equals(".") ) {
		logger.writeInfo(module, "Changeing remote directory...", remoteDir, false, false);
		ftp.chdir(remoteDir);
	    }
	
	    try {
	            //--- get file list from remote directory ---
	    	    String lsMask = cstd.getLsMask();
	    	    logger.writeInfo(module, "Listing files...", lsMask, false, false);
	    	    // Names only (full listing off), matching lsMask in the current remote directory;
	    	    // a null result means nothing to do.
	    	    String[] commitFiles=ftp.dir(lsMask, false);
	    	    if ( commitFiles!=null ) {
	    		for ( int i=0; i<commitFiles.length; i++ ) {
	    			if ( i==0 ) {
	    				// creating archive and error subdirectories if it is first loop iteration
	    				try { ftp.mkdir(cstd.getArcDir()); } catch(Exception e) {} // ignoring archive dir creating error
	    				try { ftp.mkdir(cstd.getErrDir()); } catch(Exception e) {} // ignoring error dir creating error
	    			}
	    		    String srcLsFile = commitFiles[i];
	    		    // The listed file is treated as a marker: with the default source settings,
	    		    // listing "a.xml.ok" fetches "a.xml".
	    		    String normalFileName = cstd.transformFileName(srcLsFile);
	    		    String fileToGet = "";
	    		    logger.writeInfo(module, "Downloading file...", normalFileName, true, false);
	    		    //~~~~~~~~~ copying & commiting ~~~~~~~~~~~~
	    		    int etap=0;
	    		    try {
	    			    if ( cdtd.getCommitType()==ConfigDestTransDlg.COMMIT_TYPE_NEWFILE ) {
	    				    etap = 1; // commit file deleting
	    		    		    String destCommitFile = cdtd.transformFileName(normalFileName);
	    		    		    //~~~~~~~ delete local commit files if they exists ~~~~~~~
	    		    		    File ldf = fileInDir(destDirPath, destCommitFile);
	    		    		    if ( ldf.exists() ) ldf.delete();
	    		    		    //~~~~~~~ delete local files if they exists ~~~~~~~
	    		    		    File lnf = fileInDir(destDirPath, normalFileName);
	    		    		    if ( lnf.exists() ) lnf.delete();
	    				    etap = 2; // file transfering
	    	    	    		    fileToGet = destDirPath + File.separatorChar + normalFileName;
	    	    	    		    // The local path comes first and the remote name second: the
	    	    	    		    // transformed name is fetched, not the listed one.
	    	    	    		    ftp.get(fileToGet,normalFileName);
	    				    //~~~~~~~~~ moving remote file to archive directory ~~~~~~~~~~~~
	    				    etap = 3;
	    	        		    // Any earlier archive copy is removed so the rename cannot fail on
	    	        		    // an existing target.
	    	        		    try { ftp.delete(cstd.getArcDir() + "/" + normalFileName); } catch (Exception e) {} // ignoring archive file rewriting
	    	        		    ftp.rename(normalFileName,cstd.getArcDir() + "/" + normalFileName);
	    	        		    // Once the data file is archived, the separate marker file is
	    	        		    // deleted; when both names are equal, the rename has already moved
	    	        		    // it.
	    	        		    if ( !normalFileName.equals(srcLsFile) ) ftp.delete(srcLsFile);
	    	        		    // waiting for file appearative finish
	    	        		    etap=4; // commit creation
	    	        		    // The empty local commit file is created only after download and
	    	        		    // archiving succeed.
	    	        		    ldf.createNewFile();
	    			    } else if ( cdtd.getCommitType()==ConfigDestTransDlg.COMMIT_TYPE_RENAME ) {

	    	        		    etap=1; // local files deleting
	    	        		    String destTmpFile = cdtd.transformFileName(normalFileName);
	    	        		    //~~~~~~~ delete local tmp files if they exists ~~~~~~~
	    	        		    File ftmp = fileInDir(destDirPath, destTmpFile);
	    	        		    if ( ftmp.exists() ) ftmp.delete();
	    	        		    //~~~~~~~ delete local normaln files if they exists ~~~~~~~
	    	        		    File fnor = fileInDir(destDirPath, normalFileName);
	    	        		    if ( fnor.exists() ) fnor.delete();
	    	        		    etap=2; // file getting
	    	        		    // Downloads into the temporary name, so readers never see a
	    	        		    // partial file under the final name until the rename below.
	    	        		    fileToGet = destDirPath + File.separatorChar + destTmpFile;
	    	        		    ftp.get(fileToGet,normalFileName);
	    	        		    etap=3; // file delecting
	    	        		    
	    	        		    try { ftp.delete(cstd.getArcDir() + "/" + normalFileName); } catch(Exception e) {} // ignoring archive file deleting
	    	        		    ftp.rename(normalFileName,cstd.getArcDir() + "/" + normalFileName);
	    	        		    if ( !normalFileName.equals(srcLsFile) ) ftp.delete(srcLsFile);
	    	        		    // waiting for file appearative finish
	    	        		    etap=4; // file renaming
	    	        		    // The result of renameTo is not checked; the file is counted as
	    	        		    // delivered either way.
	    	        		    ftmp.renameTo(fnor);

	    			    }

	    			    res.add(destDirPath + File.separatorChar + normalFileName);

	    		    } catch (FTPException e) {
	    			    // Reply 550 during download means the server refused the file; the listed
	    			    // file goes to the error subdirectory and the loop continues with the next
	    			    // file.
	    			    if ( e.getReplyCode()==550 && etap==2 ) {
	    				    logger.writeWarning(module, "Cannot get " + fileToGet + ", file " + srcLsFile + " will be moved to subdirectory " + cstd.getErrDir(), remoteDir, false, false);
	    				    ftp.rename(srcLsFile,cstd.getErrDir() + "/" + srcLsFile);
	    			    } else throw new TransportException(
	    		    		     module + ": [" + e.getReplyCode() + "] "
	    		    		     	+ e.getMessage() + ", " + srcUrl + " => " + destStrUrl
	    		    			+ ". Copying file error. Stage=" + etap + ", file='" + normalFileName + "'.", e);
	    		    } catch (Exception e) {
	    			    // Any other failure stops the loop; files listed after this one stay on
	    			    // the server.
	    			    throw new TransportException(
    		    		     module + ": " + e.getMessage()
    		    		     	+ " " + srcUrl + " => " + destStrUrl
    		    			+ ". Copying file error. Stage=" + etap + ", file='" + normalFileName + "'.", e);
	    	        	    }
	    		}
	    	    }

	    } finally {
		    // quit runs even after a failure, and its own errors are only printed, so the original
		    // exception still propagates.
		    try { ftp.quit(); }  catch (Exception ex) { ex.printStackTrace(); }
	    }
	} catch (URLSyntaxException e) {
	    // TransportException and IOException pass through unchanged; only URL and FTP errors are
	    // rewrapped with context here.
	    throw new URLSyntaxException(module + ": Wrong URL " + wrongUrl + ", " + e.getMessage());
	} catch (FTPException e) {
	    throw new FTPException(module + ": " + e.getMessage()
	    		+ " srcUrl=" + srcStrUrl + ", destStrUrl=" + destStrUrl);
	}
	return res;
    }

    /**
     * Canonical paths resolve ".." and links: with dirPath "/data/in", "../etc/x" resolves to
     * "/etc/x" and is rejected, and the trailing separator added to the base stops "/data/inbox/x"
     * from passing as inside "/data/in".
     */
    private static File fileInDir(String dirPath, String name) throws IOException {
	File f = new File(dirPath + File.separatorChar + name);
	String base = new File(dirPath).getCanonicalPath();
	if ( !base.endsWith(File.separator) ) base = base + File.separator;
	if ( !f.getCanonicalPath().startsWith(base) ) {
	    throw new IOException("File name '" + name + "' points outside of directory " + dirPath);
	}
	return f;
    }
}
