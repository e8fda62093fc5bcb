// Stand-in for the host's dotted name prefix of nested flows: empty at the top, "Child." inside
// the flow Child.
package com.pb.spectrum.platform.server.common;

public class Namespace {
    private final String prefix;

    public Namespace() {
        this("");
    }

    private Namespace(String prefix) {
        this.prefix = prefix;
    }

    /** A new namespace one level further in. */
    public Namespace append(String name) {
        return new Namespace(prefix + name + ".");
    }

    @Override
    public String toString() {
        return prefix;
    }
}
