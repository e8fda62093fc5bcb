/*
 * Generates feature ids of the form "F" plus a number, always one above the highest number already
 * used by any feature in the license. Ids it hands out are added to its own set, so repeated calls
 * never return the same id.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.key;

import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.Module;

import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class FeatureIDGenerator {

    /**
     * A TreeSet keeps the numbers sorted, so last() gives the current maximum.
     */
    private final TreeSet usedIDList = new TreeSet();

    private static final String ID_PREFIX = "F";

    private static final long INITIAL_ID = 1;

    public FeatureIDGenerator(License license) {

        // initialize set of currently used IDs
        List modules = license.getModules();
        for (Iterator iterModules = modules.iterator(); iterModules.hasNext();) {
            Module module = (Module)iterModules.next();
            List features = module.getFeatures();
            for (Iterator iterFeature = features.iterator(); iterFeature.hasNext();) {
                Feature feature = (Feature)iterFeature.next();
                // Every existing id must be one leading character followed by a decimal long;
                // otherwise new Long throws NumberFormatException.
                this.usedIDList.add(new Long(feature.getId().substring(1)));
            }
        }
    }

    /**
     * Generate a new ID, one above the highest ID in use.
     * 
     * @return next id, prefixed with "F"
     */
    public synchronized String newID() {
        // For example, with existing ids F1 and F3, the set is {1, 3}, so this returns F4 and then
        // F5; an empty license gets F1.
        long newID = INITIAL_ID;

        if (!this.usedIDList.isEmpty()) {
            Long id = (Long)this.usedIDList.last();
            newID = id.longValue() + 1;
        }

        this.usedIDList.add(new Long(newID));

        return ID_PREFIX + newID;
    }
  
}
