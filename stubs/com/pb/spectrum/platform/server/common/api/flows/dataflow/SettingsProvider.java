// Stand-in for the host's look-up of a stage's settings class by stage name.
package com.pb.spectrum.platform.server.common.api.flows.dataflow;

import com.g1.dcg.stage.Settings;

public interface SettingsProvider {
    Class<? extends Settings> getSettingsClass(String stageName);
}
