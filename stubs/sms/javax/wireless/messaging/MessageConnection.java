/*
 * Stand-in for the phone's SMS service (JSR-120, javax.wireless.messaging), which
 * MicroEmulator 2.0.4 lacks. It records messages and never sends them, so any SMS
 * billing stays unpaid.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

/** The connection that Connector.open returns for an "sms://" address. */
public interface MessageConnection extends javax.microedition.io.Connection {
    /**
     * JSR-120 also declares BINARY_MESSAGE and receive, which are absent here.
     */
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException, InterruptedIOException;
}
