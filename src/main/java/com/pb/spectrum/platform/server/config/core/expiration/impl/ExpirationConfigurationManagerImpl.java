/*
 * Keeps the global expiration-warning settings and builds expiration reports for licensed modules
 * and for data resources. The enabled flag, destination list, subject and message templates and
 * warning period sit in persistent fields, while per-resource settings live in the expiration
 * persistence manager. Once start() has run, changing the enabled flag or the warning period
 * rewrites each stored per-resource setting that still held the old global value. Preview methods
 * build ExpirationInfo trees from the license (module, feature, mode) and from the resource
 * manager's data entries, pruning them through removeOkay when asked. checkExpiration hands all
 * entries to the notification dispatcher and sends a notice only when it returns records, and
 * resource-removed events delete that resource's stored setting.
 */
package com.pb.spectrum.platform.server.config.core.expiration.impl;

import com.g1.dcg.component.ExpirationInfo;
import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfiguration;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.ExpirationRestriction;
import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.Mode;
import com.pb.spectrum.platform.server.config.api.license.Restriction;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.expiration.ExpirationConfigurationManager;
import com.pb.spectrum.platform.server.config.core.expiration.ExpirationNotificationDefinition;
import com.pb.spectrum.platform.server.config.core.expiration.ExpirationNotificationDispatcher;
import com.pb.spectrum.platform.server.config.core.license.LicenseConfigurationManager;
import com.pb.spectrum.platform.server.config.core.resource.ProductResourceConfigurationManager;
import com.pb.spectrum.platform.server.config.core.resource.ProductResourceRemovedEvent;
import com.pb.spectrum.platform.server.config.persistence.api.expiration.ExpirationPersistenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

@PersistentManager(persistName = "PersistentExpirationManager")
public class ExpirationConfigurationManagerImpl implements ExpirationConfigurationManager, EventListener
{
    /**
     * The logger is keyed to the interface class, so logging configuration must target that name
     * rather than this implementation's name.
     */
    static private final Logger logger = LoggerFactory.getLogger(ExpirationConfigurationManager.class);
    
    static private final String SUBJECT_TEMPLATE = "Precisely Spectrum Technology Platform Expiration Notice";
    
    /**
     * The ${...} placeholders are left as text here; this class only passes the template on
     * through getDefinition().
     */
    static private final String MESSAGE_TEMPLATE = "This message was sent by Precisely Spectrum Technology Platform (${Host}) on ${Date}\n\n" +
        "${ExpirationNoticeInfo}\n\n";
    
    
    private LicenseConfigurationManager licenseConfigurationManager;
    private ProductResourceConfigurationManager productResourceConfigurationManager;
    private ExpirationNotificationDispatcher notificationDispatcher;
    private AclConfigurationManager aclConfigurationManager;
    private ProductEventRuntimePublisher eventDispatcher;
    private ExpirationPersistenceManager expirationPersistenceManager;
    
    /**
     * Stays false until start(), so setter calls made before then change only the field and skip
     * rewriting stored per-resource settings.
     */
    private boolean initialized = false;
    
    // PersistentAttributes
    @PersistentAttribute
    private boolean enabled;
    
    @PersistentAttribute
    private String destinationString;
    
    @PersistentAttribute
    private String messageTemplate = MESSAGE_TEMPLATE;
    
    @PersistentAttribute
    private String subjectTemplate = SUBJECT_TEMPLATE;
    
    @PersistentAttribute
    private int daysToExpire = 30;
    
    public void setExpirationPersistenceManager(ExpirationPersistenceManager mgr)
    {
        expirationPersistenceManager = mgr;
    }
    
    public void setProductResourceConfigurationManager(ProductResourceConfigurationManager configManager)
    {
        productResourceConfigurationManager = configManager;
    }
    
    public void setLicenseConfigurationManager(LicenseConfigurationManager licConfigManager)
    {
        licenseConfigurationManager = licConfigManager;
    }
    
    public void setExpirationNotificationDispatcher(ExpirationNotificationDispatcher dispatcher)
    {
        notificationDispatcher = dispatcher;
    }
    
    public void setAclConfigurationManager(AclConfigurationManager configMgr)
    {
        aclConfigurationManager = configMgr;
    }
    
    public void setEventDispatcher(ProductEventRuntimePublisher eventDispatcher)
    {
        this.eventDispatcher = eventDispatcher;
    }
 
    @SystemMethod
    public void start()
    {
        // The flag is set first so any later setEnabled or setDaysToExpire call propagates to
        // stored settings; both registrations depend on the injected collaborators being present.
        initialized = true;
        aclConfigurationManager.registerType("Platform.System Expiration Configuration", 3, true);
        // handleEvent casts every event it receives to ProductResourceRemovedEvent, which holds
        // only because this is the sole type registered here.
        eventDispatcher.registerListener(this, ProductResourceRemovedEvent.class);
    }
    
    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.core.expiration.ExpirationConfigurationManager#previewExpirations()
     */
    @Override
    public ExpirationInfo previewExpirations() throws ExpirationConfigurationException
    {
        try
        {
            // Passing true prunes entries through removeOkay, so the preview keeps only what
            // removeOkay leaves, using the current global warning period.
            return collectExpirationDates(getDaysToExpire(), true);
        }
        catch (ProductResourceConfigurationException e)
        {
            throw new ExpirationConfigurationException(e);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.core.expiration.ExpirationConfigurationManager#previewExpirations(int)
     */
    @Override
    public ExpirationInfo previewExpirations(int daysToExpire) throws ExpirationConfigurationException
    {
        try
        {
            return collectExpirationDates(daysToExpire, true);
        }
        catch (ProductResourceConfigurationException e)
        {
            throw new ExpirationConfigurationException(e);
        }
    }
    
    public ExpirationInfo previewDataAndModules() throws ExpirationConfigurationException
    {
        try
        {
            // Same tree as previewExpirations but unpruned, so modules and data entries appear
            // even when removeOkay would drop them.
            return collectExpirationDates(getDaysToExpire(), false);
        }
        catch (ProductResourceConfigurationException e)
        {
            throw new ExpirationConfigurationException(e);
        }
    }

    public ExpirationInfo previewDataExpirations() throws ExpirationConfigurationException
    {
        try
        {
            // Builds only the data branch, unpruned, under a top-level "Expiration Information"
            // node.
            return collectDataExpirations(getDaysToExpire(), false);
        }
        catch (ProductResourceConfigurationException e)
        {
            throw new ExpirationConfigurationException(e);
        }
    }
    
	/**
	 * Declares no checked exception because getLicExpirations swallows license read failures and
	 * yields an empty module list.
	 */
	public ExpirationInfo previewModuleExpirations()
    {
        return collectModuleExpirations(getDaysToExpire(), false);
    }
    
    public ExpirationInfo getDataExpirationInfo(int daysToExpire) throws ExpirationConfigurationException
    {
        try
        {
            // The public overload always prunes; a resource-manager failure is rewrapped as
            // ExpirationConfigurationException.
            return getDataExpirationInfo(daysToExpire, true);
        }
        catch (ProductResourceConfigurationException e)
        {
            throw new ExpirationConfigurationException(e);
        }
    }

    private ExpirationInfo getDataExpirationInfo(int daysToExpire, boolean removeOkay)
            throws ProductResourceConfigurationException
    {
        // Wraps the data entries under one "Data" parent node whose date is null.
        ExpirationInfo runtimeExp = new ExpirationInfo("Data", null, daysToExpire);
        getDataExpirations(daysToExpire, removeOkay).forEach(runtimeExp::add);
        return runtimeExp;
    }

    private Collection<ExpirationInfo> getDataExpirations(int daysToExpire, boolean removeOkay)
            throws ProductResourceConfigurationException
    {
        Collection<ExpirationInfo> runtimeExp = new ArrayList<ExpirationInfo>();
        for (ExpirationInfo info : productResourceConfigurationManager.getExpirationInfos())
        {
            // Each resource entry is checked against the window before pruning, so removeOkay sees
            // the result of that check.
            info.check(daysToExpire);
            if (removeOkay)
            {
                // removeOkay may return null, in which case the resource contributes nothing.
                info = info.removeOkay();
            }
            if (info != null)
            {
                // The children returned by getExpirationInfo are added flat, so the resource-level
                // node itself is not kept in the result.
                Collections.addAll(runtimeExp, info.getExpirationInfo());
            }
        }

        return runtimeExp;
    }
    
    public ExpirationInfo getModuleExpirationInfo(int daysToExpire)
    {
        // The public overload always prunes through removeOkay.
        return getModuleExpirationInfo(daysToExpire, true);
    }

    private ExpirationInfo getModuleExpirationInfo(int daysToExpire, boolean removeOkay)
    {
        // The "Modules" parent is built unpruned here; collectExpirationDates and
        // collectModuleExpirations prune it separately when asked.
        ExpirationInfo licenseExp = new ExpirationInfo("Modules", null, daysToExpire);
        for (ExpirationInfo info : getLicExpirations(daysToExpire, removeOkay))
        {
            licenseExp.add(info);
        }
        return licenseExp;
    }
    
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'READ')")
    public boolean getEnabled()
    {
        return enabled;
    }
    
    /**
     * Sets whether expiration notifications are enabled or not. Every stored
     * expiration configuration that still used the previous value has its
     * send-notification flag set to the new value.
     * @param enabled
     * @throws ExpirationConfigurationException
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'WRITE')")
    public void setEnabled(boolean enabled) throws ExpirationConfigurationException
    {
        // Saved before assignment so the loop below can find stored settings that still follow the
        // old global value.
        boolean oldValue = this.enabled;
        this.enabled = enabled;

        if (initialized)
        {
            for (ExpirationConfiguration config : expirationPersistenceManager.listAll())
            {
                // Only settings equal to the old value are treated as following the default: going
                // from false to true flips every stored false to true and leaves the ones already
                // true alone.
                if (config.getSendNotification() == oldValue)
                {
                    config.setSendNotification(enabled);
                    updateExpirationConfiguration(config);
                }
            }
        }
    }
    
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'READ')")
    public List<String> getDestinations()
    {
        // Returns null, not an empty list, when no destinations are set.
        return parseDestinationString(destinationString);
    }
 
    @PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'READ')")    
    public String getDestinationsString()
    {
        return destinationString;
    }

    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'WRITE')")
    public void setDestinations(List<String> list)
    {
        // Replaces the whole string; an empty list gives an empty string, which getDestinations
        // then reports as null.
        this.destinationString = formatDestinationString(list);
    }
    
    @PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'WRITE')")
    public void setDestinationsString(String str)
    {
        // Stored as given with no format check, so it must use the same semicolon-separated form
        // for parsing to split it.
        this.destinationString = str;
    }
    
    @PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'READ')")
    public String getMessageTemplate()
    {
        return messageTemplate;
    }

    @PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'WRITE')")
    public void setMessageTemplate(String str)
    {
        // A null or blank template falls back to the built-in default, so the stored template is
        // never empty.
        if(str == null || str.trim().length() == 0)
        {
            this.messageTemplate = MESSAGE_TEMPLATE;
        }
        else
        {
            this.messageTemplate = str;
        }
    }
    
    @PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'READ')")
    public String getSubjectTemplate()
    {
        return subjectTemplate;
    }

    @PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'WRITE')")
    public void setSubjectTemplate(String str)
    {
        // Same blank-to-default rule as the message template.
        if(str == null || str.trim().length() == 0)
        {
            this.subjectTemplate = SUBJECT_TEMPLATE;
        }
        else
        {
            this.subjectTemplate = str;
        }
    }
    
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'READ')")
    public int getDaysToExpire()
    {
        return daysToExpire;
    }

    /**
     * Sets the default period, in days, to warn of expired modules and features. 
     * Every stored expiration configuration that still used the previous value
     * has its warning period set to the new value.
     * 
     * @param daysToExpire The number of days to use as the warning period for 
     * expired modules and features. Values of 0 or less fall back to 30.
     * @throws ExpirationConfigurationException
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Expiration Configuration', 'WRITE')")
    public void setDaysToExpire(int daysToExpire) throws ExpirationConfigurationException
    {
        int oldValue = this.daysToExpire;
        
        // Non-positive input is replaced by 30, e.g. setDaysToExpire(-5) stores 30.
        if(daysToExpire <= 0)
        {
            this.daysToExpire = 30;
        }
        else
        {
            this.daysToExpire = daysToExpire;
        }
        
        if (initialized)
        {
            for (ExpirationConfiguration config : expirationPersistenceManager.listAll())
            {
                // Only settings equal to the old period follow the change: going from 30 to 45
                // moves stored 30s to 45 and leaves a stored 60 as it is; resetting 30 to 30 still
                // rewrites every stored 30 with the same value.
                if (config.getWarningPeriod() == oldValue)
                {
                    config.setWarningPeriod(this.daysToExpire);
                    updateExpirationConfiguration(config);
                }
            }
        }
    }
    
    @Override
    public void checkExpiration() throws ExpirationConfigurationException
    {    
        try
        {
            logger.debug("Expiration check invoked at {}", Calendar.getInstance().getTime().toString());
            // Built before collecting entries so the dispatcher sees one snapshot of the global
            // settings.
            ExpirationNotificationDefinition definition = this.getDefinition();
            // Integer.MAX_VALUE as the window and no pruning pass every module and data entry to
            // the dispatcher, which applies its own rules together with the stored per-resource
            // settings.
            Collection<ExpirationInfo> lic = getLicExpirations(Integer.MAX_VALUE, false);
            Collection<ExpirationInfo> runtime = getDataExpirations(Integer.MAX_VALUE, false);
            
            ExpirationRecords records = notificationDispatcher.checkExpiration(definition, lic, runtime, this.listExpirationConfigurations());
            
            // A notice goes out only when the dispatcher returns records and at least one of the
            // license or runtime lists is non-empty; null lists count as empty.
            if(records != null &&
               ((records.getLicenseRecords() != null && records.getLicenseRecords().size() > 0)||
               (records.getRuntimeRecords() != null && records.getRuntimeRecords().size() > 0)))
            {
                notificationDispatcher.sendNotification(definition, new Date(), records);
            }
        }
        catch (ProductResourceConfigurationException e)
        {
            throw new ExpirationConfigurationException(e);
        }            
    }
    
    @SystemMethod
    @Override
    public void checkExpirationAsSystem() throws ExpirationConfigurationException
    {
        // Same work as checkExpiration; the @SystemMethod annotation on this entry point is what
        // distinguishes it.
        checkExpiration();
    }
    
    @SystemMethod
    private ExpirationInfo collectExpirationDates(int daysToExpire, boolean removeOkay)
            throws ProductResourceConfigurationException
    {
        ExpirationInfo expirationInfo = new ExpirationInfo("Expiration Information");
        ExpirationInfo licenseExp = getModuleExpirationInfo(daysToExpire, removeOkay);
        // Pruning is applied to the whole "Modules" parent, which can return null when removeOkay
        // leaves nothing.
        if (removeOkay)
        {
            expirationInfo.add(licenseExp.removeOkay());
        }
        else
        {
            expirationInfo.add(licenseExp);
        }
        // The data branch was already pruned per resource inside getDataExpirations, so its parent
        // node is added as is.
        ExpirationInfo runtimeExp = getDataExpirationInfo(daysToExpire, removeOkay);
        expirationInfo.add(runtimeExp);

        // Checked last so the top node is evaluated after both branches are attached.
        expirationInfo.check(daysToExpire);
        return expirationInfo;
    }
    
    private ExpirationInfo collectDataExpirations(int daysToExpire, boolean removeOkay)
            throws ProductResourceConfigurationException
    {
        ExpirationInfo expirationInfo = new ExpirationInfo("Expiration Information");
        ExpirationInfo runtimeExp = getDataExpirationInfo(daysToExpire, removeOkay);
        expirationInfo.add(runtimeExp);

        expirationInfo.check(daysToExpire);
        return expirationInfo;
    }

    private ExpirationInfo collectModuleExpirations(int daysToExpire, boolean removeOkay)
    {
        ExpirationInfo expirationInfo = new ExpirationInfo("Expiration Information");
        ExpirationInfo licenseExp = getModuleExpirationInfo(daysToExpire, removeOkay);
        // Same module pruning as collectExpirationDates, but with no final check on the top node.
        if (removeOkay)
        {
            expirationInfo.add(licenseExp.removeOkay());
        }
        else
        {
            expirationInfo.add(licenseExp);
        }
        return expirationInfo;
    }
    
    private Collection<ExpirationInfo> getLicExpirations(int daysToExpire, boolean removeOkay) 
    {
        // A TreeSet orders modules by ExpirationInfo's natural ordering, and modules that compare
        // equal collapse into one entry.
        Set<ExpirationInfo> licenseExp = new TreeSet<ExpirationInfo>();
        License license = null;

        try
        {
            // Any LicenseConfigurationException leaves license null, so the method returns an
            // empty set instead of failing.
            license = licenseConfigurationManager.getLicense();
        }
        catch (LicenseConfigurationException e)
        {
            // an unreadable license is treated as no license
        }

        if (license != null)
        {
            for (com.pb.spectrum.platform.server.config.api.license.Module module : license.getModules())
            {
                ExpirationInfo moduleInfo = new ExpirationInfo(module.getName(), null, daysToExpire);
                for (Feature feature : module.getFeatures())
                {
                    ExpirationInfo featureInfo = new ExpirationInfo(feature.getName(), null, daysToExpire);
                    for (Mode mode : feature.getModes())
                    {
                        ExpirationInfo modeInfo = new ExpirationInfo(mode.getName(), null, daysToExpire);
                        for (Restriction restriction : mode.getRestrictions())
                        {
                            // Only expiration restrictions set a date; a mode without one keeps a
                            // null date.
                            if (restriction instanceof ExpirationRestriction)
                            {
                                Calendar exp = Calendar.getInstance();
                                exp.setTime(restriction.getStartDate());
                                // Expiry is the start date plus the limit in days, e.g. a start
                                // date plus a limit of 90 gives a date 90 days later; the cast to
                                // int drops any fraction of the limit.
                                exp.add(Calendar.DAY_OF_YEAR, (int) restriction.getLimit());
                                // If a mode has several expiration restrictions, the last one
                                // processed sets the date.
                                modeInfo.setDate(exp.getTime());
                                modeInfo.check(daysToExpire);
                            }
                        }
                        featureInfo.add(modeInfo);
                    }
                    moduleInfo.add(featureInfo);
                }
                if (removeOkay)
                {
                    // Pruning is per module after its features and modes are attached; a null
                    // result drops the module entirely.
                    moduleInfo = moduleInfo.removeOkay();
                }
                if (moduleInfo != null)
                {
                    licenseExp.add(moduleInfo);
                }
            }
        }
        return licenseExp;
    }
    
    
    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.core.expiration.ExpirationConfigurationManager#setExpirationConfiguration(com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfiguration)
     */
    @Override
    @Transactional
    public void setExpirationConfiguration(ExpirationConfiguration expirationConfiguration)
            throws ExpirationConfigurationException
    {
        // Looks up by id to choose between create and update, so callers need not know whether a
        // setting was stored before.
        ExpirationConfiguration oldExpirationConfiguration = expirationPersistenceManager
                .get(expirationConfiguration.getId());

        if (oldExpirationConfiguration == null)
        {
            expirationPersistenceManager.create(expirationConfiguration);
        }
        else
        {
            expirationPersistenceManager.update(expirationConfiguration);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.core.expiration.ExpirationConfigurationManager#getExpirationConfiguration(com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier)
     */
    @Override
    public ExpirationConfiguration getExpirationConfiguration(ProductResourceIdentifier productResourceId)
            throws ExpirationConfigurationException
    {
        ExpirationConfiguration expirationConfiguration = expirationPersistenceManager.get(productResourceId);
        if (expirationConfiguration == null)
        {
            // Nothing stored for this resource: return an unsaved configuration
            // filled with the current global settings.
            expirationConfiguration = new ExpirationConfiguration();
            expirationConfiguration.setId(productResourceId);
            expirationConfiguration.setSendNotification(this.getEnabled());
            expirationConfiguration.setWarningPeriod(this.getDaysToExpire());
        }
        return expirationConfiguration;
    }
    
    public ExpirationConfiguration getExpirationConfiguration(String product, String module, String resource)
            throws ExpirationConfigurationException
    {
        // Unlike the identifier overload, this returns whatever the persistence manager gives,
        // with no fallback to global defaults.
        return expirationPersistenceManager.get(product, module, resource);
    }
    
    public Collection<ExpirationConfiguration> listExpirationConfigurations(String product, String module)
            throws ExpirationConfigurationException
    {
        return expirationPersistenceManager.listByProductAndModule(product, module);
    }

    @Override
    public Collection<ExpirationConfiguration> listExpirationConfigurations() throws ExpirationConfigurationException
    {
        return expirationPersistenceManager.listAll();
    }

    @Transactional
    private void deleteExpirationConfiguration(ProductResourceIdentifier productResourceId)
    {
        // Called from handleEvent when a product resource is removed, so its stored setting goes
        // with it.
        expirationPersistenceManager.delete(productResourceId);
    }

    @Transactional
    private void updateExpirationConfiguration(ExpirationConfiguration config) throws ExpirationConfigurationException
    {
        // Shared by setEnabled and setDaysToExpire to store each rewritten setting.
        expirationPersistenceManager.update(config);
    }
    
    private ExpirationNotificationDefinition getDefinition()
    {
        // Copies the current global fields into a fresh definition, so later setter calls do not
        // change a definition already handed out.
        ExpirationNotificationDefinition def = new ExpirationNotificationDefinition();
        def.setDaysToExpire(daysToExpire);
        def.setDestinations(getDestinations());
        def.setEnabled(enabled);
        def.setMessageTemplate(messageTemplate);
        def.setSubjectTemplate(subjectTemplate);
        return def;
    }
    
    private String formatDestinationString(List<String> destinations)
    {
        StringBuffer result = new StringBuffer();
        // Each entry is followed by a semicolon, e.g. ["a@x", "b@y"] gives "a@x;b@y;".
        for(Object dist : destinations)
        {
            result.append(dist + ";");
        }            
        return result.toString();
    }
    
    private List<String> parseDestinationString(String str)
    {
        List<String> destinations = null;
        if(str != null && str.length() > 0)
        {
             // String.split drops trailing empty strings, so "a@x;b@y;" yields two entries; an
             // empty entry between semicolons, as in "a;;b", is kept.
             String[] dests = str.split(";");
             if(dests != null && dests.length > 0)
             {
                 // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from
                 // the returned destinations.
                 destinations = Arrays.asList(dests);
             }
        }
        return destinations;
    }

    public void handleEvent(Event event)
    {
        // Relies on the registration in start() for the cast; any other event type would raise
        // ClassCastException.
        ProductResourceRemovedEvent resourceRemovedEvent = (ProductResourceRemovedEvent)event;
        deleteExpirationConfiguration(resourceRemovedEvent.getProductResourceIdentifier());
    }
}
