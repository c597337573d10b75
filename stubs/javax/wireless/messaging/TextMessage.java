/* Stand-in for the SMS API (WMA), which no registry serves: a message holding text. */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);

    String getPayloadText();
}
