package com.pb.spectrum.platform.server.config.core.stage;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.ValidationResults;

/** Settings of a test stage: the text "bad" is refused. */
public class TestSettings implements Settings {
    private String text;

    /**
     * The text is kept even when it is refused. Only exactly "bad" is an error, so null and empty
     * text pass.
     */
    @Override
    public ValidationResults initialize(String settings) {
        text = settings;
        ValidationResults results = new ValidationResults();
        if ("bad".equals(settings)) {
            results.addError("bad value");
        }
        return results;
    }

    public String getText() {
        return text;
    }

    /** Settings whose data location may be overwritten when the job runs. */
    public static class WithUrl extends TestSettings implements com.g1.dcg.stage.URLProvider {
    }
}
