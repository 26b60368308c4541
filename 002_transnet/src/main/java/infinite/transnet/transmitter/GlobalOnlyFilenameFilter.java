/*
 * Accepts files whose names match the glob pattern, and rejects directories even when their names
 * match.
 */
package infinite.transnet.transmitter;

import java.io.File;

import org.apache.oro.io.GlobFilenameFilter;

public class GlobalOnlyFilenameFilter extends GlobFilenameFilter {

    public GlobalOnlyFilenameFilter(String regex) {
	super(regex);
    }
    
    public boolean accept(File f) {
	if ( super.accept(f) && !f.isDirectory()) return true;
	return false;
    }

}
