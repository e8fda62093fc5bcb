// Stand-in for the host's cluster-wide lock: a lock within this JVM.
package com.pb.spectrum.platform.server.common.collections.distributed;

import java.util.concurrent.locks.ReentrantLock;

public class DistributedLock {
    private final ReentrantLock lock = new ReentrantLock();

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }
}
