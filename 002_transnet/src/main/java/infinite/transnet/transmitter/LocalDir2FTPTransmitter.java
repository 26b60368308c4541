/*
 * Uploads files from a local directory to an FTP server, sending one data file for each listed
 * marker file. The constructor looks up the source and destination dialog settings, the key store
 * and the timestamp authority from the transport data. execute then parses both URLs, creates the
 * local source and archive directories, logs in and changes to the remote directory. For each
 * marker whose data file exists, it uploads the data file (or a signed zip of it), then archives
 * it locally. execute must be the entry point, because the connection and directory fields are
 * only set there.
 */
package infinite.transnet.transmitter;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.fenvidor.net.URL;
import com.fenvidor.net.URLSyntaxException;
import com.fenvidor.utils.DigitalSignature.CryptException;
import com.fenvidor.utils.DigitalSignature.DigitalSignatureException;
import com.fenvidor.utils.DigitalSignature.SignedDocument;

import infinite.transnet.Logger;
import infinite.transnet.TransportData;
import infinite.transnet.TransportException;
import infinite.transnet.parsers.ConfigData;
import infinite.transnet.parsers.ConfigDestTransDlg;
import infinite.transnet.parsers.ConfigPASet;
import infinite.transnet.parsers.ConfigSrcTransDlg;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;
import java.util.zip.Deflater;

public class LocalDir2FTPTransmitter {

    private Logger logger;
    private ConfigData config;
    private TransportData td;
    private ConfigSrcTransDlg cstd;
    private ConfigDestTransDlg cdtd;

    private File srcDir;
    private File srcArchDir;
    private File signedArchDir;
    private String destHost;
    private int destPort;
    private String destUser;
    private String destDir;
    private FTPClient destFtp;
    private ConfigPASet keyStore;
    private ConfigPASet tsa;

    private String module = "LocalDir2FTPTransmitter";
    /**
     * Fixed when the object is built, so every signed zip from one run carries the same
     * yyyyMMdd'T'HHmmss stamp in its name.
     */
    private String ctrlTimeStamp = "";

    public LocalDir2FTPTransmitter(Logger logger, ConfigData config, TransportData td) {
        ctrlTimeStamp = TransmitterHelper.getCtrlTimeStamp();
        this.logger = logger;
        
        this.config = config;
        this.td = td;
        
        cstd = config.getSrcTransDlg(td.getSrcParams().getTransDlgId());
        cdtd = config.getDestTransDlg(td.getDestParams().getTransDlgId());
        
        keyStore = config.getKeyStore(td.getKeyStoreId());
        tsa = config.getTsa(td.getTimeStampAuthorityId());
    }

    private void prepareDestUrl() throws URLSyntaxException {
        try {
            URL destUrl = new URL(td.getDestParams().getUrl());
            destPort = destUrl.getPort();
            // A port of -1 means the URL gave none, so the scheme's default port is used.
            if(destPort==-1) destPort = destUrl.getDefaultPort();
            destHost = destUrl.getHost();
            destUser = destUrl.getUserInfo();
            destDir = destUrl.getDirectory();
        
            //convert to TLS
            if(td.getDestParams().getSecurity()>0) {
                // With security on, the connection goes to the configured TLS wrapping host, and
                // the real target travels in the user name. For example, user "u", host "h" and
                // port 21 become "u@h:21". This must run before host and port are overwritten
                // below.
                destUser += ("@" + destHost + ":" + destPort);
                destHost = config.getTlsWrapHost();
                destPort = config.getTlsWrapPort();
            }
        
        }
        catch(URLSyntaxException use) {
            // Rethrown with the full URL text so the log shows which setting is malformed.
            throw new URLSyntaxException("Wrong URL '"+td.getDestParams().getUrl()+"': " + use.getMessage());
        }
    }

    private void prepareSrcUrl() throws URLSyntaxException, IOException {
        
        try {
            URL srcUrl = new URL(td.getSrcParams().getUrl());
            
            //1.Main dir
            srcDir = new File(srcUrl.getDirectory());
            // A failed mkdirs raises IOException, so execute stops before any FTP login.
            if (!srcDir.exists()) {
                if (!srcDir.mkdirs()) {
                    throw new IOException("Cannot create directories: " + srcDir.getPath());
                }
            }
            
            //1.1.Main dir archive
            srcArchDir = new File(srcDir.getPath() + File.separatorChar + cstd.getArcDir());
            // The archive subdirectory name comes from the source dialog; commitSrcLocal moves
            // sent files here.
            if (!srcArchDir.exists()) {
                if (!srcArchDir.mkdirs()) {
                    throw new IOException("Cannot create directories: " + srcArchDir.getPath());
                }
            }
            
            //2.Sign dir
            if(td.isDigitalSigning()) {
                // Created only when signing is on; otherwise signedArchDir stays null, and
                // prepareSignedDocInArch is reached only when signing is on.
                signedArchDir = new File(srcArchDir.getPath() + File.separatorChar + "signed_msgs");
                if (!signedArchDir.exists()) {
                    if (!signedArchDir.mkdirs()) {
                        throw new IOException("Cannot create directories: " + signedArchDir.getPath());
                    }
                }
            }
            
        }
        catch(URLSyntaxException use) {
            throw new URLSyntaxException("Wrong URL '"+td.getSrcParams().getUrl()+"': " + use.getMessage());
        }
    }
    
    private void destLogin() throws IOException, FTPException {
        destFtp = new FTPClient();
        destFtp.setRemoteHost(destHost);
        // A port of zero or less leaves the client's own default port in place.
        if(destPort>0) destFtp.setRemotePort(destPort);
        // 180000 ms is a three-minute timeout.
        destFtp.setTimeout(180000);

        logger.writeInfo(module, "Connecting to FTP server (connect mode: "+td.getDestParams().describeActiveMode()
                +", transfer: "+td.getDestParams().describeTransfer()+")...", destHost, false, false);
        
        destFtp.connect();
        destFtp.login(destUser, td.getDestParams().getPassword());

        if(td.getDestParams().isActiveMode()) {
            destFtp.setConnectMode(FTPConnectMode.ACTIVE);
        }
        else {
            destFtp.setConnectMode(FTPConnectMode.PASV);
        }

        if(td.getDestParams().isBinaryTransfer()) {
            destFtp.setType(FTPTransferType.BINARY);
        }
        else {
            destFtp.setType(FTPTransferType.ASCII);
        }
    }

    public void destLogout() throws IOException, FTPException {
        // Requires destLogin to have run, since destFtp is created there.
        destFtp.quit();
    }

    private void signDocument(String docPath, String signedDocPath) throws IOException, NoSuchAlgorithmException, DigitalSignatureException, CryptException, URISyntaxException, Exception {
        SignedDocument sd = new SignedDocument(docPath);
        
        // Signs with the PKCS12 file, decoded password and alias taken from the key store
        // settings.
        sd.signPKCS12(keyStore.getParam("path"), keyStore.getParamAsDecodedPassword("password"), keyStore.getParam("alias"));
        
        if(td.isTimeStampSigning()) {
            //Use http proxy from system settings.
            sd.signHttpTsaWithProxyFromSystemSettings(tsa.getParam("url"));
        }
        // The signed result is written as a zip at maximum compression.
        sd.saveToZip(signedDocPath, Deflater.BEST_COMPRESSION);
    }
    
    public Vector<String> execute() throws IOException, FTPException, URLSyntaxException, TransportException {
        Vector<String> res = new Vector<String> ();
        
        prepareDestUrl();
        prepareSrcUrl();
        destLogin();
        // After this, put, delete and rename use bare file names relative to the remote directory.
        FTPHelper.mkdirsAndChdirs(destFtp, destDir);

        logger.writeInfo(module, "Listing files...", cstd.getLsMask(), false, false);

        String normalFileName;
        File normalFile, commitFile;
        FileFilter ff = new GlobalOnlyFilenameFilter(cstd.getLsMask());
        // listFiles returns null if srcDir is not a readable directory; the loop is then skipped
        // and an empty list is returned.
        File[] commitFiles = srcDir.listFiles(ff);
        File copyToFile = null;
        if(commitFiles!=null) {
            for(int i=0; i<commitFiles.length; i++) {
                int etap = 0;
                try {
                    commitFile = commitFiles[i];
                    // Each listed file is a marker; the source dialog maps its name to the data
                    // file's name. If the name is unchanged, the marker is the data file itself.
                    normalFileName = cstd.transformFileName(commitFile.getName());
                    normalFile = new File(commitFile.getParent()+File.separatorChar+normalFileName);
                    copyToFile = null;
                    //Prepare file to send
                    if(normalFile.exists()) {
                        // Markers whose data file is missing are skipped and left in place for a
                        // later run.
                        if(td.isDigitalSigning()) {
                            copyToFile = prepareSignedDocInArch(normalFile);
                        }
                        else {
                            copyToFile = normalFile;
                        }
                        logger.writeInfo(module, "File uploading...", copyToFile.getName(), true, false);
                        // The upload comes before the local commit, so a failed upload leaves both
                        // local files in the source directory.
                        putFileToFTP(destFtp, copyToFile, cdtd);
                        logger.writeInfo(module, "Commit local transaction...", copyToFile.getName(), false, false);
                        commitSrcLocal(commitFile, normalFile);
                        // Records the path actually uploaded, which is the signed zip when signing
                        // is on.
                        res.add(copyToFile.getPath());
                    }
                }
                catch(Exception e) {
                    // Any failure ends the whole run. Files handled earlier in the loop stay
                    // uploaded and archived.
                    throw new TransportException(module + ": " + e.getMessage()+ " " + td.describeTransportDirection() +  ". Copying file error. Stage=" + etap + ", file='" + (copyToFile==null ? "null" : copyToFile.getName()) + "'.", e);
                }
            }
        }
        try {
            // Errors on quit are only printed, so the collected list is still returned.
            destFtp.quit();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    
    private File prepareSignedDocInArch(File normalFile) throws IOException, NoSuchAlgorithmException, DigitalSignatureException, CryptException, URISyntaxException, Exception {
        // The name is the original name plus "-", the run stamp and "-signed.zip"; a leftover file
        // of that name is removed first.
        File signedFile = new File(signedArchDir.getPath()+File.separatorChar+normalFile.getName()+"-"+ctrlTimeStamp+"-signed.zip");
        if(signedFile.exists()) signedFile.delete();
        logger.writeInfo(module, "Document signing...", signedFile.getName(), true, false);
        signDocument(normalFile.getPath(), signedFile.getPath());
        return signedFile;
    }

    public static void putFileToFTP(FTPClient ftp, File srcFile, ConfigDestTransDlg cdtd) throws IOException, FTPException, Exception {
        int etap = 0;
        String srcFilePath = srcFile.getPath();
        String srcFileName = srcFile.getName();
        // The destination dialog turns the file name into the name used for the marker or the
        // temporary upload.
        String destTransformatedFileName = cdtd.transformFileName(srcFileName);
        etap = 1;
        // Old copies may not exist on the server, so errors from both deletes are ignored.
        try {
            //delete file on commit server (old uploaded file copy).
            ftp.delete(destTransformatedFileName);
        }
        catch(Exception e) {
        }
        try {
            //delete file on working server (old uploaded file copy).
            ftp.delete(srcFileName);
        }
        catch(Exception e) {
        }
        // NEWFILE uploads the data under its own name, then writes a small marker under the
        // transformed name. The marker holds the file name, "-commitFile " and a timestamp, and it
        // appears only after the data is complete.
        if(cdtd.getCommitType()==ConfigDestTransDlg.COMMIT_TYPE_NEWFILE) {
            //FTP + NEW FILE
            etap = 2;
            ftp.put(srcFilePath, srcFileName);
            etap = 3;
            ftp.put((srcFileName+"-commitFile "+TransmitterHelper.getCtrlTimeStamp()).getBytes(), destTransformatedFileName);
        }
        else if(cdtd.getCommitType()==ConfigDestTransDlg.COMMIT_TYPE_RENAME) {
            //FTP + RENAME
            etap = 2;
            // RENAME uploads under the transformed name, then renames the file to its real name,
            // so the real name appears only when the upload is complete.
            ftp.put(srcFilePath, destTransformatedFileName);
            etap = 3;
            ftp.rename(destTransformatedFileName, srcFileName);
        }
        else {
            // Unknown commit types fail after the old-copy deletes but before any upload.
            throw new Exception("Not supported commitType: "+cdtd.getCommitType());
        }
    }


    public void commitSrcLocal(File commitFile, File normalFile) {
        // Marker and data are the same file when their names match; it is then only moved, not
        // also deleted.
        boolean normalEqualsCommit = (normalFile.getName().equals(commitFile.getName()));
        //Move working file into archive
        if(normalFile!=null && normalFile.exists()) {
            File df = new File(srcArchDir.getPath()+File.separatorChar+normalFile.getName());
            // On a name clash in the archive, "-" and a timestamp are appended. If that name also
            // exists, it is deleted so the rename can take its place.
            if(df.exists()) {
                df = new File(df.getPath()+"-"+TransmitterHelper.getCtrlTimeStamp());
            }
            if(df.exists()) {
                df.delete();
            }
            normalFile.renameTo(df);
        }
        if(!normalEqualsCommit) {
            if (commitFile != null && commitFile.exists()) {
                // A separate marker is removed only after its data file has been moved to the
                // archive.
                commitFile.delete();
            }
        }
    }
}
