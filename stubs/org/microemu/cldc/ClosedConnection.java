// Stand-in for MicroEmulator's own interface (microemu-cldc), there only so that the "sms" scheme below compiles against the
// MIDP/CLDC API jars. At run time MicroEmulator's own interface of this name is used: target/sword-host.jar leaves this one out.
package org.microemu.cldc;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface ClosedConnection {
    Connection open(String name) throws IOException;
}
