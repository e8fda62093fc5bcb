/*
 * Applies one license-key action to a restriction, the leaf of the module, feature and mode tree.
 * Each action carries "module", "feature" and "mode" references, and getMode resolves them to the
 * Mode holding the restriction; within a mode, restrictions are keyed by type name. add stamps a
 * new id from RestrictionIDGenerator, replace copies limits and dates onto the restriction already
 * stored, and save chooses between them. Both add and replace skip a temporary restriction from an
 * access key that would land on permanent data, logging it at info level. ModeActionHandler calls
 * remove for each restriction of a mode it is removing.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.key;

import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.Mode;
import com.pb.spectrum.platform.server.config.api.license.Restriction;
import com.pb.spectrum.platform.server.config.api.license.UsageRestriction;
import com.pb.spectrum.platform.server.config.core.license.impl.LicenseKeyInstallException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RestrictionActionHandler extends AbstractActionHandler {

    private static final Log log = LogFactory.getLog(RestrictionActionHandler.class);

    @Override
    public void add(Action action, License license) throws LicenseKeyInstallException {
        try {
            // An entity of any other class is rejected before an id is generated or any reference
            // is read.
            if (!(action.getEntity() instanceof Restriction)) {
                throw new LicenseKeyInstallException("Invalid action entity in add restriction action: " + action.getEntity());
            }

            Restriction newRestriction = (Restriction) action.getEntity();
            // A fresh generator scans every restriction in the license on each add, so the id is
            // one past the highest in use. For example, existing R1 and R4 give R5, and an empty
            // license gives R1. The id is set before the checks below, so a rejected or ignored
            // restriction still carries it.
            RestrictionIDGenerator restrictionIDGenerator = new RestrictionIDGenerator(license);
            newRestriction.setId(restrictionIDGenerator.newID());
            String moduleRef = action.getReference("module");
            String modeRef = action.getReference("mode");
            String featureRef = action.getReference("feature");

            // The lookup is strict: module, feature and mode must all exist, so mode is never null
            // below.
            Mode mode = getMode(license, moduleRef, featureRef, modeRef, "Add", true);
            
            try {
                // Here the guard compares against the mode, not against an existing restriction. A
                // temporary restriction is dropped whenever its mode is permanent, regardless of
                // what the mode already holds.
                if (!isTemporary(mode) && isTemporary(newRestriction)) {
                    log.info("Ignoring added restriction for mode [" + mode.getName() + "] since it appears to be a permanent license and an access key is being applied");
                    return;
                }
            } catch (Exception e) {
                throw new LicenseKeyInstallException("Unable to check for access key element", e);
            }
            
            
            String typeName = newRestriction.getTypeName();
            // Only one restriction per type name may exist in a mode, so a second one of the same
            // type is an error, not an update.
            Restriction existingRestriction = mode.getRestriction(typeName);
            if (existingRestriction != null) {	// If a restriction of the same type exists in the mode.
                throw new LicenseKeyInstallException("A restriction of type " + typeName + " already exists in mode. " + mode.getName());
            }

            mode.addRestriction(newRestriction);
            return;
        } catch (LicenseConfigurationException e) {
            // Configuration errors are wrapped with a message naming the add.
            throw new LicenseKeyInstallException("Error adding restriction: ", e);
        }
    }

    @Override
    public void replace(Action action, License license) throws LicenseKeyInstallException {
        try {
            // An entity of any other class is rejected before any lookup.
            if (!(action.getEntity() instanceof Restriction)) {
                throw new LicenseKeyInstallException("Invalid action entity in replace restriction action: " + action.getEntity());
            }

            Restriction newRestriction = (Restriction) action.getEntity();

            String moduleRef = action.getReference("module");
            String modeRef = action.getReference("mode");
            String featureRef = action.getReference("feature");

            Mode mode = getMode(license, moduleRef, featureRef, modeRef, "Replace", true);
            // The match is by type name, so the new restriction's id plays no part in finding the
            // one to replace.
            Restriction existingRestriction = mode.getRestriction(newRestriction.getTypeName());
            if (existingRestriction == null) {
                throw new LicenseKeyInstallException("Restriction '" + newRestriction.getId()
                    + "' does not exist here. Replace restriction failed.");
            }

            try {
                // Only a permanent existing restriction paired with a temporary new one is
                // skipped; every other pairing goes on to update. Any exception raised during the
                // check is wrapped.
                if (!isTemporary(existingRestriction) && isTemporary(newRestriction)) {
                    log.info("Ignoring replaced restriction for mode [" + mode.getName() + "] since it appears to be a permanent license and an access key is being applied");
                    return;
                }
            } catch (Exception e) {
                throw new LicenseKeyInstallException("Unable to check for access key element", e);
            }

            // Besides the type name used for the lookup, the type values must also be equal.
            // Otherwise replace stops before any field changes.
            if (newRestriction.getType() != existingRestriction.getType()) {
                throw new LicenseKeyInstallException("Cannot replace a restriction of type "
                    + existingRestriction.getTypeName() + " with one of type " + newRestriction.getTypeName());
            }

            // Usage restrictions carry over the usages already counted
            if (newRestriction.getType() == 1) {
                ((UsageRestriction) newRestriction).increment(((UsageRestriction) existingRestriction).getUsages());
            }

            // The stored restriction object stays in the mode and keeps its own id. Only these
            // seven settings are copied from the new one.
            existingRestriction.setInfo(newRestriction.getInfo());
            existingRestriction.setStartDate(newRestriction.getStartDate());
            existingRestriction.setLimit(newRestriction.getLimit());
            existingRestriction.setRolloverDuration(newRestriction.getRolloverDuration());
            existingRestriction.setRolloverAmount(newRestriction.getRolloverAmount());
            existingRestriction.setWarningAmount(newRestriction.getWarningAmount());
            existingRestriction.setGraceAmount(newRestriction.getGraceAmount());
            return;
        } catch (LicenseConfigurationException e) {
            throw new LicenseKeyInstallException("Error replacing restriction: ", e);
        }
    }

    @Override
    public void remove(Action action, License license) throws LicenseKeyInstallException {
        try {
            if (!(action.getEntity() instanceof RestrictionRef)) {
                throw new LicenseKeyInstallException("Invalid action entity in remove restriction action: " + action.getEntity());
            }

            RestrictionRef restrictionRef = (RestrictionRef) action.getEntity();
            String moduleRef = action.getReference("module");
            String modeRef = action.getReference("mode");
            String featureRef = action.getReference("feature");

            // The lookup is lenient: a missing module, feature, feature reference or mode gives
            // null, and removal only warns. A null module or mode reference still throws.
            Mode mode = getMode(license, moduleRef, featureRef, modeRef, "Remove", false);
            if (mode == null) {
                log.warn("Remove called on nonexistent restriction " + restrictionRef.getType() + ". Key processing will continue.");

                return;
            }

            // The reference's type is the key for both the lookup and the removal; an absent
            // restriction only warns, so key processing carries on.
            Restriction restriction = mode.getRestriction(restrictionRef.getType());
            if (restriction == null) {
                log.warn("Remove called on nonexistent restriction " + restrictionRef.getType() + ". Key processing will continue.");

                return;
            }
            mode.removeRestriction(restrictionRef.getType());
        } catch (LicenseKeyInstallException e) {
            throw new LicenseKeyInstallException(e);
        }
    }

    @Override
    public void enable(Action action, License license) throws LicenseKeyInstallException {
    }

    @Override
    public void save(Action action, License license) throws LicenseKeyInstallException {
        if (!(action.getEntity() instanceof Restriction)) {
            throw new LicenseKeyInstallException("Invalid action entity in save restriction action: " + action.getEntity());
        }

        Restriction newRestriction = (Restriction) action.getEntity();
        String moduleRef = action.getReference("module");
        String modeRef = action.getReference("mode");
        String featureRef = action.getReference("feature");
        // The strict lookup is labelled "Save"; add or replace then resolve the mode again
        // themselves.
        Mode mode = getMode(license, moduleRef, featureRef, modeRef, "Save", true);

        String typeName = newRestriction.getTypeName();
        Restriction existingRestriction = mode.getRestriction(typeName);
        // Existence by type name picks add or replace, so save works whether or not a restriction
        // of that type is present.
        if (existingRestriction == null) {
            add(action, license);
        } else {
            replace(action, license);
        }
    }

    /**
     * Walks from module to feature to mode using the references. A null module or mode reference
     * always throws. A null feature reference, like a missing module, feature or mode, throws only
     * when errorIfNotFound is true and otherwise yields null. Example: for Remove with feature "F"
     * absent from module "M", null is returned and the caller only warns.
     */
    private Mode getMode(License license, String moduleRef, String featureRef, String modeRef, String actionType, boolean errorIfNotFound) throws LicenseKeyInstallException {
        if (moduleRef == null) {
            throw new LicenseKeyInstallException("No module was referenced in the license key for this restriction. " + actionType + " restriction failed.");
        }

        com.pb.spectrum.platform.server.config.api.license.Module module = license.getModule(moduleRef);

        if (module == null) {
            if (errorIfNotFound) {
                throw new LicenseKeyInstallException("Module '" + moduleRef
                    + "' does not exist in license. " + actionType + " restriction failed.");
            } else {
                return null;
            }
        }

        if (featureRef == null) {
            if (errorIfNotFound) {
                throw new LicenseKeyInstallException("No feature was referenced in the license key for this restriction. " + actionType + " restriction failed.");
            } else {
                return null;
            }
        }

        Feature feature = module.getFeature(featureRef);

        if (feature == null) {
            if (errorIfNotFound) {
                throw new LicenseKeyInstallException("Feature '" + featureRef
                    + "' does not exist in license. " + actionType + " restriction failed.");
            } else {
                return null;
            }
        }

        if (modeRef == null) {
            throw new LicenseKeyInstallException("No mode was referenced in the license key for this restriction. " + actionType + " restriction failed.");
        }

        Mode mode = feature.getMode(modeRef);

        if ((mode == null) && errorIfNotFound) {
            throw new LicenseKeyInstallException("Mode '" + modeRef
                + "' does not exist in license. " + actionType + " restriction failed.");
        }

        return mode;
    }
}
