// Stand-in for the platform SDK's validator of a REST output adapter against a stage's interface.
package com.pb.spectrum.platformsdk.webservice;

import com.g1.dcg.stage.ValidationResults;
import com.g1.dcg.stage.metadata.StageInterface;

public interface OutputAdapterValidator {
    String getName();

    ValidationResults validate(StageInterface stageInterface);
}
