/*
 * Names three pool-exhausted actions, each tied to a fixed integer code, 0 to 2.
 */
package com.pb.spectrum.platform.server.config.core.service;

public enum PoolExhaustedAction {
    Fail( 0 ),
    Block( 1 ),
    Grow( 2 );
    
    private int value;
    
    private PoolExhaustedAction( int value ) {
        this.value = value;
    }
    
    public int getValue() {
        return value;
    }
}
