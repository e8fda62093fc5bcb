// Stand-in for the host's job transaction failure.
package com.pb.spectrum.platform.server.transaction.api.job;

public class JobTransactionException extends Exception {
}
