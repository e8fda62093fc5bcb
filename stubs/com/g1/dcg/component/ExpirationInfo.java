// Stand-in for the host's expiration tree: a named entry with an optional expiry date and child
// entries. An entry is Expired once its date has passed and Pending when it falls within the
// warning period given to check; a dateless entry takes the worst state of its children.
package com.g1.dcg.component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class ExpirationInfo implements Serializable, Comparable<ExpirationInfo> {
    public enum Status {
        OK, Pending, Expired
    }

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final String name;
    private Date date;
    private int daysToExpire;
    private final List<ExpirationInfo> children = new ArrayList<>();

    public ExpirationInfo(String name) {
        this(name, null);
    }

    public ExpirationInfo(String name, Date date) {
        this(name, date, 0);
    }

    public ExpirationInfo(String name, Date date, int daysToExpire) {
        this.name = name;
        this.date = date;
        this.daysToExpire = daysToExpire;
    }

    public String getName() {
        return name;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /** Adds a child entry; null is ignored. */
    public void add(ExpirationInfo child) {
        if (child != null) {
            children.add(child);
        }
    }

    public ExpirationInfo[] getExpirationInfo() {
        return children.toArray(new ExpirationInfo[0]);
    }

    /** Sets the warning period of this entry and all below it. */
    public void check(int daysToExpire) {
        this.daysToExpire = daysToExpire;
        children.forEach(c -> c.check(daysToExpire));
    }

    public Status getStatus() {
        if (date == null) {
            return children.stream().map(ExpirationInfo::getStatus).max(Enum::compareTo).orElse(Status.OK);
        }
        long left = date.getTime() - System.currentTimeMillis();
        return left < 0 ? Status.Expired : left < daysToExpire * DAY ? Status.Pending : Status.OK;
    }

    /** A copy without the entries that are OK, or null when nothing here is due. */
    public ExpirationInfo removeOkay() {
        ExpirationInfo copy = new ExpirationInfo(name, date, daysToExpire);
        children.forEach(c -> copy.add(c.removeOkay()));
        return copy.children.isEmpty() && (date == null || getStatus() == Status.OK) ? null : copy;
    }

    @Override
    public int compareTo(ExpirationInfo other) {
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ExpirationInfo e && name.equals(e.name) && Objects.equals(date, e.date)
                && children.equals(e.children);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, date);
    }

    @Override
    public String toString() {
        return name + (date == null ? "" : " " + date + " " + getStatus()) + (children.isEmpty() ? "" : " " + children);
    }
}
