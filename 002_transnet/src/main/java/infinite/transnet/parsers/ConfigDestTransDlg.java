/*
 * A destination transfer dialog that adds a commit type, NEWFILE or RENAME, chosen through the
 * commitType param.
 */
package infinite.transnet.parsers;

import java.util.Hashtable;

import org.xml.sax.Attributes;

public class ConfigDestTransDlg extends ConfigTransDlg implements Cloneable {

	public static int COMMIT_TYPE_NEWFILE = 1;
	public static int COMMIT_TYPE_RENAME = 2;

	private int commitType = COMMIT_TYPE_NEWFILE;

	public ConfigDestTransDlg(String id) {
		super(id, "destination");
	}

	public ConfigDestTransDlg(Attributes atts) {
		super(atts);
	}

	/**
	 * Appending an empty string turns a null name or value into the text null instead of failing;
	 * any commitType value other than RENAME selects NEWFILE, and other names are ignored here.
	 */
	public void setParam(String name, String value) {
		name = name + "";
		value = value + "";
		if (name.equals("commitType")) {
			commitType = value.equals("RENAME") ? COMMIT_TYPE_RENAME : COMMIT_TYPE_NEWFILE;
		}
	}

	public int getCommitType() {
		return commitType;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * The pattern \z matches only at the end of input, so replacing its first match with .ok
	 * appends the suffix, e.g. out.xml becomes out.xml.ok.
	 */
	public static ConfigDestTransDlg getDefault() {
		ConfigDestTransDlg def = new ConfigDestTransDlg("default");
		def.setParam("commitType", "NEWFILE");
		Hashtable rp = new Hashtable();
		rp.put("regExp", "\\z");
		rp.put("replacement", ".ok");
		def.addFileNameTransform("replaceFirst", rp);
		return def;
	}

}
