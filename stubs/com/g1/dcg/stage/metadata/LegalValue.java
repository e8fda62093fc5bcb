// Stand-in for the stage SDK's legal value of an option: the value, its label and label key.
package com.g1.dcg.stage.metadata;

public class LegalValue extends ValueObject {
    private final String value;
    private final String label;
    private final String labelId;

    public LegalValue(String value, String label, String labelId) {
        this.value = value;
        this.label = label;
        this.labelId = labelId;
    }

    public LegalValue(LegalValue other) {
        this(other.value, other.label, other.labelId);
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public String getLabelId() {
        return labelId;
    }
}
