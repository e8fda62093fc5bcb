// Stand-in for the host's report template store: in memory, by id.
package com.pb.spectrum.platform.server.config.persistence.api.report;

import com.pb.spectrum.platform.server.common.reporting.ReportTemplateDefinition;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ReportConfigurationPersistenceManager {
    private final Map<String, ReportTemplateDefinition> definitions = new ConcurrentHashMap<>();

    public ReportTemplateDefinition findById(String id) {
        return definitions.get(id);
    }

    public Iterable<ReportTemplateDefinition> findAll() {
        return new ArrayList<>(definitions.values());
    }

    public Iterable<ReportTemplateDefinition> findAllByType(String type) {
        return definitions.values().stream().filter(d -> d.getType().name().equals(type)).collect(Collectors.toList());
    }

    public void save(ReportTemplateDefinition definition) {
        definitions.put(definition.getId(), definition);
    }

    public void deleteById(String id) {
        definitions.remove(id);
    }
}
