// Stand-in for the host's ACL helpers: SID names and authentications for a SID.
package com.pb.spectrum.platform.server.common.security.acl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.security.acls.domain.GrantedAuthoritySid;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.model.Sid;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public final class AclSecurityUtil {
    private AclSecurityUtil() {
    }

    public static String getSidName(Sid sid) {
        return isPrincipal(sid) ? ((PrincipalSid) sid).getPrincipal() : ((GrantedAuthoritySid) sid).getGrantedAuthority();
    }

    public static boolean isPrincipal(Sid sid) {
        return sid instanceof PrincipalSid;
    }

    /** An authentication for a user with its roles, or for a role alone. */
    public static Authentication createAuthentication(String sid, boolean principal, Collection<String> roles) {
        List<GrantedAuthority> authorities = new ArrayList<>();
        roles.forEach(role -> authorities.add(new SimpleGrantedAuthority(role)));
        if (!principal) {
            authorities.add(new SimpleGrantedAuthority(sid));
        }
        return new UsernamePasswordAuthenticationToken(sid, null, authorities);
    }
}
