/*
 * Splits a reference string of the form "ref:<type>:<id>" into its type and id, rejecting anything
 * else.
 */
package infinite.transnet.transmitter;

import com.fenvidor.net.URLSyntaxException;

public class RefURL {

    private String refType = "";
    private String refId = "";

    public RefURL(String refUrlStr) throws URLSyntaxException {
        if(refUrlStr.startsWith("ref:")) {
            try {
                // Searching from index 4 skips the prefix, so "ref:ks:main" gives type "ks" and id
                // "main". With no second colon, pos is -1 and substring throws.
                int pos = refUrlStr.indexOf(':', 4);
                refType = refUrlStr.substring(4, pos);
                refId = refUrlStr.substring(pos+1);
            }
            catch(Exception e) {
                throw new URLSyntaxException("Bad reference: " + refUrlStr+ "! " + e.getMessage());
            }
        }
        else {
            throw new URLSyntaxException(refUrlStr + " is not a reference!");
        }
    }

    public String getRefType() {
        return refType;
    }

    public String getRefId() {
        return refId;
    }
    
}
