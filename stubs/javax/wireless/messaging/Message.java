/* Stand-in for the SMS API (WMA), which no registry serves: a message with an address. */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);

    String getAddress();
}
