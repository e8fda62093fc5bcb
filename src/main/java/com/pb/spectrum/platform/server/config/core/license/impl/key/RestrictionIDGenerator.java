package com.pb.spectrum.platform.server.config.core.license.impl.key;

import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.Mode;
import com.pb.spectrum.platform.server.config.api.license.Module;
import com.pb.spectrum.platform.server.config.api.license.Restriction;

import java.util.TreeSet;

/**
 * Id generator for restrictions. It takes the current license and gets a list
 * of ids that are currently being used.
 */
class RestrictionIDGenerator {

	/**
	 * A sorted set, so last() gives the highest id in use.
	 */
	private final TreeSet<Long> usedIDList = new TreeSet<Long>();
	
	private static final String ID_PREFIX = "R";
	private static final long INITIAL_ID = 1l;
	
    /**
     * Every restriction id is parsed by dropping its first character; an id that is null or whose
     * remainder is not a number makes construction throw.
     */
    public RestrictionIDGenerator(License license) {
	    for ( Module module : license.getModules() ) {
	    	for ( Feature feature : module.getFeatures() ) {
	    		for ( Mode mode : feature.getModes() ) {
	    			for ( Restriction restriction : mode.getRestrictions() ) {
	    				// Note the below assumes that the first char is a non-numeric.
	    				usedIDList.add( new Long(restriction.getId().substring(1)));
	    			}
	    		}
	    	}
	    }
    }
	   
	/**
	 * Returns the id following the highest one in use and marks it as used.
	 */
    public synchronized String newID() {
	    
	    // With no restrictions yet, the first id is "R1"; if "R7" is the highest in use, the next
	    // is "R8".
	    long newID = INITIAL_ID;
		if ( ! usedIDList.isEmpty() ) {
			Long id = usedIDList.last();
			newID = id.longValue() + 1 ;
		}
		
        // The new id is recorded so repeated calls on the same generator keep counting up instead
        // of returning the same id.
        usedIDList.add(newID);
		return ID_PREFIX + newID;
	}
}
