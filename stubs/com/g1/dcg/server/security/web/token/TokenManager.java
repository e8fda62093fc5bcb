// Stand-in for the host's web token service: keeps the invalidations it is asked for, in order.
package com.g1.dcg.server.security.web.token;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TokenManager {
    private final List<String[]> invalidations = new CopyOnWriteArrayList<>();

    public void invalidateTokensForUser(String user, String reason) {
        invalidations.add(new String[] {user, reason});
    }

    /** Each invalidation as {user, reason}. */
    public List<String[]> getInvalidations() {
        return invalidations;
    }
}
