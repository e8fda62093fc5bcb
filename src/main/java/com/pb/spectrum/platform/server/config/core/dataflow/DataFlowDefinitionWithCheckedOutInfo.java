/*
 * Mutable holder that pairs one dataflow version definition with its lock state: whether it is
 * read-only, whether it is locked, and which user holds the lock.
 * DataflowConfigurationManager.loadDataFlow returns this type. equals, hashCode and toString all
 * use the same four fields, so two holders with the same definition but different lock flags are
 * not equal.
 */
package com.pb.spectrum.platform.server.config.core.dataflow;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.util.Objects;

public class DataFlowDefinitionWithCheckedOutInfo {

    private DataflowVersionDefinition dataFlowVersionDefinition;

    private boolean isReadOnly;

    private boolean isLocked;

    /**
     * Starts as an empty string rather than null, so two freshly built holders compare equal and
     * toString prints '' instead of null. The setter still accepts null, which Objects.equals and
     * Objects.hash both handle.
     */
    private String lockedByUser = "";

    /**
     * @return the dataFlowVersionDefinition
     */
    public DataflowVersionDefinition getDataFlowVersionDefinition() {
        return dataFlowVersionDefinition;
    }

    /**
     * @param dataFlowVersionDefinition the dataFlowVersionDefinition to set
     */
    public void setDataFlowVersionDefinition(DataflowVersionDefinition dataFlowVersionDefinition) {
        this.dataFlowVersionDefinition = dataFlowVersionDefinition;
    }

    /**
     * @return the isReadOnly
     */
    public boolean isReadOnly() {
        return isReadOnly;
    }

    /**
     * @param isReadOnly the isReadOnly to set
     */
    public void setReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    /**
     * @return the isLocked
     */
    public boolean isLocked() {
        return isLocked;
    }

    /**
     * @param isLocked the isLocked to set
     */
    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    /**
     * @return the lockedByUser
     */
    public String getLockedByUser() {
        return lockedByUser;
    }

    /**
     * @param lockedByUser the lockedByUser to set
     */
    public void setLockedByUser(String lockedByUser) {
        this.lockedByUser = lockedByUser;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance is never equal
        // to a base instance, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DataFlowDefinitionWithCheckedOutInfo that = (DataFlowDefinitionWithCheckedOutInfo) o;
        return isReadOnly == that.isReadOnly &&
               isLocked == that.isLocked &&
               Objects.equals(dataFlowVersionDefinition, that.dataFlowVersionDefinition) &&
               Objects.equals(lockedByUser, that.lockedByUser);
    }

    @Override
    public int hashCode() {

        // Hashes exactly the fields equals compares, so equal holders hash alike. Because every
        // field has a setter, changing one after the holder is put in a hash-based collection
        // changes its hash, and the entry can no longer be found.
        return Objects.hash(dataFlowVersionDefinition, isReadOnly, isLocked, lockedByUser);
    }

    @Override
    public String toString() {
        return "DataFlowDefinitionWithCheckedOutInfo{" +
               "dataFlowVersionDefinition=" + dataFlowVersionDefinition +
               ", isReadOnly=" + isReadOnly +
               ", isLocked=" + isLocked +
               ", lockedByUser='" + lockedByUser + '\'' +
               '}';
    }
}
