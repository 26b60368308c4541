/*
 * A database transfer dialog whose type is fixed to database.source when built from an id alone.
 */
package infinite.transnet.parsers;

import org.xml.sax.Attributes;

public class ConfigDbSrcTransDlg extends ConfigDbTransDlg implements
		Cloneable {

	public ConfigDbSrcTransDlg(String id) {
		super(id,"database.source");
	}

	public ConfigDbSrcTransDlg(Attributes atts) {
		super( atts );
	}

}
