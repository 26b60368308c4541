/*
 * Holds the settings of a source transfer dialogue: the listing mask and the archive, error and
 * acknowledgement directory names. These are filled by name through setParam, alongside the
 * file-name transforms inherited from ConfigTransDlg, and getDefault builds a complete ready-made
 * set.
 */
package infinite.transnet.parsers;

import java.util.Hashtable;

import org.xml.sax.Attributes;

public class ConfigSrcTransDlg extends ConfigTransDlg implements Cloneable {
    
    private String lsMask;
    private String arcDir;
    private String errDir;
    private String ackDir;
    
    public ConfigSrcTransDlg(String id) {
	super(id, "source");
    }
    
    public ConfigSrcTransDlg(Attributes atts) {
	super(atts);
    }
    
    public void setParam(String name, String value) {
	// Appending "" turns a null name into "null", so equals cannot throw; null and unknown names
	// match no branch and are ignored.
	name = name + "";
	if ( name.equals("lsMask") ) {
	    lsMask = value;
	} else if ( name.equals("arcDir") ) {
	    arcDir = value;
	} else if ( name.equals("errDir") ) {
	    errDir = value;
	} else if ( name.equals("ackDir") ) {
	    ackDir = value;
	}	
    }

    public String getLsMask() { return lsMask; }
    public String getArcDir() { return arcDir; }
    public String getErrDir() { return errDir; }
    public String getAckDir() { return ackDir; }
    
    /**
     * Delegates to ConfigTransDlg.clone, which gives the copy its own transform list; the four
     * String fields are shared, which is harmless because Strings are immutable.
     */
    public Object clone() throws CloneNotSupportedException {
	return super.clone();
    }
    
    public static ConfigSrcTransDlg getDefault() {
	ConfigSrcTransDlg def = new ConfigSrcTransDlg("default");
	def.setParam("ackDir","acknowledgement");
	def.setParam("arcDir","archive");
	def.setParam("errDir","error");
	def.setParam("lsMask","*.ok");
	Hashtable rp = new Hashtable();
	// Strips a trailing ".ok" once transformFileName runs, so the listed "data.xml.ok" maps to
	// "data.xml".
	rp.put("regExp", ".ok\\z");
	rp.put("replacement", "");
	def.addFileNameTransform("replaceFirst", rp);
	return def;
    }
    
}
