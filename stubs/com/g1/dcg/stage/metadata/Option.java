// Stand-in for the stage SDK's option of a stage: its name, type, default and bounds, legal values,
// layout place, and for a database-resource option the product and module of its resources.
package com.g1.dcg.stage.metadata;

import java.util.ArrayList;
import java.util.List;

public class Option extends ValueObject {
    private final String name;
    private String type;
    private String defaultValue;
    private String minValue;
    private String maxValue;
    private boolean multiselect;
    private boolean dbResource;
    private String product;
    private String module;
    private String categoryId;
    private String groupId;
    private String sectionId;
    private String column;
    private final List<LegalValue> legalValues = new ArrayList<>();

    public Option(String name) {
        this.name = name;
    }

    public Option(String name, boolean dbResource, String product, String module) {
        this(name);
        this.dbResource = dbResource;
        this.product = product;
        this.module = module;
    }

    public String getName() {
        return name;
    }

    /** A value is valid when the option has no legal values or it is one of them. */
    public boolean isValidValue(String value) {
        return legalValues.isEmpty() || legalValues.stream().anyMatch(v -> v.getValue().equals(value));
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getMinValue() {
        return minValue;
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    public boolean isMultiselect() {
        return multiselect;
    }

    public void setMultiselect(boolean multiselect) {
        this.multiselect = multiselect;
    }

    public boolean isDbResource() {
        return dbResource;
    }

    public String getProduct() {
        return product;
    }

    public String getModule() {
        return module;
    }

    public List<LegalValue> getLegalValues() {
        return legalValues;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getSectionId() {
        return sectionId;
    }

    public String getColumn() {
        return column;
    }

    public void setLayout(String categoryId, String groupId, String sectionId, String column) {
        this.categoryId = categoryId;
        this.groupId = groupId;
        this.sectionId = sectionId;
        this.column = column;
    }
}
