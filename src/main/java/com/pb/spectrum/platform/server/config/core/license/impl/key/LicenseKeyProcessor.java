package com.pb.spectrum.platform.server.config.core.license.impl.key;

import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.core.license.impl.LicenseKeyInstallException;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies the actions of a licence key to a licence, each with the handler of its entity type.
 */
public class LicenseKeyProcessor {

    /**
     * Keyed by entity type without any "_ref" suffix.
     */
    private final Map<String, AbstractActionHandler> handlers = new HashMap<>();

    public LicenseKeyProcessor() {
        // Built from the bottom up, because each handler takes its child handler. The map holds
        // those same instances.
        RestrictionActionHandler restrictionHandler = new RestrictionActionHandler();
        ModeActionHandler modeHandler = new ModeActionHandler(restrictionHandler);
        FeatureActionHandler featureHandler = new FeatureActionHandler(modeHandler);
        handlers.put("module", new ModuleActionHandler(featureHandler));
        handlers.put("feature", featureHandler);
        handlers.put("mode", modeHandler);
        handlers.put("restriction", restrictionHandler);
    }

    public void process(LicenseKey licenseKey, License license) throws LicenseKeyInstallException {
        // Stops at the first failing action. The actions before it are not undone here.
        for (Action action : licenseKey.getActions()) {
            process(action, license);
        }
    }

    /**
     * The entity type names the handler, alone for an entity ("feature") or with "_ref" for a
     * reference to one ("feature_ref"); the action type names the handler's method.
     */
    public void process(Action action, License license) throws LicenseKeyInstallException {
        // String.valueOf turns a null type into "null", so the lookup fails with the message below
        // rather than a NullPointerException.
        String entityType = String.valueOf(action.getEntityType());
        // Only a trailing suffix is stripped: "feature_ref" becomes "feature", but "feature_refs"
        // is left as it is.
        AbstractActionHandler handler = handlers.get(entityType.replaceFirst("_ref$", ""));
        if (handler == null) {
            throw new LicenseKeyInstallException("Unknown entity type in license key action: " + entityType);
        }
        switch (String.valueOf(action.getType())) {
            case "add" -> handler.add(action, license);
            case "replace" -> handler.replace(action, license);
            case "remove" -> handler.remove(action, license);
            case "enable" -> handler.enable(action, license);
            case "save" -> handler.save(action, license);
            default -> throw new LicenseKeyInstallException("Unknown type of license key action: " + action.getType());
        }
    }
}
