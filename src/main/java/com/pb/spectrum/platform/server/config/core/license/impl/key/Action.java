package com.pb.spectrum.platform.server.config.core.license.impl.key;

import java.util.HashMap;
import java.util.Map;

/**
 * One action of a licence key: its type (add, replace, remove, enable or save), the entity it
 * acts on with that entity's type name, and references by name to the entity's parents ("module",
 * "feature", "mode").
 */
public class Action {

    private String type;
    private String entityType;
    private Object entity;
    /**
     * Keyed by parent type name. A second reference with the same name replaces the first.
     */
    private final Map<String, String> references = new HashMap<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Object getEntity() {
        return entity;
    }

    public void setEntity(Object entity) {
        this.entity = entity;
    }

    /**
     * The value names the parent entity, for example a module name under "module".
     */
    public void addReference(String name, String value) {
        references.put(name, value);
    }

    /**
     * Null when the action has no reference of that name.
     */
    public String getReference(String name) {
        return references.get(name);
    }
}
