// Stand-in for the host's expiration restriction: the licence part ends its limit (in days) after
// its start date.
package com.pb.spectrum.platform.server.config.api.license;

public class ExpirationRestriction extends Restriction {
    public static final int TYPE = 2;

    public ExpirationRestriction(String typeName) {
        super(TYPE, typeName);
    }
}
