// Stand-in for the stage SDK's marker of settings whose data location (a URL) may be overwritten at run time.
package com.g1.dcg.stage;

public interface URLProvider {
}
