// Stand-in for the host's publisher of report templates to the runtime nodes: keeps the ids of the
// templates registered and not since unregistered.
package com.pb.spectrum.platform.server.runtime.api.report;

import com.pb.spectrum.platform.server.common.reporting.ReportTemplateDefinition;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ReportRuntimePublisher {
    private final Set<String> registered = ConcurrentHashMap.newKeySet();

    public void registerTemplate(ReportTemplateDefinition definition) throws ReportRuntimeException {
        registered.add(definition.getId());
    }

    public void unregisterTemplate(ReportTemplateDefinition definition) throws ReportRuntimeException {
        registered.remove(definition.getId());
    }

    public Set<String> getRegistered() {
        return registered;
    }
}
