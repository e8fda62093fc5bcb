// Stand-in for the product SDK's separator API, by field type name ("field", "record", "text").
package com.pb.spectrum.productsdk.api.separator;

import java.util.List;

public interface SeparatorManager {

    Separator getSeparator(String fieldType, String keyName) throws Exception;

    List<Separator> getSeparatorList(String fieldType) throws Exception;

    void addSeparator(String fieldType, Separator separator) throws Exception;

    void deleteSeparator(String fieldType, String keyName) throws Exception;
}
