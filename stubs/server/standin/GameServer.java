/*
 * Stand-in for the game server, which we do not have. It speaks the client's wire protocol
 * (see shared/notes/protocol.md) well enough to run the client locally and from JUnit tests.
 * This file: sockets, framing, the per-connection session, the dispatch table and the payload
 * builders shared by the request files (SessionRequests, MapRequests, ...).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in game server. One thread accepts connections on 127.0.0.1, one thread per connection
 * reads client frames {@code 00 00 01 02 rid u16 id i32 len payload trailer} and answers with
 * server frames {@code rid u16 id kind i32 len payload}. Requests are dispatched by packet id to
 * the handlers registered by the request files; unknown ids are logged and not answered.
 *
 * <p>In-process use (tests): {@code GameServer s = GameServer.start(0); int port = s.getPort();
 * ... s.getReceivedIds() ...; GameServer.stop();}
 */
public final class GameServer {

    /** Glyph width (cellSize) sent in the 61459 reply; the bitmap fonts are drawn to match. */
    public static final int CELL_WIDTH = 8;
    /** Line height (rowSpacing) sent in the 61459 reply. */
    public static final int LINE_HEIGHT = 14;
    /** Map tile size in pixels (settings[20]) sent in the 61459 reply. */
    public static final int TILE_SIZE = 16;
    /** settings[19] sent in the 61459 reply. */
    public static final int SETTING_19 = 0;
    /** Largest payload accepted from a client. */
    public static final int MAX_PAYLOAD = 1 << 20;

    /** Server frame kinds understood by the client (protocol.md section 2.2). */
    public static final int KIND_OK = 0;
    public static final int KIND_FATAL = 1;
    public static final int KIND_MESSAGE = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    public static final int KIND_5 = 5;
    public static final int KIND_REOPEN = 6;

    /** Per-packet trace (-Dstandin.trace=true, or setTrace); main() turns it on. */
    private static volatile boolean trace = Boolean.getBoolean("standin.trace");
    /** Suppresses all output (-Dstandin.quiet=true, or setQuiet). */
    private static volatile boolean quiet = Boolean.getBoolean("standin.quiet");
    private static GameServer running;

    /** Handles one request; replies through {@code r.session}. */
    public interface Handler {
        void handle(Request r) throws IOException;
    }

    /** One frame as received from or sent to a client, kept for tests. */
    public static final class Packet {
        /** Connection number (1, 2, ...). */
        public final int session;
        /** Request id byte (signed, as on the wire). */
        public final int requestId;
        public final int packetId;
        /** Kind byte of server frames; -1 for client frames. */
        public final int kind;
        public final byte[] payload;
        /** Trailer byte of client frames; -1 for server frames. */
        public final int trailer;
        /** Whether the trailer's low bit matched the payload parity (client frames). */
        public final boolean parityOk;

        Packet(int session, int requestId, int packetId, int kind, byte[] payload, int trailer, boolean parityOk) {
            this.session = session;
            this.requestId = requestId;
            this.packetId = packetId;
            this.kind = kind;
            this.payload = payload;
            this.trailer = trailer;
            this.parityOk = parityOk;
        }

        public String toString() {
            return (kind < 0 ? "C>S" : "S>C kind " + kind) + " #" + session + " rid " + requestId + " id " + packetId
                    + " len " + payload.length;
        }
    }

    private final Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();
    private final List<Packet> received = new ArrayList<Packet>();
    private final List<Packet> sent = new ArrayList<Packet>();
    private final List<Session> sessions = new ArrayList<Session>();
    private final World world;
    private final int requestedPort;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private volatile boolean open;
    private int nextSession = 1;

    /** A server with a fresh world; call {@link #open()} to listen. Port 0 = any free port. */
    public GameServer(int port) {
        this.requestedPort = port;
        this.world = new World();
        registerAll();
    }

    /**
     * The dispatch table. Each request file adds its own ids; a new area gets its own file with a
     * static register(GameServer) method and one line here.
     */
    private void registerAll() {
        SessionRequests.register(this);
        MapRequests.register(this);
        LocationRequests.register(this);
        HeroRequests.register(this);
        BattleRequests.register(this);
        SocialRequests.register(this);
        ServiceRequests.register(this);
    }

    /** Adds or replaces the handler for one packet id. */
    public void register(int packetId, Handler handler) {
        synchronized (handlers) {
            handlers.put(Integer.valueOf(packetId), handler);
        }
    }

    public boolean handles(int packetId) {
        synchronized (handlers) {
            return handlers.containsKey(Integer.valueOf(packetId));
        }
    }

    /** The handler registered for a packet id, or null (lets a later file extend an earlier one's). */
    public Handler handler(int packetId) {
        synchronized (handlers) {
            return handlers.get(Integer.valueOf(packetId));
        }
    }

    // ---------------------------------------------------------------- static API for tests

    /** Starts a new server (fresh world) on 127.0.0.1:port, stopping a previous one. */
    public static synchronized GameServer start(int port) throws IOException {
        stop();
        GameServer server = new GameServer(port);
        server.open();
        running = server;
        return server;
    }

    /** Stops the server started by {@link #start(int)}, if any. */
    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
        }
    }

    /** The server started by {@link #start(int)}, or null. */
    public static synchronized GameServer current() {
        return running;
    }

    /** Per-packet trace of received and sent frames. */
    public static void setTrace(boolean on) {
        trace = on;
    }

    /** No output at all (not even unknown packet ids and handler errors). */
    public static void setQuiet(boolean on) {
        quiet = on;
    }

    // ---------------------------------------------------------------- lifecycle

    public void open() throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort));
        serverSocket = socket;
        open = true;
        acceptThread = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "standin-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        log("listening on 127.0.0.1:" + getPort());
    }

    /** Closes the listening socket and every connection. */
    public void close() {
        open = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
        }
        List<Session> copy;
        synchronized (sessions) {
            copy = new ArrayList<Session>(sessions);
        }
        for (Session s : copy) {
            s.close();
        }
        if (acceptThread != null) {
            try {
                acceptThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The bound port (useful after starting on port 0). */
    public int getPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    public boolean isOpen() {
        return open;
    }

    public World getWorld() {
        return world;
    }

    /** Sessions currently connected. */
    public List<Session> getSessions() {
        synchronized (sessions) {
            return new ArrayList<Session>(sessions);
        }
    }

    // ---------------------------------------------------------------- records for tests

    /** Every client frame received so far, in arrival order. */
    public List<Packet> getReceived() {
        synchronized (received) {
            return new ArrayList<Packet>(received);
        }
    }

    /** Packet ids of {@link #getReceived()}. */
    public List<Integer> getReceivedIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (Packet p : getReceived()) {
            ids.add(Integer.valueOf(p.packetId));
        }
        return ids;
    }

    /** Every server frame sent so far. */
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

    private void recordReceived(Packet p) {
        synchronized (received) {
            received.add(p);
            received.notifyAll();
        }
    }

    private void recordSent(Packet p) {
        synchronized (sent) {
            sent.add(p);
        }
    }

    // ---------------------------------------------------------------- connections

    private void acceptLoop() {
        while (open) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (open) {
                    log("accept failed: " + e);
                }
                break;
            }
            final Session session;
            synchronized (sessions) {
                session = new Session(this, nextSession++, socket);
                sessions.add(session);
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    session.run();
                }
            }, "standin-session-" + session.number);
            t.setDaemon(true);
            t.start();
        }
    }

    void removeSession(Session s) {
        synchronized (sessions) {
            sessions.remove(s);
        }
        leaveMap(s);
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
        Handler h;
        synchronized (handlers) {
            h = handlers.get(Integer.valueOf(r.packetId));
        }
        if (h == null) {
            log("#" + r.session.number + " unknown packet " + r.packetId + " (rid " + r.requestId + ", "
                    + r.payload.length + " bytes) - not answered");
            return;
        }
        try {
            h.handle(r);
        } catch (Malformed e) {
            log("#" + r.session.number + " malformed packet " + r.packetId + ": " + e.getMessage() + " - not answered");
        } catch (IOException e) {
            log("#" + r.session.number + " packet " + r.packetId + ": " + e);
        } catch (RuntimeException e) {
            log("#" + r.session.number + " handler for " + r.packetId + " failed: " + e);
            if (!quiet) {
                e.printStackTrace(System.out);
            }
        }
    }

    // ---------------------------------------------------------------- session

    /** State of one client connection. Fields are set by the request handlers. */
    public static final class Session {
        public final GameServer server;
        public final int number;
        private final Socket socket;
        private DataOutputStream out;

        /** 61453 and 61451 contents. */
        public String setupText;
        public String clientName;
        /** microedition.platform sent with the login. */
        public String platform;
        /** Challenge sent in the 61451 reply and whether the 61459 check matched it. */
        public int challenge;
        public boolean checkOk;
        public int screenWidth = 240;
        public int screenHeight = 320;
        public int viewWidth = 240;
        public int viewHeight = 320;
        /** Client settings from 61459 (index 19) and 62608 (all 33). */
        public final byte[] settings = new byte[33];
        public int worldId = -1;
        public World.Account account;
        public World.Character character;
        /** Set once the player record (61980) has been sent; the session then gets broadcasts. */
        public volatile boolean onMap;
        /** Code of the last captcha image sent. */
        public String captcha;
        public int failedLogins;
        private int lastCounter = -1;
        private volatile boolean closed;

        Session(GameServer server, int number, Socket socket) {
            this.server = server;
            this.number = number;
            this.socket = socket;
        }

        void run() {
            log("#" + number + " connected from " + socket.getRemoteSocketAddress());
            try {
                socket.setTcpNoDelay(true);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                while (!closed) {
                    int first;
                    try {
                        first = in.readUnsignedByte();
                    } catch (EOFException e) {
                        break;
                    }
                    int version = in.readUnsignedShort();
                    int marker = in.readUnsignedByte();
                    if (first != 0 || version != 1 || marker != 2) {
                        log("#" + number + " bad frame header " + first + "/" + version + "/" + marker + ", closing");
                        sendFrame(0, 0, KIND_FATAL, new Out().z("Bad packet header").toBytes());
                        break;
                    }
                    byte rid = in.readByte();
                    int packetId = in.readUnsignedShort();
                    int length = in.readInt();
                    if (length < 0 || length > MAX_PAYLOAD) {
                        log("#" + number + " bad payload length " + length + ", closing");
                        sendFrame(rid, packetId, KIND_FATAL, new Out().z("Bad packet length").toBytes());
                        break;
                    }
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    int trailer = in.readUnsignedByte();
                    int parity = 0;
                    for (int i = 0; i < payload.length; i++) {
                        parity ^= payload[i] & 1;
                    }
                    boolean parityOk = (trailer & 1) == parity;
                    int counter = trailer >> 1;
                    if (!parityOk) {
                        log("#" + number + " parity mismatch in packet " + packetId);
                    }
                    if (lastCounter >= 0 && counter != ((lastCounter + 1) & 127)) {
                        log("#" + number + " packet counter " + counter + " after " + lastCounter);
                    }
                    lastCounter = counter;
                    server.recordReceived(new Packet(number, rid, packetId, -1, payload, trailer, parityOk));
                    trace("#" + number + " < " + packetId + " rid " + rid + " len " + length);
                    server.dispatch(new Request(this, rid, packetId, payload));
                }
            } catch (SocketException e) {
                if (!closed) {
                    log("#" + number + " " + e.getMessage());
                }
            } catch (IOException e) {
                if (!closed) {
                    log("#" + number + " " + e);
                }
            } finally {
                close();
                server.removeSession(this);
                log("#" + number + " disconnected");
            }
        }

        public void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        /** Writes one server frame; errors close the connection. */
        public void sendFrame(int requestId, int packetId, int kind, byte[] payload) {
            byte[] frame = new byte[8 + payload.length];
            frame[0] = (byte) requestId;
            frame[1] = (byte) (packetId >> 8);
            frame[2] = (byte) packetId;
            frame[3] = (byte) kind;
            frame[4] = (byte) (payload.length >> 24);
            frame[5] = (byte) (payload.length >> 16);
            frame[6] = (byte) (payload.length >> 8);
            frame[7] = (byte) payload.length;
            System.arraycopy(payload, 0, frame, 8, payload.length);
            DataOutputStream o = out;
            if (o == null || closed) {
                return;
            }
            try {
                synchronized (o) {
                    o.write(frame);
                    o.flush();
                }
                server.recordSent(new Packet(number, (byte) requestId, packetId, kind, payload, -1, true));
                trace("#" + number + " > " + packetId + " rid " + (byte) requestId + " kind " + kind + " len "
                        + payload.length);
            } catch (IOException e) {
                log("#" + number + " write failed: " + e);
                close();
            }
        }

        /** Kind 0 reply with the request's id and packet id. */
        public void reply(Request r, byte[] payload) {
            sendFrame(r.requestId, r.packetId, KIND_OK, payload);
        }

        public void reply(Request r, Out payload) {
            reply(r, payload.toBytes());
        }

        /** Reply of any kind with the request's id and packet id. */
        public void reply(Request r, int kind, byte[] payload) {
            sendFrame(r.requestId, r.packetId, kind, payload);
        }

        /** Kind 2: the text is shown as a message over the requesting screen. */
        public void replyMessage(Request r, String text) {
            sendFrame(r.requestId, r.packetId, KIND_MESSAGE, new Out().z(text).toBytes());
        }

        /** Kind 1: the client shows "Server error" and closes the connection. */
        public void replyFatal(Request r, String text) {
            sendFrame(r.requestId, r.packetId, KIND_FATAL, new Out().z(text).toBytes());
        }

        /** Unsolicited frame: request id 0, kind 0. */
        public void push(int packetId, byte[] payload) {
            sendFrame(0, packetId, KIND_OK, payload);
        }

        public boolean loggedIn() {
            return account != null;
        }
    }

    // ---------------------------------------------------------------- request reader

    /** Thrown when a request payload is shorter than its fields. */
    public static final class Malformed extends IOException {
        private static final long serialVersionUID = 1L;

        public Malformed(String message) {
            super(message);
        }
    }

    /** One client request with a read cursor over its payload (big-endian). */
    public static final class Request {
        public final Session session;
        /** Request id byte (signed); replies echo it. */
        public final byte requestId;
        public final int packetId;
        public final byte[] payload;
        private int pos;

        public Request(Session session, byte requestId, int packetId, byte[] payload) {
            this.session = session;
            this.requestId = requestId;
            this.packetId = packetId;
            this.payload = payload;
        }

        private void need(int n) throws Malformed {
            if (pos + n > payload.length) {
                throw new Malformed("needs " + n + " bytes at offset " + pos + " of " + payload.length);
            }
        }

        public int i32() throws Malformed {
            need(4);
            int v = ((payload[pos] & 0xff) << 24) | ((payload[pos + 1] & 0xff) << 16) | ((payload[pos + 2] & 0xff) << 8)
                    | (payload[pos + 3] & 0xff);
            pos += 4;
            return v;
        }

        public int u16() throws Malformed {
            need(2);
            int v = ((payload[pos] & 0xff) << 8) | (payload[pos + 1] & 0xff);
            pos += 2;
            return v;
        }

        public int u8() throws Malformed {
            need(1);
            return payload[pos++] & 0xff;
        }

        /** A NUL-terminated UTF-8 string. */
        public String z() throws Malformed {
            for (int i = pos; i < payload.length; i++) {
                if (payload[i] == 0) {
                    String s = utf8(payload, pos, i - pos);
                    pos = i + 1;
                    return s;
                }
            }
            throw new Malformed("unterminated string at offset " + pos);
        }

        /** All NUL-terminated strings up to the end (bytes after the last NUL are dropped). */
        public List<String> zRest() {
            List<String> list = new ArrayList<String>();
            int start = pos;
            for (int i = pos; i < payload.length; i++) {
                if (payload[i] == 0) {
                    list.add(utf8(payload, start, i - start));
                    start = i + 1;
                }
            }
            pos = payload.length;
            return list;
        }

        public int remaining() {
            return payload.length - pos;
        }

        public int position() {
            return pos;
        }
    }

    static String utf8(byte[] data, int offset, int length) {
        try {
            return new String(data, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- payload builder

    /** Builds a payload: big-endian numbers, Z strings (UTF-8 + 0x00), list and record shapes. */
    public static final class Out {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        public Out i32(int v) {
            buf.write(v >>> 24);
            buf.write(v >>> 16);
            buf.write(v >>> 8);
            buf.write(v);
            return this;
        }

        public Out u16(int v) {
            buf.write(v >>> 8);
            buf.write(v);
            return this;
        }

        public Out u8(int v) {
            buf.write(v);
            return this;
        }

        /** UTF-8 bytes and one 0x00; null is sent as a lone 0x00. */
        public Out z(String s) {
            if (s != null) {
                try {
                    byte[] b = s.getBytes("UTF-8");
                    buf.write(b, 0, b.length);
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
            buf.write(0);
            return this;
        }

        public Out bytes(byte[] b) {
            buf.write(b, 0, b.length);
            return this;
        }

        /** NC entry: Z name, i32 code (readEntryList(data, o, true, false, false)). */
        public Out nc(String name, int code) {
            return z(name).i32(code);
        }

        /** NCI entry: Z name, i32 code, u16 icon (readEntryList(data, o, true, true, false)). */
        public Out nci(String name, int code, int icon) {
            return z(name).i32(code).u16(icon);
        }

        /** CN entry: i32 code, Z name (titleFirst). */
        public Out cn(int code, String name) {
            return i32(code).z(name);
        }

        /** CNI entry: i32 code, Z name, u16 icon. */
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
                z(r.name2);
                z(r.label);
            }
            if (flags.hasAltCount) {
                u16(r.columns);
            }
            entries(r.entries, flags.hasPendingBlock, false, false, false, flags.textMode);
            if (flags.hasAltCount) {
                u16(r.pending);
            }
            entries(r.alt, flags.hasPendingBlock, flags.alwaysReadGroups, flags.tagMode, flags.groupFlag, flags.textMode);
            if (flags.textFirstVariant) {
                entries(r.groups, false, false, false, false, flags.textMode);
            }
            return this;
        }

        /**
         * An entry list as ByteDataReader.readRecords reads it: [u16 n] then per entry u16 index,
         * [Z text], Z label or i32 value, [u8 flag]. Without the count the list runs to the end of
         * the payload, so it must be the last thing written.
         */
        public Out entries(List<FdEntry> list, boolean withCount, boolean withFlag, boolean labelInsteadOfValue,
                boolean indexIsTag, boolean withText) {
            if (list == null) {
                list = Collections.emptyList();
            }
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

        public int size() {
            return buf.size();
        }

        public byte[] toBytes() {
            return buf.toByteArray();
        }
    }

    /**
     * The ten flags of ByteDataReader.readRecord(data, cursor, ...), in the same order, e.g.
     * {@code Fd.of(true, true, false, false, false, false, true, false, false, false)} for the HUD.
     */
    public static final class Fd {
        public final boolean hasTag, hasPendingBlock, hasAltCount, alwaysReadGroups, hasNames, textFirstVariant,
                keepEmptyGroups, groupFlag, tagMode, textMode;

        private Fd(boolean[] f) {
            hasTag = f[0];
            hasPendingBlock = f[1];
            hasAltCount = f[2];
            alwaysReadGroups = f[3];
            hasNames = f[4];
            textFirstVariant = f[5];
            keepEmptyGroups = f[6];
            groupFlag = f[7];
            tagMode = f[8];
            textMode = f[9];
        }

        public static Fd of(boolean hasTag, boolean hasPendingBlock, boolean hasAltCount, boolean alwaysReadGroups,
                boolean hasNames, boolean textFirstVariant, boolean keepEmptyGroups, boolean groupFlag, boolean tagMode,
                boolean textMode) {
            return new Fd(new boolean[] {hasTag, hasPendingBlock, hasAltCount, alwaysReadGroups, hasNames,
                    textFirstVariant, keepEmptyGroups, groupFlag, tagMode, textMode});
        }
    }

    /** Contents of one FD record; which fields are written depends on the {@link Fd} flags. */
    public static final class FdRecord {
        public int key;
        public int tag;
        public String name2 = "";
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

    /**
     * The port of the first server address in the classpath resource /setup.ini (the client's
     * file, e.g. {@code IDR 1 "Local" "Local stand-in server" socket://127.0.0.1:18765 }).
     */
    public static int setupPort() throws IOException {
        InputStream stream = GameServer.class.getResourceAsStream("/setup.ini");
        if (stream == null) {
            throw new IOException("classpath resource /setup.ini not found");
        }
        StringBuilder text = new StringBuilder();
        InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
        try {
            int c;
            while ((c = reader.read()) != -1) {
                text.append((char) c);
            }
        } finally {
            reader.close();
        }
        int at = text.indexOf("socket://");
        if (at < 0) {
            throw new IOException("no socket:// address in /setup.ini");
        }
        int end = at;
        while (end < text.length() && text.charAt(end) != ' ') {
            end++;
        }
        String address = text.substring(at, end).trim();
        int colon = address.lastIndexOf(':');
        try {
            return Integer.parseInt(address.substring(colon + 1));
        } catch (NumberFormatException e) {
            throw new IOException("bad port in /setup.ini address " + address);
        }
    }

    /** Runs the server until killed. Optional argument: port (overrides /setup.ini, 0 = any). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : setupPort();
        setTrace(!Boolean.getBoolean("standin.notrace"));
        GameServer server = start(port);
        System.out.println("Stand-in game server on 127.0.0.1:" + server.getPort());
        while (server.isOpen()) {
            Thread.sleep(1000);
        }
    }

    /** Notices: connections, unknown packet ids, refused requests, handler errors. */
    static void log(String message) {
        if (!quiet) {
            System.out.println("[standin] " + message);
        }
    }

    /** Per-packet trace. */
    static void trace(String message) {
        if (trace && !quiet) {
            System.out.println("[standin] " + message);
        }
    }
}
