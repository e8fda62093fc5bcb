// Stand-in for the host's SID store: users and roles with their default permission masks per type,
// in memory, handing out copies.
package com.pb.spectrum.platform.server.common.security.config.sid;

import com.pb.spectrum.platform.common.security.persistence.api.sid.SidIdentityMetadata;
import com.pb.spectrum.platform.common.security.persistence.api.sid.SidMetadata;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;

public class MutableSidMetadataService {
    private final Map<SidIdentityMetadata, SidMetadata> sids = new ConcurrentHashMap<>();

    public void createSid(SidIdentityMetadata id, boolean readOnly, Map<String, Integer> defaults) {
        sids.put(id, new SidMetadata(id, readOnly, defaults));
    }

    /** The SID's metadata, or null when there is none. */
    public SidMetadata getSidMetadata(SidIdentityMetadata id) {
        SidMetadata metadata = sids.get(id);
        return metadata == null ? null : SerializationUtils.clone(metadata);
    }

    /** As getSidMetadata(id); the flag (whether to load the defaults) makes no difference in memory. */
    public SidMetadata getSidMetadata(SidIdentityMetadata id, boolean loadDefaults) {
        return getSidMetadata(id);
    }

    public void setSidDefaults(SidIdentityMetadata id, Map<String, Integer> defaults) {
        SidMetadata existing = sids.get(id);
        sids.put(id, new SidMetadata(id, existing != null && existing.isReadOnly(), defaults));
    }

    /** Sets one type's mask, creating the SID when it does not exist. */
    public void setSidDefaults(SidIdentityMetadata id, String type, int mask) {
        SidMetadata existing = sids.get(id);
        Map<String, Integer> defaults = existing == null ? new HashMap<>() : new HashMap<>(existing.getDefaults());
        defaults.put(type, mask);
        setSidDefaults(id, defaults);
    }

    public Collection<SidMetadata> listAllSids(boolean principal) {
        return sids.values().stream().filter(m -> m.getId().isPrincipal() == principal)
                .map(SerializationUtils::clone).collect(Collectors.toList());
    }

    public void deleteSid(SidIdentityMetadata id) {
        sids.remove(id);
    }

    /** Drops the type from every SID's defaults. */
    public void removeType(String type) {
        sids.values().forEach(m -> m.getDefaults().remove(type));
    }
}
