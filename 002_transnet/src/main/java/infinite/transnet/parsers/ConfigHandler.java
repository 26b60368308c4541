/*
 * SAX content handler that fills a ConfigData while a configuration XML is parsed. startElement
 * opens a section (transport, transDlg, timeStampAuthority, keyStore, database, fileNameTransform,
 * oper) by creating its object and raising an in-section flag; characters collects text;
 * endElement routes each param's text to the open section, or to global settings when none is
 * open, and on a section's end tag stores its object in ConfigData and lowers the flag. The flags
 * are single booleans and the current objects single fields, so sections of one kind are not
 * expected to nest within each other.
 */
package infinite.transnet.parsers;

import infinite.transnet.Transport;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigHandler extends DefaultHandler {

	private boolean debug = false;

	private ConfigData cd = null;
	private String currentLocalName = "";
	private String currentTagNameAttr = "";
	private AttributesImpl config_atts = null;

	private boolean inTransportElement = false;
	private Transport transport;

	private boolean inSrcTransDlg = false;
	private ConfigSrcTransDlg cstd;

	private boolean inDestTransDlg = false;
	private ConfigDestTransDlg cdtd;
	
	private boolean inDbSrcTransDlg = false;
	private ConfigDbSrcTransDlg csdbtd;
	private boolean inOper = false;
	private String operName = "";
	private String operType = "";
	private String msgIdParamsIdx = "";
	private String descriptionParamsIdx = "";

	private boolean inFileNameTransform = false;
	private String fileNameTransform_method;
	private Hashtable fileNameTransform_params;

	private boolean inTsa = false;
	private ConfigPASet tsaData;

	private boolean inKeyStore = false;
	private ConfigPASet keyStoreData;

	private boolean inDatabase = false;
	private ConfigPASet databaseData;

	/**
	 * Text seen since the most recent start tag; since startElement resets it, at a param's end
	 * tag it holds exactly that param's text.
	 */
	StringBuffer chars = new StringBuffer();

	public ConfigHandler(ConfigData cd) {
		this.cd = cd;
	}

	private void printAttributes(String info, String localName, Attributes atts) {
		System.out.println(info);
		System.out.print("<" + localName);
		if (atts != null) {
			for (int i = 0; i < atts.getLength(); i++) {
				System.out.print(" " + atts.getLocalName(i) + "=\"" + atts.getValue(i) + "\"");
			}
		}
		System.out.println("/>");
	}

	/**
	 * Records the element name and its name attribute, or empty when absent; since every start tag
	 * overwrites these, a param's end tag sees its own name attribute.
	 */
	private void initElementData(String namespaceURI, String localName, String qualifiedName, Attributes atts) {
		currentLocalName = localName;
		currentTagNameAttr = "";
		int nameIdx = 0;
		if ((nameIdx = atts.getIndex("name")) >= 0) {
			currentTagNameAttr = atts.getValue(nameIdx);
		}
		if (debug) {
			printAttributes("initElementData (namespaceURI=" + namespaceURI + ",qualifiedName=" + qualifiedName + ")",
					localName, atts);
		}
	}

	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts)
			throws SAXException {
		// Reset first so text from an enclosing element does not leak into the child's value.
		chars = new StringBuffer();
		if (debug) {
			printAttributes("", localName, atts);
		}
		initElementData(namespaceURI, localName, qualifiedName, atts);
		if (localName.equals("config")) {
			config_atts = new AttributesImpl(atts);
			cd.name = atts.getValue("name");
			cd.autostart = ConvertHelper.isoStrToBool(atts.getValue("autostart"));
			cd.autoexit = ConvertHelper.isoStrToBool(atts.getValue("autoexit"));
			cd.runInTray = ConvertHelper.isoStrToBool(atts.getValue("runInTray"));
		} else
		if (localName.equals("transport")) {
			inTransportElement = true;
			transport = new Transport(atts);
		} else if (localName.equals("source") && inTransportElement) {
			transport.setSrcParams(atts);
		} else if (localName.equals("destination") && inTransportElement) {
			transport.setDestParams(atts);
		} else if (localName.equals("transDlg") && "source".equals(atts.getValue("type"))) {
			inSrcTransDlg = true;
			cstd = new ConfigSrcTransDlg(atts);
		} else if (localName.equals("transDlg") && "database.source".equals(atts.getValue("type"))) {
			inDbSrcTransDlg = true;
			csdbtd = new ConfigDbSrcTransDlg(atts);
		} else if (localName.equals("transDlg") && "destination".equals(atts.getValue("type"))) {
			inDestTransDlg = true;
			cdtd = new ConfigDestTransDlg(atts);
		} else if (localName.equals("transDlg")) {
			throw new SAXException("Incorrect value <transDlg type='" + atts.getValue("type") + "'. Should be in (source,database.source,destination). ");
		} else if (localName.equals("timeStampAuthority")) {
			inTsa = true;
			tsaData = new ConfigPASet(atts);
		} else if (localName.equals("keyStore")) {
			inKeyStore = true;
			keyStoreData = new ConfigPASet(atts);
		} else if (localName.equals("database")) {
			inDatabase = true;
			databaseData = new ConfigPASet(atts);
		} else if (localName.equals("fileNameTransform")) {
			inFileNameTransform = true;
			fileNameTransform_method = atts.getValue("method");
			fileNameTransform_params = new Hashtable();
		} else if (localName.equals("oper")) {
			inOper = true;
			operName = atts.getValue("name");
			operType = atts.getValue("type");
			msgIdParamsIdx = atts.getValue("msgIdParamsIdx");
			descriptionParamsIdx = atts.getValue("descriptionParamsIdx");
		} 
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		chars.append(ch, start, length);
	}

	public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
		// Dispatch order matters: a param inside a fileNameTransform within a source or
		// destination dialog goes into the transform's table, otherwise into the open section
		// checked in this order; params within a transport are dropped, and any other param is a
		// global setting.
		if (localName.equals("param")) {
			if (inSrcTransDlg) {
				if (inFileNameTransform) {
					fileNameTransform_params.put(currentTagNameAttr, chars.toString());
				} else {
					cstd.setParam(currentTagNameAttr, chars.toString());
				}
			} else if (inDestTransDlg) {
				if (inFileNameTransform) {
					fileNameTransform_params.put(currentTagNameAttr, chars.toString());
				} else {
					cdtd.setParam(currentTagNameAttr, chars.toString());
				}
			} else if (inDbSrcTransDlg){
				csdbtd.putParam(currentTagNameAttr, chars.toString());
			} else if (inTsa) {
				tsaData.putParam(currentTagNameAttr, chars.toString());
			} else if (inKeyStore) {
				keyStoreData.putParam(currentTagNameAttr, chars.toString());
			} else if (inDatabase) {
				databaseData.putParam(currentTagNameAttr, chars.toString());
			} else if (inTransportElement || inSrcTransDlg || inDestTransDlg || inFileNameTransform || inTsa
					|| inKeyStore) {
				// params nested in other elements are not global settings

			} else {

				// Global params are matched by name; for example <param
				// name="tlsWrapPort">7001</param> outside every section sets cd.tlsWrapPort from
				// ConvertHelper.strToInt of the text, and unknown names are ignored.
				if (currentTagNameAttr.equals("interval"))
					cd.interval = ConvertHelper.strToInt(chars.toString());
				else if (currentTagNameAttr.equals("bufDirectory"))
					cd.bufDirectory = chars.toString();
				else if (currentTagNameAttr.equals("logInfFilePath"))
					cd.logInfFilePath = chars.toString();
				else if (currentTagNameAttr.equals("logErrFilePath"))
					cd.logErrFilePath = chars.toString();
				else if (currentTagNameAttr.equals("tlsWrapHost"))
					cd.tlsWrapHost = chars.toString();
				else if (currentTagNameAttr.equals("tlsWrapPort"))
					cd.tlsWrapPort = ConvertHelper.strToInt(chars.toString());
				else if (currentTagNameAttr.equals("smtpHost"))
					cd.smtpHost = chars.toString();
				else if (currentTagNameAttr.equals("sendEmailFrom"))
					cd.sendEmailFrom = chars.toString();
				else if (currentTagNameAttr.equals("logInf_sendEmailTo"))
					cd.logInf_sendEmailTo = chars.toString();
				else if (currentTagNameAttr.equals("logErr_sendEmailTo"))
					cd.logErr_sendEmailTo = chars.toString();
			}
		} else if (localName.equals("transport")) {
			inTransportElement = false;
			cd.putTransport(this.transport);
		} else if (localName.equals("transDlg")) {
			if (inSrcTransDlg) {
				cd.putSrcTransDlg(cstd);
			} else {
				if (inDestTransDlg) {
					cd.putDestTransDlg(cdtd);
				} else 
				if(inDbSrcTransDlg) {
					cd.putDbSrcTransDlg(csdbtd);
				}
			}
			inSrcTransDlg = false;
			inDestTransDlg = false;
			inDbSrcTransDlg = false;
		} else if (localName.equals("timeStampAuthority")) {
			inTsa = false;
			cd.putTsa(tsaData);
		} else if (localName.equals("keyStore")) {
			inKeyStore = false;
			cd.putKeyStore(keyStoreData);
		} else if (localName.equals("database")) {
			inDatabase = false;
			cd.putDatabase(databaseData);
		} else if (localName.equals("fileNameTransform")) {
			// A transform outside a source or destination dialog is discarded; the dialog receives
			// a copy of the parameter table.
			if (inSrcTransDlg) {
				cstd.addFileNameTransform(fileNameTransform_method, (Hashtable) fileNameTransform_params.clone());
			} else if (inDestTransDlg) {
				cdtd.addFileNameTransform(fileNameTransform_method, (Hashtable) fileNameTransform_params.clone());
			}
			inFileNameTransform = false;
		} else if(localName.equals("oper") ) {
			// The oper text becomes the SQL command; csdbtd is null until a database.source
			// transDlg has started, so an oper must sit inside one, and it is added to the most
			// recent one.
			csdbtd.addOper(operName, operType, msgIdParamsIdx, descriptionParamsIdx, chars.toString() );
			inOper = false;
		}
	}



}
