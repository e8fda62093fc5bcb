// Stand-in for the transaction server's service log: keeps the dates of its records.
package com.pb.spectrum.platform.server.transaction.api.service;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceLoggingTransactionProvider {
    private final List<Date> records = new CopyOnWriteArrayList<>();

    /** Drops the records older than the date. */
    public void clear(Date olderThan) {
        records.removeIf(date -> date.before(olderThan));
    }

    public List<Date> getRecords() {
        return records;
    }
}
