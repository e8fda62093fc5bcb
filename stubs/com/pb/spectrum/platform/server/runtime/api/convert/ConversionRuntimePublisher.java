// Stand-in for the runtime's conversion settings publisher: keeps the snapshots it got.
package com.pb.spectrum.platform.server.runtime.api.convert;

import com.g1.dcg.stage.type.ConversionConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConversionRuntimePublisher {
    private final List<ConversionConfiguration> published = new CopyOnWriteArrayList<>();

    public void setConversionConfiguration(ConversionConfiguration configuration) {
        published.add(configuration);
    }

    public List<ConversionConfiguration> getPublished() {
        return published;
    }
}
