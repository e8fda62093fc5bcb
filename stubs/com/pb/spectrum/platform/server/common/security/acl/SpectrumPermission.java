// Stand-in for the host's ACL permissions: Spring Security ACL permissions, one bit each.
package com.pb.spectrum.platform.server.common.security.acl;

import java.util.Arrays;

import org.springframework.security.acls.model.Permission;

public enum SpectrumPermission implements Permission {
    READ(1), WRITE(2), CREATE(4), DELETE(8), ADMINISTRATION(16), EXECUTE(32);

    private final int mask;

    SpectrumPermission(int mask) {
        this.mask = mask;
    }

    @Override
    public int getMask() {
        return mask;
    }

    @Override
    public String getPattern() {
        return name();
    }

    /** One permission for each bit of the mask that is a permission. */
    public static Permission[] parseMask(int mask) {
        return Arrays.stream(values()).filter(p -> (mask & p.mask) != 0).toArray(Permission[]::new);
    }
}
