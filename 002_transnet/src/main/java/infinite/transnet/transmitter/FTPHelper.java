/*
 * Changes an FTP client into a remote directory, creating missing segments along the way when a
 * direct change fails.
 */
package infinite.transnet.transmitter;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.fenvidor.StrExt;

import java.util.Vector;

public class FTPHelper {
    
    public static void mkdirsAndChdirs(FTPClient ftp, String remoteDir) throws FTPException {
	if ( remoteDir != null && !remoteDir.equals("") && !remoteDir.equals(".") ) {
	    try {
	        ftp.chdir(remoteDir);
	    } catch (Exception e) {
	        try {
	    		// Segments come from StrExt.splitString2Vector with '/' and '\\' as delimiters;
	    		// each is trimmed, and empty or "." segments are skipped.
	    		Vector dirs = StrExt.splitString2Vector(remoteDir, "/\\");
	    		if ( remoteDir.startsWith("/") ) ftp.chdir("/"); // an absolute path is walked from the root, not from the login directory
	    		for ( int i=0; i<dirs.size(); i++ ) {
	    		    String dir = ((String)dirs.elementAt(i)).trim();
	    		    if ( dir != null && !dir.equalsIgnoreCase("") && !dir.equalsIgnoreCase(".") ) {
	    			try { ftp.mkdir(dir); } catch(Exception e3) {} // ignoring creating error of an existing segment; chdir decides
	    			ftp.chdir(dir);
	    		    }
	    		}
	    	    } catch (Exception e2) {
	    		// When this is thrown, the client may already sit in a partly walked directory;
	    		// both the first and the second failure messages are reported.
	    		throw new FTPException("mkdirsAndChdirs(): Cannot chanege directory to " + remoteDir + ". Exception: " + e.getMessage() + ", recreate exception: " + e2.getMessage());
	    	    }
	    }
	}

    }
    
}
