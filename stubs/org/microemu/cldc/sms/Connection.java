// Stand-in for the WMA "sms://" connection and the operator's SMS billing: MicroEmulator's Connector.open("sms:...")
// loads org.microemu.cldc.<scheme>.Connection. The billing answers UNPAID: send() is refused and nothing is charged.
// Only a test's own code may set paid; nothing in the game does.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection, TextMessage {
    public static boolean paid;

    public javax.microedition.io.Connection open(String name) {
        return new Connection();
    }

    /**
     * Type ignored, itself returned; WMA gives a new message.
     */
    public Message newMessage(String type) {
        return this;
    }

    public void setPayloadText(String data) {
    }

    public void send(Message msg) throws IOException {
        if (!paid) throw new IOException("SMS billing refused: not paid");
    }

    public void close() {
    }
}
