// Stand-in for the host's factory of file-server resource connections; its class name is the
// file-server connection types' factory.
package com.pb.spectrum.platform.server.runtime.api.connection.fileserver;

public interface FileServerResourceConnectionFactory {
}
