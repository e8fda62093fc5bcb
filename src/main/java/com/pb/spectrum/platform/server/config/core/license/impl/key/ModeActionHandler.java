/*
 * Applies one license-key action to a mode, the level between a feature and its restrictions in
 * the license tree. Each action names its parents through "module" and "feature" references, and
 * getFeature resolves these to the Feature being changed. add requires the mode to be absent and
 * replace requires it to exist; save picks between them. remove first hands each restriction of
 * the mode to the shared RestrictionActionHandler and then drops the mode itself. A temporary mode
 * from an access key is not allowed to overwrite a permanent one.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.key;

import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.Mode;
import com.pb.spectrum.platform.server.config.api.license.Restriction;
import com.pb.spectrum.platform.server.config.core.license.impl.LicenseKeyInstallException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModeActionHandler extends AbstractActionHandler {
    private static Log log = LogFactory.getLog(ModeActionHandler.class);
    /**
     * Handles removal of every restriction when a mode is removed, so the rules for removing
     * restrictions live in one place.
     */
    private RestrictionActionHandler restrictionActionHandler;

    public ModeActionHandler(RestrictionActionHandler restrictionActionHandler) {
        this.restrictionActionHandler = restrictionActionHandler;
	}

    @Override
    public void add(Action action, License license) throws LicenseKeyInstallException {
			// Assertions only run when enabled. Without them, a null entity is still rejected by
			// the instanceof check below.
			assert action != null;
			assert action.getEntity() != null;
			try {

			if (!(action.getEntity() instanceof Mode))
				throw new LicenseKeyInstallException("Invalid action entity in add mode action: " + action.getEntity());

			Mode newMode = (Mode)action.getEntity();
			String moduleRef = action.getReference("module");
			String featureRef = action.getReference("feature");

			// The lookup is strict: a missing module or feature throws, so feature is never null
			// below.
			Feature feature = getFeature(license, moduleRef, featureRef, "Add", true);

			// Mode names are unique within a feature. A name match rejects the whole add rather
			// than merging the two modes.
			Mode existingMode = feature.getMode(newMode.getName());
			if (existingMode != null)
				throw new LicenseKeyInstallException("Mode '" + newMode.getName() +
					"' already exists in license. Add mode failed. " + moduleRef + "/" + featureRef + 
					"/" + existingMode.getName());

			feature.addMode(newMode);
			return;

            } catch (LicenseConfigurationException e) {
                // Configuration errors from the license model are rewrapped so that callers handle
                // a single exception type.
                throw new LicenseKeyInstallException(e);
            }
        }

    @Override
    public void replace(Action action, License license) throws LicenseKeyInstallException {
            if (!(action.getEntity() instanceof Mode))
                throw new LicenseKeyInstallException("Invalid action entity in replace mode action: " 
				+ action.getEntity());

			Mode newMode = (Mode)action.getEntity();

			String moduleRef = action.getReference("module");
			String featureRef = action.getReference("feature");

			Feature feature = getFeature(license, moduleRef, featureRef, "Replace", true);

			// Replace needs a mode of the same name to be in the feature already; the name is the
			// only thing matched.
			Mode existingMode = feature.getMode(newMode.getName());
			if (existingMode == null)
				throw new LicenseKeyInstallException("Mode '" + newMode.getName() +
					"' does not exist in license. Replace mode failed. " + moduleRef + "/" + featureRef + "/" + 
					newMode.getName());
            
            try {
                // Only the pairing of a permanent existing mode with a temporary new one is
                // skipped. Permanent over permanent, temporary over temporary and permanent over
                // temporary all fall through to the overwrite. Any exception raised while
                // inspecting either mode becomes a LicenseKeyInstallException.
                if (!isTemporary(existingMode) && isTemporary(newMode)) {
                    log.info("Ignoring replaced mode [" + existingMode.getName() + "] since it appears to be a permanent license and an access key is being applied");
                    return;
                }
            } catch (Exception e) {
                throw new LicenseKeyInstallException("Unable to check for access key element", e);
            }
            
			// Only the info is copied onto the mode already in the feature. The existing object,
			// and with it its restrictions, stays in place.
			existingMode.setInfo(newMode.getInfo());
		}

    @Override
    public void remove(Action action, License license) throws LicenseKeyInstallException {
			assert action != null;
			assert action.getEntity() != null;

			try {

			if (!(action.getEntity() instanceof ModeRef))
				throw new LicenseKeyInstallException("Invalid action entity in remove mode action: " + 
					action.getEntity());

			ModeRef modeRef = (ModeRef)action.getEntity();
			String moduleRef = action.getReference("module");
			String featureRef = action.getReference("feature");

			// The lookup is lenient: a missing module or feature yields null, so removing
			// something already gone only warns. A null module or feature reference still throws
			// inside getFeature.
			Feature feature = getFeature(license, moduleRef, featureRef, "Remove", false);
			if (feature == null) {
				log.warn("Remove called on nonexistent mode " + modeRef.getName() + ".  Key processing will continue. " + moduleRef + "/" + featureRef + "/" + modeRef.getName());
				return;
			} 

			Mode mode = feature.getMode(modeRef.getName());
			if (mode == null) {
				log.warn("Remove called on nonexistent mode " + modeRef.getName() + ".  Key processing will continue. " + moduleRef + "/" + featureRef + "/" + modeRef.getName());
				return;
			} 

			// First remove each restriction of this mode through the restriction handler.
            List<Restriction> restrictions = new ArrayList<>(mode.getRestrictions());
            // Iterates over a copy, because each removal below can change the mode's own
            // restriction list.
            for (Restriction restriction : restrictions) {
                
                // Each synthetic action carries the module, feature and mode references that
                // RestrictionActionHandler needs to find this mode again. It names the restriction
                // by its type name.
                Action restrictionAction = new Action();
                restrictionAction.setEntity(new RestrictionRef(restriction.getTypeName()));
                restrictionAction.setEntityType("restriction_ref");
                restrictionAction.addReference("module", moduleRef);
                restrictionAction.addReference("feature", featureRef);
                restrictionAction.addReference("mode", mode.getName());
                restrictionAction.setType("remove");
                restrictionActionHandler.remove(restrictionAction, license);
            }

			// Delete the mode from the specified feature
			feature.removeMode(modeRef.getName());

		} catch (LicenseConfigurationException e) {
			throw new LicenseKeyInstallException(e);
		}
		}

    @Override
    public void enable(Action action, License license) throws LicenseKeyInstallException {
				// Enabling is not supported at this level. It only warns, so a key that contains
				// it still installs.
				log.warn("Unsupported method - Enable mode. Key processing will continue.");
		}

    @Override
    public void save(Action action, License license) throws LicenseKeyInstallException {
			assert action != null;
			assert action.getEntity() != null;

			if (!(action.getEntity() instanceof Mode))
				throw new LicenseKeyInstallException("Invalid action entity in save mode action: " + action.getEntity());

			Mode newMode = (Mode)action.getEntity();
			String moduleRef = action.getReference("module");
			String featureRef = action.getReference("feature");

			// The strict lookup, labelled "Add" in any error, runs before delegating; add or
			// replace then repeat the same lookup themselves.
			Feature feature = getFeature(license, moduleRef, featureRef, "Add", true);

			// The choice is made by name: an absent mode means add and an existing one means
			// replace, so save never trips the existence checks those two make.
			Mode existingMode = feature.getMode(newMode.getName());
			if (existingMode == null)
				add(action, license);
			else
				replace(action, license);
		}

	/**
	 * Resolves the module and then the feature from the references. A null reference always
	 * throws. A missing module or feature throws when errorIfNotFound is true and otherwise
	 * returns null. Example: with module "A" present but lacking feature "B", Remove gets null
	 * while Add gets an exception.
	 */
	private Feature getFeature(License license, String moduleRef, String featureRef, String actionType, boolean errorIfNotFound) 
			throws LicenseKeyInstallException {

		if (moduleRef == null)
			throw new LicenseKeyInstallException("No module was referenced in the license key for this feature. " + actionType + " mode failed.");

		com.pb.spectrum.platform.server.config.api.license.Module module = license.getModule(moduleRef);
		if (module == null)
		{
			if (errorIfNotFound)
				throw new LicenseKeyInstallException("Module '" + moduleRef +
					"' does not exist in license. " + actionType + " mode failed.");
			else
				return null;
		}

		if (featureRef == null)
			throw new LicenseKeyInstallException("No feature was referenced in the license key for this mode. " + actionType + " mode failed.");

		Feature feature = module.getFeature(featureRef);
		if (feature == null && errorIfNotFound)
		{
			throw new LicenseKeyInstallException("Feature '" + featureRef +
				"' does not exist in license. " + actionType + " mode failed. " + moduleRef + "/" + featureRef);
		}

		return feature;
	}

}
