// Stand-in for the stage SDK's settings contract: a stage's settings read from their saved text.
package com.g1.dcg.stage;

public interface Settings {
    ValidationResults initialize(String settings);
}
