// Stand-in for the host's transition builder: label("A").outgoing("r").label("B") is the path
// "A-[r]->B", and incoming("r") writes "A<-[r]-B".
package com.pb.spectrum.api.metadata;

public final class Transitions {
    private Transitions() {
    }

    public static RelationshipTransition label(String label) {
        return new RelationshipTransition(label);
    }

    public static final class RelationshipTransition {
        private final String path;

        private RelationshipTransition(String path) {
            this.path = path;
        }

        public Relationship outgoing(String type) {
            return new Relationship(path + "-[" + type + "]->");
        }

        public Relationship incoming(String type) {
            return new Relationship(path + "<-[" + type + "]-");
        }

        public String path() {
            return path;
        }

        @Override
        public String toString() {
            return path;
        }
    }

    public static final class Relationship {
        private final String path;

        private Relationship(String path) {
            this.path = path;
        }

        public RelationshipTransition label(String label) {
            return new RelationshipTransition(path + label);
        }
    }
}
