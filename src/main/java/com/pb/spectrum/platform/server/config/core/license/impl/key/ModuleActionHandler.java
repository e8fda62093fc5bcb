/*
 * Applies one license-key action to a top-level module of the license. add requires the module
 * name to be absent and replace requires it to be present; save chooses between them by name.
 * replace copies only the module's info. remove cascades: each feature of the module goes through
 * the FeatureActionHandler before the module is taken out, so feature removal and everything below
 * it follow that handler's rules.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.key;

import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.Module;
import com.pb.spectrum.platform.server.config.core.license.impl.LicenseKeyInstallException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModuleActionHandler extends AbstractActionHandler {

    private static Log log = LogFactory.getLog(ModuleActionHandler.class);
    /**
     * Called once for each feature of a module being removed.
     */
    private FeatureActionHandler featureActionHandler;
    

    public ModuleActionHandler(FeatureActionHandler featureActionHandler) {
        this.featureActionHandler = featureActionHandler;
    }

    @Override
    public void add(Action action, License license) throws LicenseKeyInstallException {
        try {
            // An entity of any other class is rejected before the license is touched.
            if (!(action.getEntity() instanceof Module)) {
                throw new LicenseKeyInstallException("Invalid action entity in add module action: " + action.getEntity());
            }

            Module newModule = (Module) action.getEntity();
            Module module = license.getModule(newModule.getName());

            // A duplicate name rejects the add instead of merging the two modules.
            if (module != null) {
                throw new LicenseKeyInstallException("Module " + module.getName() + " already exists in license. Add module failed.");
            }

            license.addModule(newModule);
            return;
        } catch (LicenseConfigurationException e) {
            // Configuration errors from the license model are rewrapped into the single exception
            // type callers expect.
            throw new LicenseKeyInstallException(e);
        }
    }

    @Override
    public void replace(Action action, License license) throws LicenseKeyInstallException {
        if (!(action.getEntity() instanceof Module)) {
            throw new LicenseKeyInstallException("Invalid action entity in replace module action: "
                + action.getEntity());
        }

        Module newModule = (Module) action.getEntity();
        Module existingModule = license.getModule(newModule.getName());

        if (existingModule == null) {
            throw new LicenseKeyInstallException("Module '" + newModule.getName()
                + "' does not exist in license. Replace module failed.");
        }

        // Only the info is updated. The existing module object and its features are kept as they
        // are.
        existingModule.setInfo(newModule.getInfo());
    }

    @Override
    public void remove(Action action, License license) throws LicenseKeyInstallException {
        try {
            if (!(action.getEntity() instanceof ModuleRef))

            {
                throw new LicenseKeyInstallException("Invalid action entity in remove module action: "
                    + action.getEntity());
            }

            ModuleRef moduleRef = (ModuleRef) action.getEntity();
            String moduleName = moduleRef.getName();

            // A null name throws, whereas a module that is merely missing only warns below.
            if (moduleName == null) {
                throw new LicenseKeyInstallException("Module name was empty. Remove module failed.");
            }

            Module module = license.getModule(moduleName);

            if (module == null) {
                log.warn("Remove called on nonexistent module " + moduleName + ".  Key processing will continue.");

                return;
            }

            // Iterates over a copy, because each feature removal can change the module's feature
            // list.
            List<Feature> features = new ArrayList<>(module.getFeatures());
            for (Feature feature : features) {
                // The synthetic action needs only the module reference, since the feature's name
                // travels as the entity.
                Action featureAction = new Action();
                //This is a new Action to be run and remove all features in this module.
                featureAction.setEntity(new FeatureRef(feature.getName()));
                featureAction.setEntityType("feature_ref");
                featureAction.addReference("module", module.getName());
                featureAction.setType("remove");
                featureActionHandler.remove(featureAction, license);
            }

            // Runs after the cascade, so each feature has already been removed through its
            // handler.
            license.removeModule(moduleName);
        } catch (LicenseConfigurationException e) {
            throw new LicenseKeyInstallException(e);
        }
    }

    @Override
    public void enable(Action action,
        com.pb.spectrum.platform.server.config.api.license.License license) throws LicenseKeyInstallException {
        // Enable only warns, so a key that contains it still installs.
        log.warn("Unsupported method - Enable module. Key processing will continue.");
    }

    @Override
    public void save(Action action, License license) throws LicenseKeyInstallException {
        if (!(action.getEntity() instanceof Module)) {
            throw new LicenseKeyInstallException("Invalid action entity in save module action: " + action.getEntity());
        }

        Module module = (Module) action.getEntity();
        Module existingModule = license.getModule(module.getName());

        // Existence by name decides between add and replace, so save succeeds whether or not the
        // module is already there.
        if (existingModule == null) {
            add(action, license);
        } else {
            replace(action, license);
        }
    }

}
