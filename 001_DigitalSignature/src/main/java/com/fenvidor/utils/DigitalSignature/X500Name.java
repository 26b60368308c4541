package com.fenvidor.utils.DigitalSignature;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Distinguished name such as "CN=User One, O=Example, C=PL", read for its common name.
 */
public class X500Name {

    private String commonName;

    public X500Name(String dn) {
        try {
            // getRdns lists the RDNs from the rightmost one, so with several CN attributes the
            // leftmost in the string wins.
            for (Rdn rdn : new LdapName(dn).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    // The value comes back unescaped: "Jan \<Kowalski\>" gives "Jan <Kowalski>".
                    commonName = rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            throw new IllegalArgumentException("Bad distinguished name: " + dn, e);
        }
    }

    /**
     * @return value of the CN attribute, or null when the name has none
     */
    public String getCommonName() {
        return commonName;
    }
}
