// Stand-in for the host's contract of a writer of an object into a DOM document.
package com.g1.cdq.util.xml;

import org.w3c.dom.Document;

public interface Marshaller<T> {
    void marshall(T object, Document document) throws MarshallerException;
}
