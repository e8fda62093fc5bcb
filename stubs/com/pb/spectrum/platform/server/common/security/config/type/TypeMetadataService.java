// Stand-in for the host's store of ACL entity types and the permission bits each allows.
package com.pb.spectrum.platform.server.common.security.config.type;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class TypeMetadataService {
    private final Map<String, Integer> types = new ConcurrentHashMap<>();

    /** Types the host registers before any manager starts. */
    public void setInitialTypes(Map<String, Integer> initialTypes) {
        initialTypes.forEach((type, mask) -> registerType(type, mask, true));
    }

    public Map<String, Integer> getTypePermissions() {
        return new LinkedHashMap<>(types);
    }

    /** The types whose names match an SQL LIKE pattern ('%' any run, '_' one character). */
    public Map<String, Integer> getTypePermissions(String likePattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : likePattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        Pattern pattern = Pattern.compile(regex.toString());
        Map<String, Integer> matching = new LinkedHashMap<>();
        types.forEach((type, mask) -> {
            if (pattern.matcher(type).matches()) {
                matching.put(type, mask);
            }
        });
        return matching;
    }

    /** @param readOnly not kept: nothing here reads it */
    public void registerType(String type, int availableBitmaskPermissions, boolean readOnly) {
        types.put(type, availableBitmaskPermissions);
    }

    public void unregisterType(String type) {
        types.remove(type);
    }
}
