/*
 * Holds the parsed configuration: global settings as public fields with defaults, plus registries
 * of transports, source, database-source and destination transfer dialogs, time-stamp authorities,
 * key stores and databases, each keyed by the item's own id. ConfigHandler fills it during a
 * parse, through the put methods and by writing the fields directly; later code looks items up by
 * id. Lookups treat a null or empty id specially, and a second put with the same id replaces the
 * first.
 */
package infinite.transnet.parsers;

import infinite.transnet.Transport;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class ConfigData {

	/**
	 * The three ConfigPASet registries use HashMap, while the dialog and transport registries
	 * below use Hashtable, which throws NullPointerException if an item's getId() returns null.
	 */
	private HashMap<String,ConfigPASet> keyStores = new HashMap<String,ConfigPASet>();
	private HashMap<String,ConfigPASet> tsas = new HashMap<String,ConfigPASet>();
	private HashMap<String,ConfigPASet> databases = new HashMap<String,ConfigPASet>();
	
	private Hashtable<String, ConfigSrcTransDlg> srcTransDlgs = new Hashtable<String, ConfigSrcTransDlg>();
	private Hashtable<String, ConfigDbSrcTransDlg> dbSrcTransDlgs = new Hashtable<String, ConfigDbSrcTransDlg>();
	private Hashtable<String, ConfigDestTransDlg> destTransDlgs = new Hashtable<String, ConfigDestTransDlg>();
	private Hashtable<String, Transport> transports = new Hashtable<String, Transport>();

	public String name = "";
	public boolean autostart = false;
	public boolean autoexit = false;
	public boolean runInTray = false;
	public int interval = 60;
	public String bufDirectory = "./buf.tmp";
	public String logInfFilePath = "./logInf_transNet.txt";
	public String logErrFilePath = "./logErr_transNet.txt";

	public String smtpHost = "";
	public String sendEmailFrom = "";
	public String logInf_sendEmailTo = "";
	public String logErr_sendEmailTo = "";

	public boolean proxySet = false;
	public String proxyHost = "";
	public String proxyPort = "";
	public boolean proxyAuthorization = false;
	public String proxyUserName = "";
	public String proxyPassWord = "";

	public String tlsWrapHost = "localhost";
	public int tlsWrapPort = 7000;

	public void putTransport(Transport transport) {
		transports.put(transport.getId(), transport);
	}

	public Transport getTransport(String id) {
		if (id == null || id.equals(""))
			return null;
		return transports.get(id);
	}

	public Enumeration<Transport> enumerateTransports() {
		return transports.elements();
	}

	/**
	 * A null or empty id yields a fresh default dialog rather than null; an id that is set but not
	 * registered yields null.
	 */
	public ConfigSrcTransDlg getSrcTransDlg(String id) {
		if (id == null || id.equals(""))
			return ConfigSrcTransDlg.getDefault();
		return srcTransDlgs.get(id);
	}

	public ConfigDestTransDlg getDestTransDlg(String id) {
		if (id == null || id.equals(""))
			return ConfigDestTransDlg.getDefault();
		return destTransDlgs.get(id);
	}

	/**
	 * Unlike the source and destination lookups there is no default here: a null or empty id
	 * raises an Exception, while an unknown id still returns null.
	 */
	public ConfigDbSrcTransDlg getDbSrcTransDlg(String id)throws Exception {
		if (id == null || id.equals(""))
			throw new Exception("Config database tranDlg is inproper: "+id);
		return dbSrcTransDlgs.get(id);
	}

	public void putSrcTransDlg(ConfigSrcTransDlg td) {
		srcTransDlgs.put(td.getId(), td);
	}

	public void putDestTransDlg(ConfigDestTransDlg td) {
		destTransDlgs.put(td.getId(), td);
	}

	public void putDbSrcTransDlg(ConfigDbSrcTransDlg td) {
		dbSrcTransDlgs.put(td.getId(), td);
	}

	public void putTsa(ConfigPASet tsa) {
		tsas.put(tsa.getId(), tsa);
	}

	public ConfigPASet getTsa(String id) {
		if (id == null || id.equals(""))
			return null;
		return tsas.get(id);
	}

	public void putKeyStore(ConfigPASet ks) {
		keyStores.put(ks.getId(), ks);
	}

	public ConfigPASet getKeyStore(String id) {
		if (id == null || id.equals(""))
			return null;
		return keyStores.get(id);
	}

	public void putDatabase(ConfigPASet db) {
		databases.put(db.getId(), db);
	}

	public ConfigPASet getDatabase(String id) {
		if (id == null || id.equals(""))
			return null;
		return databases.get(id);
	}

	public String getTlsWrapHost() {
		return tlsWrapHost;
	}

	public int getTlsWrapPort() {
		return tlsWrapPort;
	}

	/**
	 * Returns the live map, so changes made by the caller alter this configuration.
	 */
	public HashMap<String, ConfigPASet> getDatabases() {
		return databases;
	}

}
