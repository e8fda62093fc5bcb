// Stand-in for the stage SDK's stage option; a database-resource option names the product and
// module whose resources it takes.
package com.g1.dcg.stage.metadata;

import java.io.Serializable;

public record Option(String getName, boolean isDbResource, String getProduct, String getModule) implements Serializable {
}
