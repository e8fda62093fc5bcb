// Stand-in for the host's API strategy that gives the entity id of an item in a filtered collection.
package com.pb.spectrum.api.security;

import java.io.Serializable;

public interface IdRetrievalStrategy {
    Serializable getId(Object item);
}
