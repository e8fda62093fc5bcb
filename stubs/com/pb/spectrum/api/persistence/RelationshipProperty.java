// Stand-in for the host's relationship property: a name and value set on a relationship.
package com.pb.spectrum.api.persistence;

public record RelationshipProperty(String name, Object value) {
    public static RelationshipProperty eq(String name, Object value) {
        return new RelationshipProperty(name, value);
    }
}
