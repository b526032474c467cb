// Stand-in for the Wireless Messaging API (JSR 120), which no registry serves; see org.microemu.cldc.sms.Connection for the operator's SMS billing.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
