// Stand-in for the stage SDK's conversion settings snapshot handed to the runtime.
package com.g1.dcg.stage.type;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

public class ConversionConfiguration implements Serializable {
    private FailedTransformationAction defaultAction;
    private Locale locale;
    private Map<String, Serializable> options;

    public FailedTransformationAction getDefaultAction() {
        return defaultAction;
    }

    public void setDefaultAction(FailedTransformationAction defaultAction) {
        this.defaultAction = defaultAction;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Map<String, Serializable> getOptions() {
        return options;
    }

    public void setOptions(Map<String, Serializable> options) {
        this.options = options;
    }
}
