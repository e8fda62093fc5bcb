/*
 * Base of the handlers that apply licence key actions, one subclass per kind of licence entity.
 * Each of the five action types maps to one abstract method. It also tells whether a mode or
 * restriction came from a temporary access key by looking for an access_key element in its info
 * XML.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.key;

import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.Mode;
import com.pb.spectrum.platform.server.config.api.license.Restriction;
import com.pb.spectrum.platform.server.config.core.license.impl.LicenseKeyInstallException;
import com.pb.spectrum.platform.server.config.core.license.impl.marshall.DocumentException;
import com.pb.spectrum.platform.server.config.core.license.impl.marshall.MarshallerBase;

/**
 * Applies the actions of a licence key to one kind of licence entity.
 */
public abstract class AbstractActionHandler {

    /**
     * Element of an entity's info XML that marks it as granted by a temporary access key.
     */
    public static final String ACCESS_KEY_ELEMENT = "access_key";

    public abstract void add(Action action, License license) throws LicenseKeyInstallException;

    public abstract void replace(Action action, License license) throws LicenseKeyInstallException;

    public abstract void remove(Action action, License license) throws LicenseKeyInstallException;

    public abstract void enable(Action action, License license) throws LicenseKeyInstallException;

    public abstract void save(Action action, License license) throws LicenseKeyInstallException;

    protected boolean isTemporary(Mode mode) throws DocumentException {
        return hasAccessKey(mode.getInfo());
    }

    protected boolean isTemporary(Restriction restriction) throws DocumentException {
        return hasAccessKey(restriction.getInfo());
    }

    /**
     * Parses the whole info text as XML. Null info counts as not temporary, but info that is not
     * well-formed throws DocumentException instead of returning false. An access_key element
     * anywhere in the document makes the entity temporary.
     */
    private boolean hasAccessKey(String info) throws DocumentException {
        return info != null && MarshallerBase.parseXML(info).getElementsByTagName(ACCESS_KEY_ELEMENT).getLength() > 0;
    }
}
