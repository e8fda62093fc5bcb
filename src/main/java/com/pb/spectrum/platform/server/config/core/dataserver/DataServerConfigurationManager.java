package com.pb.spectrum.platform.server.config.core.dataserver;

import com.pb.spectrum.productsdk.api.separator.Separator;
import com.pb.spectrum.productsdk.api.separator.SeparatorManager;

import java.util.List;

/**
 * Field separators, record separators and text qualifiers, by type name through SeparatorManager
 * and one list each here.
 */
public interface DataServerConfigurationManager extends SeparatorManager {

    /**
     * Three kinds, each with its own get, save and delete. SeparatorManager reaches the same kinds
     * by type name.
     */
    List<Separator> getFieldSeparators();

    void saveFieldSeparator(Separator separator);

    void deleteFieldSeparator(Separator separator);

    List<Separator> getRecordSeparators();

    void saveRecordSeparator(Separator separator);

    void deleteRecordSeparator(Separator separator);

    List<Separator> getTextQualifiers();

    void saveTextQualifier(Separator separator);

    void deleteTextQualifier(Separator separator);

}
