// Stand-in for the host's view of a service option: the option, the values offered and the kind of
// control it is shown with.
package com.pb.spectrum.platform.server.config.api.webview;

import com.g1.dcg.stage.metadata.LegalValue;
import com.g1.dcg.stage.metadata.Option;

import java.io.Serializable;
import java.util.List;

public record OptionView(Option option, List<LegalValue> legalValues, String type) implements Serializable {
}
