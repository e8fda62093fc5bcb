// Stand-in for the host's throwable helper.
package com.pb.spectrum.platform.server.common.api;

public final class ThrowableUtil {
    private ThrowableUtil() {
    }

    /** The innermost cause, or the throwable itself when it has none. */
    public static Throwable getRootCause(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }
}
