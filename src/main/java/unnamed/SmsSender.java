package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable
{
    private boolean idle;

    public SmsSender() {
        this.idle = true;
    }

    public final void run() {
        if (!this.idle) {
            final SmsSender this2 = this;
            final String addr = System.getProperty("wireless.messaging.sms.smsc");
            if (addr != null) {
                final int len = addr.length();
            }
            MessageConnection conn = null;
            try {
                final String connAddr = new StringBuffer().append("sms://").append((String)null).toString();
                conn = (MessageConnection)Connector.open(connAddr);
                final TextMessage msg = (TextMessage)conn.newMessage("text");
                msg.setAddress(connAddr);
                msg.setPayloadText(null);
                conn.send(msg);
            }
            catch (Exception ex) {}
            finally {
                if (conn != null) {
                    try {
                        conn.close();
                    }
                    catch (IOException e) {
                        final IOException ex2 = e;
                        e.printStackTrace();
                    }
                }
                this2.idle = true;
            }
        }
        // `idle` ends true on every path, so later runs do nothing until it is cleared again.
        this.idle = true;
    }
}
