/*
 * Checks a parsed licence key before it is applied. The key must hold at least one action, and
 * each action needs one of the five known types plus a non-null entity type and entity.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.key;

import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;

import java.util.Set;

/**
 * Refuses a licence key that holds no actions, or an action without a known type, an entity type
 * or an entity.
 */
public class LicenseKeyValidator {

    private static final Set<String> ACTION_TYPES = Set.of("add", "replace", "remove", "enable", "save");

    private final LicenseKey licenseKey;

    public LicenseKeyValidator(LicenseKey licenseKey) {
        this.licenseKey = licenseKey;
    }

    public void validate() throws LicenseConfigurationException {
        if (licenseKey.getActions().isEmpty()) {
            throw new LicenseConfigurationException("The license key holds no actions.");
        }
        for (Action action : licenseKey.getActions()) {
            // The first bad action stops validation. The entity type's value is not matched
            // against known handlers here, so an unknown one still passes.
            if (!ACTION_TYPES.contains(action.getType()) || action.getEntityType() == null || action.getEntity() == null) {
                throw new LicenseConfigurationException("Invalid action in license key: " + action.getType() + " "
                        + action.getEntityType());
            }
        }
    }
}
