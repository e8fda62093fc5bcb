/*
 * Stores, lists and removes separator definitions through an injected persistence manager, using
 * the integer types 1, 2 and 4. The typed field, record and text methods set that type on the
 * passed separator, call the shared private save or delete helper, and log any failure without
 * rethrowing it. The String-based methods first map a case-insensitive name such as "field" to the
 * type code. They look separators up by building a probe that holds only the type and name, and
 * they rethrow every failure as a plain Exception. The private save and delete helpers refuse any
 * separator whose readOnly flag is set.
 */
package com.pb.spectrum.platform.server.config.core.dataserver.impl;

import com.pb.spectrum.platform.server.config.core.dataserver.DataServerConfigurationManager;
import com.pb.spectrum.platform.server.config.persistence.api.dataserver.DataServerPersistenceManager;
import com.pb.spectrum.productsdk.api.separator.Separator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class DataServerConfigurationManagerImpl implements DataServerConfigurationManager
{

        private static final Logger logger = LoggerFactory.getLogger(DataServerConfigurationManagerImpl.class);

        /**
         * Lowercase names accepted as field types by the String-based methods; getFieldType maps
         * them to codes, so "Record" becomes 2 and "text" becomes 4.
         */
        public static final String FIELD = "field";
        public static final String RECORD = "record";
        public static final String TEXT = "text";

        /**
         * Must be injected through the setter before any call, since every list, lookup, save and
         * delete below goes through it.
         */
        private DataServerPersistenceManager dataServerPersistenceManager;

        public void setDataServerPersistenceManager(DataServerPersistenceManager dataServerPersistenceManager)
        {
            this.dataServerPersistenceManager = dataServerPersistenceManager;
        }

    // Separator types: 1 = field separator, 2 = record separator, 4 = text qualifier
    public List<Separator> getFieldSeparators() {
        return getSeparators(1);
    }

    @Transactional
    public void deleteFieldSeparator(Separator separator) {
        // Overwrites whatever type the caller set, changing the caller's own object.
        separator.setType(1);
        try {
            // Any failure, including the read-only refusal from deleteSeparator, is logged here
            // and the call returns normally; the record and text methods below follow the same
            // pattern.
            deleteSeparator(separator);
        }
        catch (Exception e) {
            logger.error("Exception while removing field separator", e);
        }
    }

    @Transactional
    public void saveFieldSeparator(Separator separator) {
        separator.setType(1);
        try {
            saveSeparator(separator);
        }
        catch (Exception e) {
            logger.error("Exception while saving field separator", e);
        }
    }

    public List<Separator> getRecordSeparators()
    {
        return getSeparators(2);
    }

    @Transactional
    public void deleteRecordSeparator(Separator separator){
        separator.setType(2);
        try {
            deleteSeparator(separator);
        }
        catch (Exception e) {
            logger.error("Exception while removing record separator", e);
        }
    }

    @Transactional
    public void saveRecordSeparator(Separator separator){
        separator.setType(2);
        try {
            saveSeparator(separator);
        }
        catch (Exception e) {
            logger.error("Exception while saving record separator", e);
        }
    }

    public List<Separator> getTextQualifiers()
    {
        return getSeparators(4);
    }

    @Transactional
    public void deleteTextQualifier(Separator separator){
        separator.setType(4);
        try {
            deleteSeparator(separator);
        }
        catch (Exception e) {
            logger.error("Exception while removing text qualifier", e);
        }
    }

    @Transactional
    public void saveTextQualifier(Separator separator){
        separator.setType(4);
        try {
            saveSeparator(separator);
        }
        catch (Exception e) {
            logger.error("Exception while saving text qualifier", e);
        }
    }

        @Override
        @Transactional
        public Separator getSeparator(String fieldType, String keyName) throws Exception {

            // A probe holding only the type and name is passed to the key-based lookup; an unknown
            // field type or a missing entry ends in an Exception carrying the same message.
            Separator separator = new Separator();

            try {

                separator.setType(getFieldType(fieldType.toLowerCase()));
                separator.setName(keyName);
                // Replaces the probe with the stored separator, or with null when none matches.
                separator = getSeparator(separator);
                if (separator == null) {
                    throw new Exception("Separator does not exist. Names are case sensitive.");
                }

                return separator;
            } catch (Exception e) {
                throw new Exception(e.getMessage());
            }
        }

        @Override
        @Transactional
        public List<Separator> getSeparatorList(String fieldType) throws Exception {
            try {

                // For example, getSeparatorList("FIELD") lowercases to "field", maps to 1 and
                // returns the type-1 separators.
                return getSeparators(getFieldType(fieldType.toLowerCase()));

            } catch (Exception e) {
                throw new Exception(e.getMessage());
            }
        }

        @Override
        @Transactional
        public void addSeparator(String fieldType, Separator separator) throws Exception {

            if (separator == null) {
                throw new Exception("Separator is empty");
            }

            // The type is set before validation and before the duplicate check, since
            // validateSeparator checks it and the lookup uses this separator's key.
            separator.setType(getFieldType(fieldType.toLowerCase()));

            validateSeparator(separator);

            // Clearing the flag lets saveSeparator's read-only check pass, so the new entry is
            // always saved as editable.
            separator.setReadOnly(false);

            // An existing entry with the same key is rejected rather than overwritten.
            if (getSeparator(separator) != null) {
                throw new Exception("Separator already exist");
            }

            saveSeparator(separator);

        }

        @Override
        @Transactional
        public void deleteSeparator(String fieldType, String keyName) throws Exception {

            Separator separator = new Separator();
            separator.setType(getFieldType(fieldType.toLowerCase()));
            separator.setName(keyName);

            // The stored copy, not the probe, is passed on, so its own readOnly flag is the one
            // checked before deletion.
            separator = getSeparator(separator);

            if (separator == null) {
                throw new Exception("Unable to find separator to delete. Names are case sensitive.");
            }

            deleteSeparator(separator);

        }

        /**
         * Shared by the typed and String-based delete paths; a read-only separator is refused with
         * an Exception instead of being removed.
         */
        private void deleteSeparator(Separator separator) throws Exception {
            if (!separator.isReadOnly()) {
                dataServerPersistenceManager.delete(separator.getKey());
            } else {
                throw new Exception("Separator is set to readOnly");
            }
        }

        private void saveSeparator(Separator separator) throws Exception {
            if (!separator.isReadOnly()) {
                dataServerPersistenceManager.save(separator);
            } else {
                throw new Exception("Separator is set to read only");
            }
        }

        private List<Separator> getSeparators(int type) {
            return dataServerPersistenceManager.listSeparators(type);
        }

        private int getFieldType(String fieldType) throws Exception {
            // Callers have already lowercased the input; anything other than the three names, such
            // as "fields", throws.
            switch (fieldType.toLowerCase()) {
                case FIELD:
                    return 1;
                case RECORD:
                    return 2;
                case TEXT:
                    return 4;
                default:
                    throw new Exception("Invalid separator field type");
            }
        }

        private Separator getSeparator(Separator sep) {
            // Whatever findById yields for the key is returned, and callers here treat null as not
            // found.
            return dataServerPersistenceManager.findById(sep.getKey());
        }

        /**
         * Requires a non-empty name and hex value and a type of 1, 2 or 4; the name and value must
         * be non-null for isEmpty to be called.
         */
        private void validateSeparator(Separator separator) throws Exception {
        if (separator == null) {
            throw new Exception("Separator is empty");
        }
        if (separator.getName().isEmpty()) {
            throw new Exception("Separator missing key name");
        }
        if (separator.getValue().isEmpty()) {
            throw new Exception("Separator missing hex value");
        }
        switch (separator.getType()) {
            case 1:
            case 2:
            case 4:
                break;
            default:
                throw new Exception("Invalid separator field type");
        }
    }
}
