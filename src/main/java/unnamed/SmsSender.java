package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Sends an SMS text message to the given address via the J2ME Wireless Messaging API.
public final class SmsSender {
    public static void sendText(String address, String text) {
        try {
            MessageConnection connection = (MessageConnection)Connector.open(address);
            TextMessage message = (TextMessage)connection.newMessage("text");
            message.setPayloadText(text);
            connection.send(message);
            connection.close();
        } catch (Throwable ignored) {
        }

    }
}
