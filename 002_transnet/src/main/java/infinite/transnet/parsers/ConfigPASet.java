/*
 * A generic configuration entry holding an id, its element's attributes and its child params, used
 * here for time-stamp authorities, key stores and databases.
 */
package infinite.transnet.parsers;

import com.fenvidor.StrExt;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class ConfigPASet implements Cloneable {

	private String id;
	private HashMap<String, String> params;
	private HashMap<String, String> attrs;

	/**
	 * Attributes are keyed by qualified name and include id itself.
	 */
	public ConfigPASet(Attributes atts) {
		params = new HashMap<String, String>();
		attrs = new HashMap<String, String>();
		id = atts.getValue("id");
		for (int i = 0; i < atts.getLength(); i++) {
			String key = atts.getQName(i);
			String val = atts.getValue(i);
			attrs.put(key, val);
		}
	}

	public ConfigPASet(String id) {
		this.id = id;
		params = new HashMap<String, String>();
		attrs = new HashMap<String, String>();
	}

	public String getId() {
		return id;
	}

	public void putParam(String key, String value) {
		params.put(key, value);
	}

	public String getParam(String key) {
		return params.get(key);
	}

	/**
	 * Decodes the stored param with StrExt.decodeString and returns null if that gives null,
	 * otherwise its characters as a new array.
	 */
	public char[] getParamAsDecodedPassword(String key) {
		String pass = StrExt.decodeString(params.get(key));
		if(pass==null) return null;
		return pass.toCharArray();
	}

	public void putAttr(String key, String value) {
		attrs.put(key, value);
	}

	public String getAttr(String key) {
		return attrs.get(key);
	}

	/**
	 * Gives the clone its own params and attrs maps; the strings in them are immutable, so the
	 * copy is independent of the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		ConfigPASet result = (ConfigPASet) super.clone();

		result.params = (HashMap) this.params.clone();
		result.attrs = (HashMap) this.attrs.clone();

		return result;
	}
}
