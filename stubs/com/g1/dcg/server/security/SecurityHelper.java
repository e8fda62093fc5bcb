// Stand-in for the host's security helper: the user in Spring Security's SecurityContextHolder, and a
// login against the account store that tells the login monitor of each outcome.
package com.g1.dcg.server.security;

import com.g1.cdq.util.security.ColumnEncryptor;
import com.pb.spectrum.platform.server.common.security.config.account.MutableUserAccountService;

import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecurityHelper {
    private static final SecurityHelper INSTANCE = new SecurityHelper();
    private static final String SYSTEM_USER = "system";
    private MutableUserAccountService userAccountService;
    private LoginMonitor loginMonitor;

    public static SecurityHelper getInstance() {
        return INSTANCE;
    }

    public void setUserAccountService(MutableUserAccountService userAccountService) {
        this.userAccountService = userAccountService;
    }

    public void setLoginMonitor(LoginMonitor loginMonitor) {
        this.loginMonitor = loginMonitor;
    }

    public Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /** The logged-in user's name, or null when nobody is logged in. */
    public String getLoggedInUsername() {
        Authentication authentication = getAuthentication();
        return authentication == null ? null : authentication.getName();
    }

    /** The token issued at the current user's login, or null. */
    public String getLoggedInToken() {
        Authentication authentication = getAuthentication();
        return authentication != null && authentication.getDetails() instanceof String ? (String) authentication.getDetails() : null;
    }

    public boolean isSystemUser(String name) {
        return SYSTEM_USER.equals(name);
    }

    /** A new token issued to the system user. */
    public String getSystemToken() {
        return UUID.randomUUID().toString();
    }

    /**
     * Checks the password against the stored account and, when it matches an enabled account, makes
     * it the current user with its roles as authorities and a new token.
     *
     * @param remember not used by this stand-in
     */
    public void login(String username, String password, boolean remember) throws AuthenticationException {
        UserAccount account = userAccountService.getAccount(username);
        if (account == null || !account.isEnabled() || account.getPassword() == null
                || !ColumnEncryptor.getInstance().decrypt(account.getPassword()).equals(password)) {
            loginMonitor.fireLoginFailed(username);
            throw new AuthenticationException("Bad credentials for " + username);
        }
        UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(username, null,
                account.getRoles().stream().map(SimpleGrantedAuthority::new).collect(Collectors.toList()));
        authentication.setDetails(UUID.randomUUID().toString());
        SecurityContextHolder.getContext().setAuthentication(authentication);
        loginMonitor.fireLoginSucceeded(username);
    }
}
