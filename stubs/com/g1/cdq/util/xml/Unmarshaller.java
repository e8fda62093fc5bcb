// Stand-in for the host's contract of a reader of an object from a DOM node.
package com.g1.cdq.util.xml;

import org.w3c.dom.Node;

public interface Unmarshaller<T> {
    T unmarshall(Node node) throws MarshallerException;
}
