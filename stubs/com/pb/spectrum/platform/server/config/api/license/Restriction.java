// Stand-in for the host's restriction on a mode: an id ("R<n>"), its numeric type and type name,
// its limit from a start date, rollover, warning and grace amounts, and the date it was last
// applied. Restrictions are the same when their ids are.
package com.pb.spectrum.platform.server.config.api.license;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class Restriction implements Serializable {
    private String id;
    private final int type;
    private final String typeName;
    private String info;
    private Date startDate;
    private long limit;
    private int rolloverDuration;
    private int rolloverAmount;
    private int warningAmount;
    private int graceAmount;
    private Date lastAppliedDate;

    public Restriction(int type, String typeName) {
        this.type = type;
        this.typeName = typeName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public long getLimit() {
        return limit;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public int getRolloverDuration() {
        return rolloverDuration;
    }

    public void setRolloverDuration(int rolloverDuration) {
        this.rolloverDuration = rolloverDuration;
    }

    public int getRolloverAmount() {
        return rolloverAmount;
    }

    public void setRolloverAmount(int rolloverAmount) {
        this.rolloverAmount = rolloverAmount;
    }

    public int getWarningAmount() {
        return warningAmount;
    }

    public void setWarningAmount(int warningAmount) {
        this.warningAmount = warningAmount;
    }

    public int getGraceAmount() {
        return graceAmount;
    }

    public void setGraceAmount(int graceAmount) {
        this.graceAmount = graceAmount;
    }

    public Date getLastAppliedDate() {
        return lastAppliedDate;
    }

    public void setLastAppliedDate(Date lastAppliedDate) {
        this.lastAppliedDate = lastAppliedDate;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Restriction && Objects.equals(id, ((Restriction) other).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
