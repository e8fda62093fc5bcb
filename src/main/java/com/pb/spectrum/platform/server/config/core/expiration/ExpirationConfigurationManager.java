package com.pb.spectrum.platform.server.config.core.expiration;

import com.g1.dcg.component.ExpirationInfo;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfiguration;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfigurationException;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;

import java.util.Collection;
import java.util.List;

/**
 * Extends the provider with operations that change the global expiration settings and run checks
 * on demand.
 */
public interface ExpirationConfigurationManager extends ExpirationConfigurationProvider {
    /**
     * ACL type for the system expiration configuration.
     */
    static final public String EXPIRATION_CONFIG_ACL_TYPE = "Platform.System Expiration Configuration";

    /**
     * @return true if automated expiration checks are enabled
     */
    boolean getEnabled();

    /**
     * This will also restart or start the automated expiration check timer, if
     * required.
     *
     * @param enabled
     * @throws ExpirationConfigurationException
     */
    void setEnabled(boolean enabled) throws ExpirationConfigurationException;

    /**
     * @return the days to expire, which is the number of days away from
     *         expiration the expiration check will mark objects to "pending
     *         expiration".
     */
    int getDaysToExpire();

    /**
     * This will also restart the automated expiration check timer, if required.
     *
     * @param daysToExpire
     *            the number of days away from expiration the expiration check
     *            will mark objects to "pending expiration".
     */
    void setDaysToExpire(int daysToExpire) throws ExpirationConfigurationException;

    /**
     * @return the configured destinations expiration emails will be mailed to.
     */
    List<String> getDestinations();

    /**
     * @param destinations
     *            the destinations expiration emails will be mailed to.
     */
    void setDestinations(List<String> destinations);

    /**
     * Preview the objects that will be marked expiring in the future.
     *
     * @return a list of the objects which will expire soon.
     */
    ExpirationInfo previewExpirations() throws ExpirationConfigurationException;

    /**
     * Preview the objects that will be marked expiring in daysToPreview days.
     *
     * @param daysToPreview
     *            overrides the daysToExpire property for the purpose of the
     *            preview
     * @return a list of the objects which will expire soon.
     */
    ExpirationInfo previewExpirations(int daysToPreview) throws ExpirationConfigurationException;

    /**
     * Will manually run the expiration checker, if enabled. Results are emailed
     * to the configured destinations.
     * 
     */
    void checkExpiration() throws ExpirationConfigurationException;

    /**
     * Sets the expiration configuration to something new, overwriting what is
     * already there.
     * 
     * @param configuration
     */
    void setExpirationConfiguration(ExpirationConfiguration configuration) throws ExpirationConfigurationException;

    /**
     * Gets the ExpirationConfiguration linked to the provided
     * ProductResourceIdentifier
     * 
     * @param identifier
     * @return the expiration configuration for the identifier
     */
    ExpirationConfiguration getExpirationConfiguration(ProductResourceIdentifier identifier)
            throws ExpirationConfigurationException;

    /**
     * 
     * @return Collection of all non-global expiration configurations
     */
    Collection<ExpirationConfiguration> listExpirationConfigurations() throws ExpirationConfigurationException;
}
