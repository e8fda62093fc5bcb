// Stand-in for the host's expiration settings of one product resource: whether to send notices
// and how many days ahead to warn.
package com.pb.spectrum.platform.server.config.api.expiration;

import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;

import java.io.Serializable;

public class ExpirationConfiguration implements Serializable {
    private ProductResourceIdentifier id;
    private boolean sendNotification;
    private int warningPeriod;

    public ProductResourceIdentifier getId() {
        return id;
    }

    public void setId(ProductResourceIdentifier id) {
        this.id = id;
    }

    public boolean getSendNotification() {
        return sendNotification;
    }

    public void setSendNotification(boolean sendNotification) {
        this.sendNotification = sendNotification;
    }

    public int getWarningPeriod() {
        return warningPeriod;
    }

    public void setWarningPeriod(int warningPeriod) {
        this.warningPeriod = warningPeriod;
    }
}
