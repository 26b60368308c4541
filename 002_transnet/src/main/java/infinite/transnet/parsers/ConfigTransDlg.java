/*
 * Keeps an id, a type and an ordered list of file-name transforms. Each transform is a Hashtable
 * of parameters tagged with its method name, and transformFileName feeds the name through them in
 * the order they were added, each step taking the previous step's output.
 */
package infinite.transnet.parsers;

import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;

public class ConfigTransDlg implements Cloneable {

    private Vector fileNameTransform = new Vector();
    private String id;
    private String type;
    
    public ConfigTransDlg(String id, String type) {
	super();
	this.id = id;
	this.type = type;
    }
    
    public ConfigTransDlg(Attributes atts) {
	super();
	id = atts.getValue("id");
	type = atts.getValue("type");
    }
    
    public void addFileNameTransform(String method, Hashtable params) {
	// The caller's table is changed in place: the method name is stored under "<method>" next to
	// regExp and replacement, and the entry goes at the end of the list.
	params.put("<method>", method);
	fileNameTransform.add(fileNameTransform.size(), params);
    }
    
    public String transformFileName(String fileName) {
	for ( int i = 0; i < fileNameTransform.size(); i++ ) {
	    Hashtable ht = (Hashtable)(fileNameTransform.get(i));
	    String method = (String)ht.get("<method>");
	    // Method names match case-insensitively; an entry with any other method is skipped without
	    // error, and a missing regExp or replacement falls back to the empty string.
	    if ( method.equalsIgnoreCase("replaceFirst") ) {
		String rex = (String)ht.get("regExp");
		if ( rex == null ) rex = "";
		String rep = (String)ht.get("replacement");
		if ( rep == null ) rep = "";
		fileName = fileName.replaceFirst(rex, rep);
	    } else if ( method.equalsIgnoreCase("replaceAll") ) {
		String rex = (String)ht.get("regExp");
		if ( rex == null ) rex = "";
		String rep = (String)ht.get("replacement");
		if ( rep == null ) rep = "";
		fileName = fileName.replaceAll(rex, rep);
	    }
	}
	return fileName;
    }
    
    public Object clone() throws CloneNotSupportedException {
	ConfigTransDlg result = (ConfigTransDlg)super.clone();
	// Vector.clone is shallow: the copy gets its own list, so adding transforms to it leaves the
	// original alone, but both share the same parameter Hashtables.
	result.fileNameTransform = (Vector)fileNameTransform.clone();
	return result;
    }
    
    public String getId() { return id; }
    
}
