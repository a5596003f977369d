/*
 * Stand-in for the game server, which we do not have. It speaks the client's wire protocol
 * (see shared/notes/protocol.md) on 127.0.0.1, for local runs and JUnit tests. This file:
 * sockets, framing, sessions, the dispatch table and the payload builders the request files share.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Client frames are {@code 00 00 01 02 rid u16 id i32 len payload trailer}, server frames
 * {@code rid u16 id kind i32 len payload}. Requests go to the handler registered for their id;
 * unknown ids are logged and not answered.
 */
public final class GameServer {

    /** Glyph width, line height and map tile size sent in the 61459 reply. */
    public static final int CELL_WIDTH = 8;
    public static final int LINE_HEIGHT = 14;
    public static final int TILE_SIZE = 16;
    /** settings[19] of the two screen profiles (62609): the whole screen and a smaller view centred in it. */
    public static final int FULL_SCREEN = 0, SMALL_VIEW = 1;

    /** Server frame kinds: 2 shows the text as a message, 4 asks the login form for a captcha. */
    public static final int KIND_OK = 0;
    public static final int KIND_MESSAGE = 2;
    public static final int KIND_4 = 4;

    private static volatile boolean quiet;
    private static GameServer running;

    public interface Handler {
        void handle(Request r) throws IOException;
    }

    /** One frame received from or sent to a client, kept for tests. */
    public static final class Packet {
        public final int requestId;
        public final int packetId;
        /** Kind of server frames; -1 for client frames. */
        public final int kind;
        public final byte[] payload;
        /** Trailer of client frames (counter << 1 | payload parity); -1 for server frames. */
        public final int trailer;
        public final boolean parityOk;

        Packet(int requestId, int packetId, int kind, byte[] payload, int trailer, boolean parityOk) {
            this.requestId = requestId;
            this.packetId = packetId;
            this.kind = kind;
            this.payload = payload;
            this.trailer = trailer;
            this.parityOk = parityOk;
        }
    }

    private final Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();
    private final List<Packet> received = new ArrayList<Packet>();
    private final List<Packet> sent = new ArrayList<Packet>();
    private final List<Session> sessions = new ArrayList<Session>();
    private final World world = new World();
    private ServerSocket serverSocket;
    private Thread acceptThread;

    private GameServer() {
        SessionRequests.register(this);
        MapRequests.register(this);
        LocationRequests.register(this);
        HeroRequests.register(this);
        BattleRequests.register(this);
        SocialRequests.register(this);
        ServiceRequests.register(this);
        LocationVariants.register(this);
    }

    /** Adds or replaces the handler for one packet id. */
    public synchronized void register(int packetId, Handler handler) {
        handlers.put(Integer.valueOf(packetId), handler);
    }

    /** The handler registered for a packet id, or null (lets a later file extend an earlier one's). */
    public synchronized Handler handler(int packetId) {
        return handlers.get(Integer.valueOf(packetId));
    }

    /** Starts a new server (fresh world) on 127.0.0.1:port (0 = any), stopping a previous one. */
    public static synchronized GameServer start(int port) throws IOException {
        stop();
        final GameServer server = new GameServer();
        server.serverSocket = new ServerSocket();
        server.serverSocket.setReuseAddress(true);
        server.serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        server.acceptThread = new Thread(new Runnable() {
            public void run() {
                server.acceptLoop();
            }
        }, "standin-accept");
        server.acceptThread.setDaemon(true);
        server.acceptThread.start();
        running = server;
        return server;
    }

    /** Stops the server started last: closes its socket (the port is free on return) and every connection. */
    public static synchronized void stop() {
        if (running == null) {
            return;
        }
        try {
            running.serverSocket.close();
            running.acceptThread.join(2000);
        } catch (IOException | InterruptedException e) {
        }
        for (Session s : running.getSessions()) {
            s.close();
        }
        running = null;
    }

    /** No output at all (not even unknown packet ids and handler errors). */
    public static void setQuiet(boolean on) {
        quiet = on;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public World getWorld() {
        return world;
    }

    public List<Session> getSessions() {
        synchronized (sessions) {
            return new ArrayList<Session>(sessions);
        }
    }

    // ---------------------------------------------------------------- records for tests

    public List<Packet> getReceived() {
        synchronized (received) {
            return new ArrayList<Packet>(received);
        }
    }

    public List<Packet> getSent() {
        synchronized (sent) {
            return new ArrayList<Packet>(sent);
        }
    }

    public void clearRecords() {
        synchronized (received) {
            received.clear();
        }
        synchronized (sent) {
            sent.clear();
        }
    }

    /** Waits until a frame with this packet id has been received; returns it or null. */
    public Packet awaitReceived(int packetId, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (true) {
                for (Packet p : received) {
                    if (p.packetId == packetId) {
                        return p;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    // ---------------------------------------------------------------- connections

    private void acceptLoop() {
        while (true) {
            final Session session;
            try {
                session = new Session(this, serverSocket.accept());
            } catch (IOException e) {
                return;
            }
            synchronized (sessions) {
                sessions.add(session);
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    session.run();
                }
            }, "standin-session");
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Takes the session's character off the map: other players get 61973 (remove entity) unless
     * another session (e.g. a reconnect) still shows the same character.
     */
    public void leaveMap(Session s) {
        World.Character c = s.character;
        if (c == null || !s.onMap) {
            return;
        }
        s.onMap = false;
        for (Session other : getSessions()) {
            if (other != s && other.character == c && other.onMap) {
                return;
            }
        }
        world.setOnline(c, false);
        broadcast(s, 61973, new Out().i32(c.id).toBytes());
    }

    /** Sends an unsolicited frame (rid 0, kind 0) to every other session that is on the map. */
    public void broadcast(Session except, int packetId, byte[] payload) {
        for (Session s : getSessions()) {
            if (s != except && s.onMap) {
                s.push(packetId, payload);
            }
        }
    }

    void dispatch(Request r) {
        Handler h = handler(r.packetId);
        try {
            if (h == null) {
                log("unknown packet " + r.packetId + " - not answered");
            } else {
                h.handle(r);
            }
        } catch (IOException e) {
            log("packet " + r.packetId + ": " + e.getMessage() + " - not answered");
        } catch (RuntimeException e) {
            log("handler for " + r.packetId + " failed: " + e);
            if (!quiet) {
                e.printStackTrace(System.out);
            }
        }
    }

    /** State of one client connection. Fields are set by the request handlers. */
    public static final class Session {
        public final GameServer server;
        private final Socket socket;
        private DataOutputStream out;

        /** Challenge sent in the 61451 reply and whether the 61459 check matched it. */
        public int challenge;
        public boolean checkOk;
        /** The phone's screen size (61459, 63280): the profiles' views and screen backgrounds follow it. */
        public int viewWidth = 240;
        public int viewHeight = 320;
        public int worldId = -1;
        public World.Account account;
        public World.Character character;
        /** Set once the player record (61980) has been sent; the session then gets broadcasts. */
        public volatile boolean onMap;
        /** Code of the last captcha image sent. */
        public String captcha;
        public int failedLogins;

        Session(GameServer server, Socket socket) {
            this.server = server;
            this.socket = socket;
        }

        void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                while (in.readInt() == 0x00000102) {
                    byte rid = in.readByte();
                    int packetId = in.readUnsignedShort();
                    int length = in.readInt();
                    if (length < 0 || length > 1 << 20) {
                        break;
                    }
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    int trailer = in.readUnsignedByte();
                    int parity = 0;
                    for (byte b : payload) {
                        parity ^= b & 1;
                    }
                    server.record(server.received, new Packet(rid, packetId, -1, payload, trailer, (trailer & 1) == parity));
                    server.dispatch(new Request(this, rid, packetId, payload));
                }
            } catch (IOException e) {
                // closed
            } finally {
                close();
                synchronized (server.sessions) {
                    server.sessions.remove(this);
                }
                server.leaveMap(this);
            }
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        /** Writes one server frame; errors close the connection. */
        public void sendFrame(int requestId, int packetId, int kind, byte[] payload) {
            DataOutputStream o = out;
            if (o == null) {
                return;
            }
            try {
                synchronized (o) {
                    o.writeByte(requestId);
                    o.writeShort(packetId);
                    o.writeByte(kind);
                    o.writeInt(payload.length);
                    o.write(payload);
                    o.flush();
                }
                server.record(server.sent, new Packet((byte) requestId, packetId, kind, payload, -1, true));
            } catch (IOException e) {
                close();
            }
        }

        /** Kind 0 reply with the request's id and packet id. */
        public void reply(Request r, byte[] payload) {
            reply(r, KIND_OK, payload);
        }

        public void reply(Request r, Out payload) {
            reply(r, KIND_OK, payload.toBytes());
        }

        public void reply(Request r, int kind, byte[] payload) {
            sendFrame(r.requestId, r.packetId, kind, payload);
        }

        /** Kind 2: the text is shown as a message over the requesting screen. */
        public void replyMessage(Request r, String text) {
            reply(r, KIND_MESSAGE, new Out().z(text).toBytes());
        }

        /** Unsolicited frame: request id 0, kind 0. */
        public void push(int packetId, byte[] payload) {
            sendFrame(0, packetId, KIND_OK, payload);
        }
    }

    private void record(List<Packet> list, Packet p) {
        synchronized (list) {
            list.add(p);
            list.notifyAll();
        }
    }

    // ---------------------------------------------------------------- request reader

    /** One client request with a read cursor over its payload (big-endian). */
    public static final class Request {
        public final Session session;
        /** Request id byte (signed); replies echo it. */
        public final byte requestId;
        public final int packetId;
        public final byte[] payload;
        private int pos;

        Request(Session session, byte requestId, int packetId, byte[] payload) {
            this.session = session;
            this.requestId = requestId;
            this.packetId = packetId;
            this.payload = payload;
        }

        private int take(int n) throws IOException {
            if (pos + n > payload.length) {
                throw new IOException("payload too short");
            }
            pos += n;
            return pos - n;
        }

        public int u8() throws IOException {
            return payload[take(1)] & 0xff;
        }

        public int u16() throws IOException {
            int p = take(2);
            return (payload[p] & 0xff) << 8 | payload[p + 1] & 0xff;
        }

        public int i32() throws IOException {
            return u16() << 16 | u16();
        }

        /** A NUL-terminated UTF-8 string. */
        public String z() throws IOException {
            int n = 0;
            while (pos + n < payload.length && payload[pos + n] != 0) {
                n++;
            }
            String s = new String(payload, take(n), n, StandardCharsets.UTF_8);
            take(1);
            return s;
        }

        public int remaining() {
            return payload.length - pos;
        }
    }

    // ---------------------------------------------------------------- payload builder

    /** Builds a payload: big-endian numbers, Z strings (UTF-8 + 0x00), list and record shapes. */
    public static final class Out extends ByteArrayOutputStream {
        public Out i32(int v) {
            return u16(v >>> 16).u16(v);
        }

        public Out u16(int v) {
            return u8(v >>> 8).u8(v);
        }

        public Out u8(int v) {
            write(v);
            return this;
        }

        /** UTF-8 bytes and one 0x00; null is sent as a lone 0x00. */
        public Out z(String s) {
            return (s == null ? this : bytes(s.getBytes(StandardCharsets.UTF_8))).u8(0);
        }

        public Out bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        /** NC entry: Z name, i32 code (readEntryList(data, o, true, false, false)). */
        public Out nc(String name, int code) {
            return z(name).i32(code);
        }

        /** NCI entry: Z name, i32 code, u16 icon. */
        public Out nci(String name, int code, int icon) {
            return z(name).i32(code).u16(icon);
        }

        /** CN entry: i32 code, Z name (codeFirst). */
        public Out cn(int code, String name) {
            return i32(code).z(name);
        }

        public Out cni(int code, String name, int icon) {
            return i32(code).z(name).u16(icon);
        }

        /** One record in the layout ByteDataReader.readRecord reads with the given flags. */
        public Out fd(Fd flags, FdRecord r) {
            i32(r.key);
            if (flags.hasTag) {
                u16(r.tag);
            }
            if (flags.hasNames) {
                z(r.title).z(r.label);
            }
            if (flags.hasCounts) {
                u16(r.columns);
            }
            entries(r.entries, flags.countedLists, false, false, false, flags.textMode);
            if (flags.hasCounts) {
                u16(r.pending);
            }
            entries(r.alt, flags.countedLists, flags.altHasFlag, flags.altLabelIsText, flags.altLeadingIconId, flags.textMode);
            if (flags.hasGroups) {
                entries(r.groups, false, false, false, false, flags.textMode);
            }
            return this;
        }

        /**
         * An entry list as ByteDataReader.readRecords reads it: [u16 n] then per entry u16 index,
         * [Z text], Z label or i32 value, [u8 flag]. Without the count it runs to the end of the payload.
         */
        public Out entries(List<FdEntry> list, boolean withCount, boolean withFlag, boolean labelInsteadOfValue,
                boolean indexIsTag, boolean withText) {
            if (withCount) {
                u16(list.size());
            }
            for (FdEntry e : list) {
                u16(e.index);
                if (withText) {
                    z(e.text);
                }
                if (labelInsteadOfValue) {
                    z(e.label);
                } else {
                    i32(e.value);
                }
                if (withFlag) {
                    u8(e.flag ? 1 : 0);
                }
            }
            return this;
        }

        public byte[] toBytes() {
            return toByteArray();
        }
    }

    /** The ten flags of ByteDataReader.readRecord(data, cursor, ...), in the same order. */
    public static final class Fd {
        public final boolean hasTag, countedLists, hasCounts, altHasFlag, hasNames, hasGroups,
                keepEmptyGroups, altLeadingIconId, altLabelIsText, textMode;

        private Fd(boolean... f) {
            hasTag = f[0];
            countedLists = f[1];
            hasCounts = f[2];
            altHasFlag = f[3];
            hasNames = f[4];
            hasGroups = f[5];
            keepEmptyGroups = f[6];
            altLeadingIconId = f[7];
            altLabelIsText = f[8];
            textMode = f[9];
        }

        public static Fd of(boolean hasTag, boolean countedLists, boolean hasCounts, boolean altHasFlag,
                boolean hasNames, boolean hasGroups, boolean keepEmptyGroups, boolean altLeadingIconId, boolean altLabelIsText,
                boolean textMode) {
            return new Fd(hasTag, countedLists, hasCounts, altHasFlag, hasNames, hasGroups,
                    keepEmptyGroups, altLeadingIconId, altLabelIsText, textMode);
        }
    }

    /** Contents of one FD record; which fields are written depends on the {@link Fd} flags. */
    public static final class FdRecord {
        public int key;
        public int tag;
        public String title = "";
        public String label = "";
        public int columns;
        public int pending;
        public final List<FdEntry> entries = new ArrayList<FdEntry>();
        public final List<FdEntry> alt = new ArrayList<FdEntry>();
        public final List<FdEntry> groups = new ArrayList<FdEntry>();

        public FdRecord(int key) {
            this.key = key;
        }
    }

    /** One entry of an FD entry list. */
    public static final class FdEntry {
        public int index;
        public String text = "";
        public int value;
        public String label = "";
        public boolean flag;

        public FdEntry(int index, int value) {
            this.index = index;
            this.value = value;
        }

        public FdEntry(int index, String text, int value) {
            this.index = index;
            this.text = text;
            this.value = value;
        }
    }

    // ---------------------------------------------------------------- setup.ini, main, log

    /** The port of the first socket:// address in the client's /setup.ini. */
    public static int setupPort() throws IOException {
        InputStream in = GameServer.class.getResourceAsStream("/setup.ini");
        if (in == null) {
            throw new IOException("classpath resource /setup.ini not found");
        }
        Scanner scanner = new Scanner(in, "UTF-8");
        try {
            String port = scanner.findWithinHorizon("socket://[^ ]*:(\\d+)", 0) == null ? null
                    : scanner.match().group(1);
            if (port == null) {
                throw new IOException("no socket:// address in /setup.ini");
            }
            return Integer.parseInt(port);
        } finally {
            scanner.close();
        }
    }

    /** Runs the server until killed. Optional argument: port (overrides /setup.ini, 0 = any). */
    public static void main(String[] args) throws Exception {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : setupPort());
        System.out.println("Stand-in game server on 127.0.0.1:" + server.getPort());
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Notices: unknown packet ids, refused requests, handler errors. */
    static void log(String message) {
        if (!quiet) {
            System.out.println("[standin] " + message);
        }
    }
}
