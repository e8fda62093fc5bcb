// Stand-in for the host's entity type (read from JSON): its graph label, the vertex properties that
// give an entity's id, label and visibility, its parent type names and its child types.
package com.pb.spectrum.platform.server.config.api.metadata.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EntityType implements Serializable {
    private String name;
    private String labelName;
    private String fieldIdName;
    private String fieldLabelName;
    private String fieldIsVisibleName;
    private List<String> parents;
    private List<EntityType> children = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public String getFieldIdName() {
        return fieldIdName;
    }

    public void setFieldIdName(String fieldIdName) {
        this.fieldIdName = fieldIdName;
    }

    public String getFieldLabelName() {
        return fieldLabelName;
    }

    public void setFieldLabelName(String fieldLabelName) {
        this.fieldLabelName = fieldLabelName;
    }

    public String getFieldIsVisibleName() {
        return fieldIsVisibleName;
    }

    public void setFieldIsVisibleName(String fieldIsVisibleName) {
        this.fieldIsVisibleName = fieldIsVisibleName;
    }

    public List<String> getParents() {
        return parents;
    }

    public void setParents(List<String> parents) {
        this.parents = parents;
    }

    public List<EntityType> getChildren() {
        return children;
    }

    public void setChildren(List<EntityType> children) {
        this.children = children;
    }

    public void addChild(EntityType child) {
        children.add(child);
    }
}
