/*
 * Declares read access to platform configuration: version groups describing the server, and
 * gateway connection settings. It also fixes the ACL type name that guards these reads.
 */
package com.pb.spectrum.platform.server.config.core.platform;

import com.pb.spectrum.platform.server.config.api.platform.PlatformConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.platform.PlatformGatewayConfiguration;
import com.pb.spectrum.platform.server.config.api.platform.VersionGroup;

import java.util.List;

public interface PlatformConfigurationManager extends PlatformConfigurationProvider {

    String PLATFORM_CONFIG_ACL_TYPE = "Platform.System Platform Configuration";

    List<VersionGroup> getVersionGroups ();

    VersionGroup getProductResourceGroup();

    PlatformGatewayConfiguration getPlatformGatewayConfiguration ();

}
