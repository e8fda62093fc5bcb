// Stand-in for the host's stage runtime failure.
package com.pb.spectrum.platform.server.runtime.api.stage;

public class StageRuntimeException extends Exception {
}
