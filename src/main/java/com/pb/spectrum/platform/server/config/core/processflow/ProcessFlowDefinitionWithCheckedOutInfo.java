/*
 * Carries a process flow version definition together with its checkout state: whether it is
 * read-only, whether it is locked, and by which user. It is a mutable bean with a no-argument
 * constructor and setters, so every field starts as null or false until it is set.
 */
package com.pb.spectrum.platform.server.config.core.processflow;

import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;

import java.util.Objects;

public class ProcessFlowDefinitionWithCheckedOutInfo {

    private ProcessFlowVersionDefinition processFlowVersionDefinition;
    private boolean isReadOnly;
    private boolean isLocked;
    private String lockedByUser;

    public ProcessFlowDefinitionWithCheckedOutInfo() {

    }

    public ProcessFlowVersionDefinition getProcessFlowVersionDefinition() {
        return processFlowVersionDefinition;
    }
    public void setProcessFlowVersionDefinition(ProcessFlowVersionDefinition processFlowVersionDefinition) {
        this.processFlowVersionDefinition = processFlowVersionDefinition;
    }
    public boolean isReadOnly() {
        return isReadOnly;
    }
    public void setReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
    }
    public boolean isLocked() {
        return isLocked;
    }
    public void setLocked(boolean locked) {
        isLocked = locked;
    }
    public String getLockedByUser() {
        return lockedByUser;
    }
    public void setLockedByUser(String lockedByUser) {
        this.lockedByUser = lockedByUser;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() rather than using instanceof means an instance never equals one of
        // a subclass, even when every field matches.
        if (o == null || getClass() != o.getClass()) return false;
        ProcessFlowDefinitionWithCheckedOutInfo that = (ProcessFlowDefinitionWithCheckedOutInfo) o;
        // Equality and hashCode cover all four fields, and Objects.equals and Objects.hash accept
        // a null definition or user. Because the fields are mutable, changing one after the object
        // is stored in a hash set or used as a map key changes its hash.
        return isReadOnly == that.isReadOnly &&
                isLocked == that.isLocked &&
                Objects.equals(processFlowVersionDefinition, that.processFlowVersionDefinition) &&
                Objects.equals(lockedByUser, that.lockedByUser);
    }

    @Override
    public int hashCode() {
        return Objects.hash(processFlowVersionDefinition, isReadOnly, isLocked, lockedByUser);
    }

    @Override
    public String toString() {
        // The definition is printed through its own toString and the user inside single quotes, so
        // a null user prints as 'null'.
        return "ProcessFlowDefinitionWithCheckedOutInfo{" +
                "processFlowVersionDefinition=" + processFlowVersionDefinition +
                ", isReadOnly=" + isReadOnly +
                ", isLocked=" + isLocked +
                ", lockedByUser='" + lockedByUser + '\'' +
                '}';
    }
}
