// Stand-in for the host's scheduling failure.
package com.pb.spectrum.api.scheduling;

public class ScheduleException extends Exception {
    public ScheduleException(String message) {
        super(message);
    }

    public ScheduleException(String message, Throwable cause) {
        super(message, cause);
    }
}
