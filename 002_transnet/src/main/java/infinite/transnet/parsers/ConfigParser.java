/*
 * Parses one XML configuration file into a ConfigData through ConfigHandler, reporting failure
 * through errCode and errDesc rather than by throwing.
 */
package infinite.transnet.parsers;

import java.io.File;
import java.io.FileInputStream;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ConfigParser {

	public int errCode = 0;
	public String errDesc = "";
	private File file = null;

	public ConfigData configData = null;

	public ConfigParser(ConfigData configData, File file) {
		this.file = file;
		this.configData = configData;
	}

	public ConfigParser(ConfigData configData, String filePath) {
		this.file = new File(filePath);
		this.configData = configData;
	}

	/**
	 * Returns true on success; on any exception sets errCode to -1, records the message and
	 * returns false, leaving in configData whatever the handler stored before the failure.
	 */
	public boolean parse() {
		try { // org.apache.xerces.parsers.SAXParser
			// Setting org.xml.sax.driver is process-wide and makes XMLReaderFactory instantiate
			// Xerces, so that class must be on the classpath.
			System.setProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");
			XMLReader parser = XMLReaderFactory.createXMLReader();
			// do not resolve external entities
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			ContentHandler handler = new ConfigHandler(this.configData);
			parser.setContentHandler(handler);
			FileInputStream fin = new FileInputStream(this.file);
			try {
				InputSource src = new InputSource(fin);
				parser.parse(src);
			} finally {
				fin.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			errCode = -1;
			errDesc = "ConfigParser: " + e.getMessage();
			System.out.println(errDesc);
			return false;
		}

		return true;
	}

}
