// Stand-in for the Wireless Messaging API (JSR 120), which no registry serves; see org.microemu.cldc.sms.Connection for the operator's SMS billing.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
