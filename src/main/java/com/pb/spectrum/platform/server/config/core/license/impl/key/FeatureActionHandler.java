/*
 * Applies one license-key action at a time to a feature inside a module of the given License: add,
 * replace, remove, enable or save. Each handler first checks the action's entity type and then
 * resolves the module named by the action's "module" reference through getModule. Removing a
 * feature first removes each of its modes through the injected ModeActionHandler, using an action
 * built for each mode. add, remove and enable wrap any exception in LicenseKeyInstallException,
 * while replace and save throw theirs directly.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.key;

import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.Mode;
import com.pb.spectrum.platform.server.config.api.license.Module;
import com.pb.spectrum.platform.server.config.core.license.impl.LicenseKeyInstallException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FeatureActionHandler extends AbstractActionHandler {

    private static Log log = LogFactory.getLog(FeatureActionHandler.class);
    /**
     * This handler is used only when a feature is removed, to delete the feature's modes before
     * the feature itself.
     */
    private ModeActionHandler modeActionHandler;

    public FeatureActionHandler(ModeActionHandler modeActionHandler) {
        this.modeActionHandler = modeActionHandler;
    }

    @Override
    public void add(Action action, License license) throws LicenseKeyInstallException {
        try {
            // Add expects a full Feature, while remove and enable expect only a FeatureRef naming
            // one.
            if (!(action.getEntity() instanceof Feature)) {
                throw new LicenseKeyInstallException("Invalid action entity in add feature action: "
                        + action.getEntity());
            }
            Feature newFeature = (Feature)action.getEntity();
            // The generator is built from the license's current features, so the new id is one
            // above the highest feature id already in use across all modules.
            FeatureIDGenerator featureIDGenerator = new FeatureIDGenerator(license);
            newFeature.setId(featureIDGenerator.newID());

            // add feature & enable it
            newFeature.setEnabled(true);
            String moduleRef = action.getReference("module");
            Module module = getModule(license, moduleRef, "Add", true);
            // Names must be unique within a module. The duplicate check comes after the id and
            // enabled flag are set on the incoming feature, so a rejected feature still carries
            // them.
            Feature existingFeature = module.getFeature(newFeature.getName());
            if (existingFeature != null) {
                throw new LicenseKeyInstallException("Feature '" + newFeature.getName()
                        + "' already exists in license. Add feature failed. " + moduleRef + "/" + existingFeature.getName());                
            }
            module.addFeature(newFeature);
        } catch (Exception e) {
            throw new LicenseKeyInstallException(e);
        }
    }

    /**
     * This method will replace the info element of the existing feature with the info element of the
     * supplied feature. All other parts of the existing feature will be kept intact.
     */
    @Override
    public void replace(Action action, License license) throws LicenseKeyInstallException {
        // Replace keeps the existing feature's id, enabled flag and modes, and takes only info
        // from the key's feature.
        if (!(action.getEntity() instanceof Feature)) {
            throw new LicenseKeyInstallException("Invalid action entity in replace feature action: "
                    + action.getEntity());
        }
        Feature newFeature = (Feature)action.getEntity();
        String moduleRef = action.getReference("module");
        Module module = getModule(license, moduleRef, "Replace", true);
        Feature existingFeature = module.getFeature(newFeature.getName());
        if (existingFeature == null) {
            throw new LicenseKeyInstallException("Feature '" + newFeature.getName()
                    + "' does not exist in license. Replace feature failed.");            
        }
        existingFeature.setInfo(newFeature.getInfo());   
    }

    @Override
    public void remove(Action action, License license) throws LicenseKeyInstallException {
        try {
            if (!(action.getEntity() instanceof FeatureRef)) {
                throw new LicenseKeyInstallException("Invalid action entity in remove feature action: "
                        + action.getEntity());
            }
            FeatureRef featureRef = (FeatureRef)action.getEntity();
            String featureName = featureRef.getName();
            String moduleRef = action.getReference("module");
            // Lookup is non-fatal here, so a key may remove features that are already absent
            // without failing the install.
            Module module = getModule(license, moduleRef, "Remove", false);
            if (module == null) {
                // this is not an error condition, we will continue.
                log.warn("Remove called on nonexistent feature " + featureName + ".  Key processing will continue. " + moduleRef + "/" + featureRef.getName());
                return;
            }
            Feature feature = module.getFeature(featureName);
            if (feature == null) {
                // this is not an error condition, we will continue.
                log.warn("Remove called on nonexistent feature " + featureName + ".  Key processing will continue. " + moduleRef + "/" + featureRef.getName());
                return;            
            }
            // do it this way to avoid concurrent modification exception
            List<Mode> modes = new ArrayList<Mode>(feature.getModes());
            for (Mode mode : modes) {
                // Each mode action names the mode by ModeRef and carries both module and feature
                // references, which is what the mode handler needs to find it.
                Action modeAction = new Action();
                modeAction.setEntity(new ModeRef(mode.getName()));
                modeAction.setEntityType("mode");
                modeAction.addReference("module", moduleRef);
                modeAction.addReference("feature", feature.getName());
                modeAction.setType("remove");
                modeActionHandler.remove(modeAction, license);
            }
            // The feature is removed only after all of its modes are gone, so an exception from
            // the mode handler leaves the feature in place.
            module.removeFeature(featureName);
        } catch (Exception e) {
            throw new LicenseKeyInstallException(e);
        }
    }

    @Override
    public void enable(Action action, License license) throws LicenseKeyInstallException {
        try {
            if (!(action.getEntity() instanceof FeatureRef)) {
                throw new LicenseKeyInstallException("Invalid action entity in enable feature action: "
                        + action.getEntity());
            }
            FeatureRef featureRef = (FeatureRef)action.getEntity();
            String featureName = featureRef.getName();
            String moduleRef = action.getReference("module");
            // Both the module and the feature must already exist; a key cannot enable a feature
            // that it does not also add.
            Module module = getModule(license, moduleRef, "Enable", true);
            Feature existingFeature = module.getFeature(featureName);
            if (existingFeature == null) {
                throw new LicenseKeyInstallException("Feature '" + featureRef.getName()
                        + "' does not exist in license. Enable feature failed. " + moduleRef + "/" + featureRef.getName());
            }
            existingFeature.setEnabled(true);
        } catch (Exception e) {
            throw new LicenseKeyInstallException(e);
        }
    }

    @Override
    public void save(Action action, License license) throws LicenseKeyInstallException {
        if (!(action.getEntity() instanceof Feature)) {
            throw new LicenseKeyInstallException("Invalid action entity in save feature action: "
                    + action.getEntity());
        }
        Feature newFeature = (Feature)action.getEntity();
        String moduleRef = action.getReference("module");
        // The module check here means a missing module fails before add or replace is chosen.
        Module module = getModule(license, moduleRef, "Save", true);
        Feature existingFeature = module.getFeature(newFeature.getName());
        // Chooses by feature name within the module. For example, if the module has no feature
        // with that name, the feature is added with a new id and enabled; if it has one, only that
        // feature's info is replaced.
        if (existingFeature == null) {
            this.add(action, license);
        } else {
            this.replace(action, license);
        }
    }

    /**
     * @param errorIfNotFound
     *            throws an error if no module is found
     */
    private Module getModule(License license, String moduleRef, String actionType, boolean errorIfNotFound) throws LicenseKeyInstallException {
        // A missing reference is always an error, even for remove, since no module can be looked
        // up without it.
        if (moduleRef == null) {
            throw new LicenseKeyInstallException("No module was referenced in the license key for this feature. "
                    + actionType + " feature failed.");
        }
        Module module = license.getModule(moduleRef);
        if (module == null && errorIfNotFound) {
            throw new LicenseKeyInstallException("Module '" + moduleRef + "' does not exist in license. " + actionType + " feature failed.");
        }
        return module;
    }
}
