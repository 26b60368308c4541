/*
 * Copies messages stored in a database into a local directory, one file per message id. The
 * constructor resolves the database source dialogue and the destination dialogue from the
 * transport data. execute then opens one connection, lists the message ids through the source
 * dialogue and writes each message to a file. Each file is committed either by creating a separate
 * commit file or by renaming a temporary file, and each message is marked OK or in error in the
 * database. It returns the absolute paths of the files written.
 */
package infinite.transnet.transmitter;

import com.fenvidor.net.URL;

import infinite.transnet.Logger;
import infinite.transnet.TransportData;
import infinite.transnet.TransportException;
import infinite.transnet.parsers.ConfigData;
import infinite.transnet.parsers.ConfigDbSrcTransDlg;
import infinite.transnet.parsers.ConfigDestTransDlg;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.sql.DataSource;

public class Database2LocalDirTransmitter {
    
    private Logger logger;
    private ConfigData config;
    private TransportData td;
    private DataSource ds;
    private ConfigDbSrcTransDlg cstd;
    private ConfigDestTransDlg cdtd;
    
    private String module = "Database2LocalDirTransmitter";
    private String ctrlTimeStamp = "";
    
    public Database2LocalDirTransmitter(Logger logger, ConfigData config, TransportData td, DataSource ds) throws TransportException {
        super();
        ctrlTimeStamp = TransmitterHelper.getCtrlTimeStamp();
        this.logger = logger;
        this.config = config;
        this.td = td;
        this.ds = ds;
        
        try {
            // Any failure while resolving the database source dialogue is rethrown as
            // TransportException, passing on the failure's message and its cause.
            this.cstd = config.getDbSrcTransDlg(td.getSrcParams().getTransDlgId());
        } catch (Exception e) {
            throw new TransportException(e.getMessage(), e.getCause());
        }
        this.cdtd = config.getDestTransDlg(td.getDestParams().getTransDlgId());
        
    }
    
    public Vector<String> execute() throws TransportException {
        return moveDB2LocalDir();
    }
    
    /**
     * Processes messages in list order and stops at the first failure, so messages after it are
     * left for a later run.
     */
    private Vector<String> moveDB2LocalDir() throws TransportException {
        Vector<String> res = new Vector<String>();
        Connection conn = null;
        try {
            conn = ds.getConnection();
            // The one connection serves the listing, waiting, reading and OK/ERR signalling of
            // every message.
            conn.setAutoCommit(false);
            
            //--- destination URL preparation ---
            URL destUrl = new URL(td.getDestParams().getUrl());
            String destDirPath = destUrl.getDirectory();
            File destDir = new File(destDirPath);
            // Making the path absolute means every derived file path, and each entry returned, is
            // absolute.
            destDirPath = destDir.getAbsolutePath();
            destDir.mkdirs(); // creates all necessary directories
            
            //--- list messages in db ---
            ArrayList<String> msgs = cstd.listMessages(conn);
            
            String msgId = "";
            // A null list is treated as no messages, and the result stays empty.
            if ( msgs != null ) {
                Iterator<String> it = msgs.iterator();
                while ( it.hasNext() ) {
                    msgId = it.next();
                    logger.writeInfo(module, "Creating file...", msgId, true, false);
                    // Stage number for the error text: 1 removing stale local files, 2
                    // transferring, 3 signalling OK, 4 committing.
                    int etap=0;
                    try {
                        
                        if ( cdtd.getCommitType() == ConfigDestTransDlg.COMMIT_TYPE_NEWFILE ) {
                            
                            etap = 1; // commit file deleting
                            // The destination dialogue's transforms derive the commit file's name
                            // from the message id; the data file itself is named exactly by the
                            // id.
                            String destCommitFile = cdtd.transformFileName(msgId);
                            //~~~~~~~ delete local commit files if they exists ~~~~~~~
                            File ldf = new File(destDirPath + File.separatorChar + destCommitFile);
                            // Leftovers from an earlier attempt are removed first, so a stale
                            // commit file cannot announce the new data before it is complete.
                            if ( ldf.exists() ) ldf.delete();
                            //~~~~~~~ delete local files if they exists ~~~~~~~
                            File lnf = new File(destDirPath + File.separatorChar + msgId);
                            if ( lnf.exists() ) lnf.delete();
                            //~~~~~~~~~ copying & commiting ~~~~~~~~~~~~

                            // waiting for file appearative start
                            etap = 2; // file transfering
                            cstd.msgWait(conn, msgId, "Coping to file");
                            FileOutputStream os = new FileOutputStream(lnf);
                            try {
                                // The stream is flushed and closed in finally, so the file handle
                                // is released even if writing fails; the exception still
                                // propagates to the per-message handler.
                                cstd.writeMsgToStream(conn, msgId, os);
                            } finally {
                                os.flush();
                                os.close();
                            }
                            // making all staff in database
                            etap = 3;
                            // The database is told of success before the commit file exists, so a
                            // failure at stage 4 reaches msgSignalERR after OK was already
                            // signalled.
                            cstd.msgSignalOK(conn, msgId, lnf.getPath());

                            // waiting for file appearative finish
                            etap = 4; // commit creation
                            // The empty commit file is created last, after the data is fully
                            // written.
                            ldf.createNewFile();

                        } else if ( cdtd.getCommitType() == ConfigDestTransDlg.COMMIT_TYPE_RENAME ) {

                            etap = 1; // local files deleting
                            // In this mode the transforms give a temporary name; data is written
                            // there and only then renamed to the message id.
                            String destTmpFile = cdtd.transformFileName(msgId);
                            //~~~~~~~ delete local tmp files if they exists ~~~~~~~
                            File ftmp = new File(destDirPath + File.separatorChar + destTmpFile);
                            if ( ftmp.exists() ) ftmp.delete();
                            //~~~~~~~ delete local normaln files if they exists ~~~~~~~
                            File fnor = new File(destDirPath + File.separatorChar + msgId);
                            if ( fnor.exists() ) fnor.delete();
                            //~~~~~~~~~ copying & renaming ~~~~~~~~~~~~

                            // waiting for file appearative start
                            etap = 2; // file transfering
                            cstd.msgWait(conn, msgId, "Coping to file");
                            FileOutputStream os = new FileOutputStream(ftmp);
                            try {
                                cstd.writeMsgToStream(conn, msgId, os);
                            } finally {
                                os.flush();
                                os.close();
                            }
                            // making all staff in database
                            etap = 3;
                            // The path reported to the database is the final name, although the
                            // data still sits under the temporary name until the rename below.
                            cstd.msgSignalOK(conn, msgId, fnor.getPath());
                            
                            // waiting for file appearative finish
                            etap = 4; // file renaming
                            // The result of renameTo is not checked, so a failed rename still
                            // counts the message as done.
                            ftmp.renameTo(fnor);

                        }
                        // Recorded only after the chosen commit branch finishes; with any other
                        // commit type nothing is written, but the path is still added.
                        res.add(destDirPath + File.separatorChar + msgId);
                        
                    } catch (Exception e) {
                        // The message is flagged in error before the failure aborts the remaining
                        // messages.
                        cstd.msgSignalERR(conn, msgId, e.getMessage());
                        throw new TransportException(module + ": " + e.getMessage() + " "
                                + td.getSrcParams().getUrl() + " => " + td.getDestParams().getUrl()
                                + ". Copying file error. Stage=" + etap + ", file='" + msgId + "'.", e);
                    }
                }
            }
            
        } catch (Exception e) {
            // This also catches the per-message TransportException thrown above and wraps it once
            // more with the URLs.
            throw new TransportException(module + ": " + e.getMessage() + " "
                    + td.getSrcParams().getUrl() + " => " + td.getDestParams().getUrl()
                    + ". " + e.getMessage(), e);
        } finally {
            // The connection is closed on every path; a close failure is only printed, so it
            // cannot hide the original exception.
            if ( conn != null ) 
                try {
                    conn.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        return res;
    }
    
}
