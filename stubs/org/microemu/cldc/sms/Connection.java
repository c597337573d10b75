/*
 * Stand-in for the SMS billing service. MicroEmulator's Connector opens "sms://" addresses through
 * this class, which it does not ship. Every send fails with an IOException, so every purchase stays
 * unpaid. Only the tests may switch it to succeed, through the package-private field sendSucceeds.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    static boolean sendSucceeds;
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        final String[] fields = {address, null};
        return new TextMessage() {
            public void setAddress(String a) { fields[0] = a; }
            public String getAddress() { return fields[0]; }
            public void setPayloadText(String text) { fields[1] = text; }
            public String getPayloadText() { return fields[1]; }
        };
    }

    public void send(Message msg) throws IOException {
        if (!sendSucceeds) {
            throw new IOException("billing service refused the message");
        }
    }

    public void close() {
    }
}
