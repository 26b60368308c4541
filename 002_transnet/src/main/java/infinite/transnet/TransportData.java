/*
 * Holds the settings of one transport, read from the attributes of a SAX element. The source and
 * destination sides are not set by the constructor. They must be supplied through setSrcParams and
 * setDestParams before getSrcParams, getDestParams or describeTransportDirection are used.
 * prepareCommandArray turns the parser name and the pipe-separated parserParams into the argument
 * array used to run the external parser.
 */
package infinite.transnet;

import infinite.transnet.parsers.ConvertHelper;

import org.xml.sax.Attributes;

public class TransportData {
    private String id;
    private String name;
    private boolean visible;
    private boolean enabled;
    private boolean checked;
    private String parser;
    private String parserParams;
    private boolean waitForParser;
    private boolean digitalSigning;
    private String keyStoreId;
    private boolean timeStampSigning;
    private String timeStampAuthorityId;
    private TransportDirectionData srcParams;
    private TransportDirectionData destParams;

    public TransportData(Attributes atts) {
        this.id = atts.getValue("id");
        this.name = atts.getValue("name");
        this.visible = ConvertHelper.isoStrToBool(atts.getValue("visible"));
        this.enabled = ConvertHelper.isoStrToBool(atts.getValue("enabled"));
        this.checked = ConvertHelper.isoStrToBool(atts.getValue("checked"));
        this.parser = atts.getValue("parser");
        this.parserParams = atts.getValue("parserParams");
        this.waitForParser = ConvertHelper.isoStrToBool(atts.getValue("waitForParser"));
        this.digitalSigning = ConvertHelper.isoStrToBool(atts.getValue("digitalSigning"));
        this.keyStoreId = atts.getValue("keyStoreId");
        this.timeStampSigning = ConvertHelper.isoStrToBool(atts.getValue("timeStampSigning"));
        this.timeStampAuthorityId = atts.getValue("timeStampAuthorityId");
    }

    /**
     * Each call replaces the previous source settings with a new object built from the given
     * attributes.
     */
    public void setSrcParams(Attributes atts) {
        this.srcParams = new TransportDirectionData(atts);
    }

    public void setDestParams(Attributes atts) {
        this.destParams = new TransportDirectionData(atts);
    }

    /**
     * For example, parserParams "-i|%docPath%|-v" with docPath "/d/a.xml" gives {parser, "-i",
     * "/d/a.xml", "-v"}. Only parameters equal to "%docPath%" as a whole are replaced.
     */
    public String[] prepareCommandArray(String parser, String docPath) {
        if (this.parserParams == null )
            this.parserParams = "";
        // A null parserParams is stored back as an empty string. Splitting "" gives one empty
        // element, so the command then holds the parser plus one empty argument.
        String[] params = this.parserParams.split("\\|");
        String[] cmd = new String[params.length+1];
        cmd[0] = parser;
        for (int i=0; i<params.length; i++) {
            String param = params[i];
            if (param == null) {
                param = "";
            } else if (param.equals("%docPath%")) {
               param = docPath;
            }
            cmd[i+1] = param;
        }
        return cmd;
    }


    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public String getParser() {
        return this.parser;
    }

    public String getParserParams() {
        return this.parserParams;
    }

    public boolean isWaitForParser() {
        return this.waitForParser;
    }

    public boolean isDigitalSigning() {
        return digitalSigning;
    }

    public String getKeyStoreId() {
        return keyStoreId;
    }

    public boolean isTimeStampSigning() {
        return timeStampSigning;
    }

    public String getTimeStampAuthorityId() {
        return timeStampAuthorityId;
    }

    public TransportDirectionData getSrcParams() {
        return srcParams;
    }

    public TransportDirectionData getDestParams() {
        return destParams;
    }
    
    /**
     * Throws a NullPointerException if either direction has not been set yet.
     */
    public String describeTransportDirection() {
        return srcParams.getUrl()+" -> "+destParams.getUrl();
    }
}
