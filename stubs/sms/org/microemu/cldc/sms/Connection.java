/*
 * Stand-in for the phone's SMS service (JSR-120, javax.wireless.messaging), which
 * MicroEmulator 2.0.4 lacks. It records messages and never sends them, so any SMS
 * billing stays unpaid.
 *
 * The emulator's Connector opens "sms:..." by loading org.microemu.cldc.sms.Connection
 * (org.microemu.cldc.<scheme>.Connection) and calling openConnection on a new instance.
 * send() appends one line "<address>\t<text>" to the file named by the system property
 * sms.outbox (default sms-outbox.txt in the working directory) and prints the same line
 * to System.out after "SMS stand-in: ". Tabs, line breaks and backslashes in the text are
 * written as \t, \n, \r and \\ so that each message stays on one line.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    public static final String PROTOCOL = "sms://";

    private static final Object outboxLock = new Object();

    private String address;

    private boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        if (!name.startsWith(PROTOCOL)) {
            throw new IllegalArgumentException("not an sms:// address: " + name);
        }
        address = name.substring(PROTOCOL.length());
        return this;
    }

    public Message newMessage(String type) {
        // Unlike JSR-120, binary messages are rejected here; only "text" is accepted.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("message type not supported: " + type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("connection is closed");
        }
        if (msg == null) {
            throw new NullPointerException();
        }
        if (!(msg instanceof TextMessage)) {
            throw new IllegalArgumentException("only text messages are recorded");
        }
        String text = ((TextMessage) msg).getPayloadText();
        // The address comes from the opened URL, whereas JSR-120 messages carry their own address,
        // which this stub lacks.
        String line = address + "\t" + oneLine(text == null ? "" : text);
        synchronized (outboxLock) {
            Writer out = new OutputStreamWriter(
                    new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true), "UTF-8");
            try {
                out.write(line);
                out.write('\n');
            } finally {
                out.close();
            }
        }
        System.out.println("SMS stand-in: " + line);
    }

    public void close() throws IOException {
        closed = true;
    }

    private static String oneLine(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The text message that newMessage hands out; it only holds the payload. */
    static class Text implements TextMessage {
        private String payload;

        public void setPayloadText(String data) {
            payload = data;
        }

        public String getPayloadText() {
            return payload;
        }
    }
}
