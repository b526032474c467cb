// Stand-in for MicroEmulator's own interface (microemu-cldc), so that the "sms" scheme below compiles against the MIDP/CLDC API only.
package org.microemu.cldc;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface ClosedConnection {
    Connection open(String name) throws IOException;
}
