/*
 * Holds the settings for one end of a transport, read from SAX attributes: security level, URL,
 * password, FTP connect mode and a transDlgId. Binary transfer stays true, because no code here
 * changes it. The describe methods turn the two flags into the labels used for display.
 */
package infinite.transnet;

import com.fenvidor.StrExt;

import infinite.transnet.parsers.ConvertHelper;

import org.xml.sax.Attributes;

public class TransportDirectionData {
    private int security;
    private String url;
    private String password;
    private boolean activeMode = false;
    private boolean binaryTransfer = true;
    private String transDlgId;

    public TransportDirectionData(Attributes atts) {
        this.security = ConvertHelper.strToInt(atts.getValue("security"));
        this.url = atts.getValue("url");
        this.password = atts.getValue("password");
        // Only a non-empty password is passed to StrExt.decodeString; a null or empty one is kept
        // as it is.
        if (this.password != null && !this.password.equals("")) {
           this.password = StrExt.decodeString(this.password);
        }
        String connectMode = null;
        try {
            connectMode = atts.getValue("connectMode");
        } catch (Exception ex) {
        }
        // Any connectMode other than ACTIVE (in any case) selects passive mode. A missing
        // attribute leaves the default, which is also passive.
        if (connectMode != null) {
            this.activeMode = (connectMode.equalsIgnoreCase("ACTIVE"));
        }
        this.transDlgId = "";
        try {
            // Attributes.getValue returns null for a missing attribute, so the empty-string
            // default is replaced by null when transDlgId is absent.
            this.transDlgId = atts.getValue("transDlgId");
        } catch (Exception ex) {
        }
    }

    public int getSecurity() {
        return this.security;
    }

    public String getUrl() {
        return this.url;
    }

    public String getPassword() {
        return this.password;
    }

    public String describeActiveMode() {
        return activeMode?"ACTIVE":"PASV";
    }

    public boolean isActiveMode() {
        return this.activeMode;
    }

    public String describeTransfer() {
        return this.binaryTransfer?"BINARY":"ASCII";
    }

    public boolean isBinaryTransfer() {
        return this.binaryTransfer;
    }

    public String getTransDlgId() {
        return this.transDlgId;
    }
}
