/*
 * Runs one configured transfer from a source URL to a destination URL. It reads the TLS wrapper
 * and buffer settings from the configuration and works out each side's protocol. It then builds
 * the matching transmitter for the protocol pair, with this object as its settings source. The
 * number of files the transmitter returns becomes the processed count. If a parser command is set,
 * it then runs that external program once per transferred file and logs any failure.
 */
package infinite.transnet;

import com.enterprisedt.net.ftp.FTPException;
import com.fenvidor.ProcessUtil;
import com.fenvidor.net.URL;
import com.fenvidor.net.URLSyntaxException;

import infinite.transnet.parsers.ConfigData;
import infinite.transnet.transmitter.Database2LocalDirTransmitter;
import infinite.transnet.transmitter.FTP2LocalDirTransmitter;
import infinite.transnet.transmitter.LocalDir2FTPTransmitter;
import infinite.transnet.transmitter.RefURL;
import infinite.transnet.transmitter.db.Databases;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.xml.sax.Attributes;

public class Transport extends TransportData {
    public boolean debug = false;
    private int FOkCount = 0;
    /**
     * These defaults are replaced by the configuration values every time process runs.
     */
    public String tlsWrapHost = "localhost";
    public String bufDirectory = "./buf.tmp";
    public int tlsWrapPort = 7000;

    
    public Transport(Attributes atts) {
        super(atts);
    }

    public void setDebugState(boolean debug) {
        this.debug = debug;
    }

    public int getProcessedDocsCount() {
        return FOkCount;
    }

    public String describeTransport() {
        return "Transport "+getSrcParams().getUrl()+" ==> "+getDestParams().getUrl();
    }
    
    
    public void process(Logger logger, ConfigData conf, Databases dbs) throws TransportException, URLSyntaxException, IOException, FTPException {
        tlsWrapHost = conf.tlsWrapHost;
        tlsWrapPort = conf.tlsWrapPort;
        bufDirectory = conf.bufDirectory;
        
        // The count is reset first, so a run that throws reports zero processed documents.
        FOkCount = 0;
        Vector files = null;
        String srcProtocol = "";
        String destProtocol = "";
        
        String srcStrUrl = getSrcParams().getUrl();
        String destStrUrl = getDestParams().getUrl();
        
        // A "ref:" URL is not parsed as a URL. Its kind and id are read later through RefURL; only
        // a database ref going to a file is accepted.
        if (srcStrUrl.startsWith("ref:")) {
            srcProtocol = "ref"; 
        } else {
            srcProtocol = new URL(getSrcParams().getUrl()).getProtocol();
        }
        if (destStrUrl.startsWith("ref:")) {
            destProtocol = "ref"; 
        } else {
            destProtocol = new URL(getDestParams().getUrl()).getProtocol();
        }
        
        // Three source-to-destination pairs are supported: ftp to file, file to ftp, and a
        // database ref to file. Any other pair throws TransportException before a transfer starts.
        if (srcProtocol.equalsIgnoreCase("ftp") && destProtocol.equalsIgnoreCase("file")) {
            FTP2LocalDirTransmitter t = new FTP2LocalDirTransmitter(logger, conf, this);
            files = t.execute();
            FOkCount = files.size();
        } else if (srcProtocol.equalsIgnoreCase("file") && destProtocol.equalsIgnoreCase("ftp")) {
            LocalDir2FTPTransmitter t = new LocalDir2FTPTransmitter(logger, conf, this);
            files = t.execute();
            FOkCount = files.size();
        } else if (srcProtocol.equalsIgnoreCase("ref") && destProtocol.equalsIgnoreCase("file")) {
            RefURL ru = new RefURL(getSrcParams().getUrl());
            if (ru.getRefType().equalsIgnoreCase("database")) {
                Database2LocalDirTransmitter t = new Database2LocalDirTransmitter(logger, conf, this, dbs.getDataSource(ru.getRefId()));
                files = t.execute();
                FOkCount = files.size();
            } else {
                throw new TransportException("Transport "+srcProtocol+":"+ru.getRefType()+" -> "+destProtocol+" not supported.");
            }
        } else {
            throw new TransportException("Transport "+srcProtocol+" -> "+destProtocol+" not supported.");
        }
        
        
        
        // The parser step is skipped when no parser is set or its name is empty. Files in the
        // returned vector are used in order, as strings.
        if (files != null && getParser() != null && !getParser().equals("")) {
            int c = files.size();
            for (int i=0; i<c; i++) {
                String[] cmdArray = prepareCommandArray(getParser(), (String)files.elementAt(i));
                logger.writeInfo("proccess.parse()", "Parsing file ", strArr2Str(cmdArray, " "), true, false);
                int pr = 0;
                try {
                    // A non-zero exit code is logged as an error, both to the file and by e-mail,
                    // with the file path as the reference. An interruption is logged the same way
                    // with its stack trace, and the loop goes on with the next file.
                    pr = ProcessUtil.exec(cmdArray, isWaitForParser());
                    String msg = "Parser execution error, code: "+pr+", command line: "+strArr2Str(cmdArray, " ");

                    if (pr != 0) {
                        logger.writeError("Transport.process()", msg, (String)files.elementAt(i), true, true);
                    }
                } catch (InterruptedException ie) {
                    String msg = "Parser execution error, code: "+pr+", command line: "+strArr2Str(cmdArray, " ");
                    logger.writeError("Transport.process()", msg, (String)files.elementAt(i), ie, true, true);
                }
            }
        }
    }

    /**
     * Every exception is swallowed. Creating parent directories and deleting an existing target
     * are best-effort steps. The result is whatever renameTo returns, or false if anything throws.
     */
    public static boolean moveFile(File src, File dest, boolean replaceDest, boolean mkDirs) {
        try {
            if (mkDirs) {
                try {
                    dest.getParentFile().mkdirs();
                } catch (Exception ex2) {
                }
            }
            if (replaceDest) {
                try {
                    dest.delete();
                } catch (Exception ex2) {
                }
            }
            return src.renameTo(dest);
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Each element is followed by the separator, so {"p","a"} with " " gives "p a ". A null array
     * gives an empty string.
     */
    private String strArr2Str(String[] strs, String sep) {
        String str = "";
        if (strs != null) {
            for (int i=0; i<strs.length; i++) {
                str += strs[i] + sep;
            }
            return str;
        }
        return str;
    }
}
