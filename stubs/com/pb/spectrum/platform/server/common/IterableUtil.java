// Stand-in for the host's iterable helper.
package com.pb.spectrum.platform.server.common;

import java.util.ArrayList;
import java.util.List;

public final class IterableUtil {
    private IterableUtil() {
    }

    public static <T> List<T> asList(Iterable<T> iterable) {
        List<T> list = new ArrayList<>();
        if (iterable != null) {
            iterable.forEach(list::add);
        }
        return list;
    }
}
