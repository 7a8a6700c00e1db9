// Stand-in for ksoap2's ServiceConnection (org.ksoap2.transport), a library no registry serves: the HTTP connection of the last call.
package org.ksoap2.transport;

import java.io.IOException;

public interface ServiceConnection {
	public void disconnect() throws IOException;
}
