/*
 * Runs the single client-to-server session. It reads bundled setup data and persisted records at
 * start-up, keeps options and identity values in device record stores, builds and sends binary
 * request packets, and runs a reader thread that hands replies to screens. The constructor
 * publishes itself as the static session and fills the option defaults. loadSetup then parses the
 * server list and rebuilds the marker index of stored records, and connect opens a socket to one
 * listed server and starts the reader thread once. Every send helper builds its header with
 * writeHeader, adds its payload and passes the buffer to sendPacket, which appends a
 * counter-and-parity trailer. Replies carry the request id back, so a screen registered in
 * pendingScreens receives its own answer, while other packets are routed by packet id.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import ru.beldabex.IDR;

public final class ServerConnection implements Runnable {
    /**
     * One byte per option, addressed by index 0 to 32. Each change is persisted as a four-byte
     * type-3 record, sendSettings sends the whole array, and the static getters at the end each
     * test a single entry.
     */
    public byte[] settings;
    public static boolean active = false;
    /**
     * Set by each constructor call to the newest instance; static helpers, run and findServerIndex
     * read servers and settings through it.
     */
    public static ServerConnection session;
    /**
     * Set true by the constructor and again before each read in run.
     */
    public boolean ready;
    /**
     * Keeps the reader loop in run going; run sets it true on entry.
     */
    public boolean running;
    /**
     * While true the reader loop sleeps in 50 ms steps instead of reading. connect sets it around
     * the stream swap, and handleIOException sets it after an unexpected read or write failure.
     */
    private boolean suspended;
    /**
     * Server entries parsed from setup.ini in file order: label holds the connection address,
     * while name and detail hold the two tokens before it. Stays null if parsing never reaches a
     * valid count token.
     */
    public Vector servers;
    /**
     * Set when packet 61995 arrives; while it is set, sendPacket drops every outgoing packet until
     * unblock clears it.
     */
    private boolean sendBlocked;
    /**
     * Marks that closeSocket closed a live socket on purpose, so that handleIOException swallows
     * the one read error this causes in the reader instead of showing it.
     */
    private boolean closing;
    public Vector worlds;
    /**
     * Index of persisted records: one Marker per record holding its type byte, record id, index
     * and store index (-1 for the settings store). Rebuilt by loadSetup, extended by writeRecord
     * and pruned by clearStores.
     */
    private Vector markers;
    /**
     * Depot stores in the order they are opened; a store's position in this vector is the store
     * index kept in markers. The vector also serves as the lock for every record read and write.
     */
    private Vector stores;
    /**
     * Opened lazily by getSettingsStore and set back to null only by a full clearStores.
     */
    private RecordStore settingsStore;
    public String userName;
    /**
     * Last non-null value given to setName; a full clearStores writes this back, not userName.
     */
    public String savedUserName;
    public String key;
    /**
     * Last non-null value given to setKey; a full clearStores restores the key from here.
     */
    public String savedKey;
    public String note;
    // Status line drawn under the loading spinner.
    public String statusText;
    // Strings sent with the 62016 request of the hero screen.
    public String[] strings;
    /**
     * Sent as a leading int by sendStrings and sendIntStrings when withSession is true. connect
     * resets it to -1 before it opens the socket.
     */
    public int sessionId;
    /**
     * Set together with sessionId by setSession, but connect does not reset it.
     */
    public int currentSession;
    public int pendingIndex;
    public String alias;
    public String signature;
    private Thread thread;
    public String serverAddress;
    public String profile;
    /**
     * Persisted as a type-11 int record and -1 until loaded or saved; saveInt skips the write when
     * an unforced value equals it.
     */
    public int savedWorldId;
    private static String connectErrorText = "Cannot open connection to server:\n";
    /**
     * Packet ids compared in run: screenDataPacket, showTopPacket and the dialog ids are checked
     * against incoming packets, while errorReportPacket and settingsPacket are used as ids for
     * outgoing packets.
     */
    private int screenDataPacket;
    private int errorReportPacket;
    private int itemQueryPacket;
    private int showTopPacket;
    private int messagePacket;
    private int itemListPacket;
    private int firstNoticePacket;
    private int secondNoticePacket;
    private int yesNoPacket;
    private int settingsPacket;
    private int thirdNoticePacket;
    private int fourthNoticePacket;
    /**
     * An incoming packet with this id goes to MainCanvas.instance.pendingScreen when one is set.
     */
    public static int extraScreenPacket = 62723;
    /**
     * Wrapped chat rows as ListItem objects, oldest first; addChatLine trims and extends it while
     * holding this vector's monitor.
     */
    public Vector chatLines;
    /**
     * Size of the outgoing header that writeHeader writes (1 + 2 + 1 + 1 + 2 + 4 = 11 bytes), so
     * the parity sum in sendPacket starts at the first payload byte.
     */
    private byte checksumOffset;
    /**
     * Set by the first logError call with once true; later once-calls return early while it stays
     * set.
     */
    private boolean errorReported;
    /**
     * Static; connect closes the previous connection through closeSocket before it stores the new
     * one here.
     */
    public static SocketConnection socket;
    /**
     * sendPacket writes each complete packet with one call while holding this stream's monitor, so
     * packets from different threads do not interleave.
     */
    private DataOutputStream output;
    /**
     * Read only by the reader thread, in run and readPayload.
     */
    private DataInputStream input;
    /**
     * Every character read from setup.ini, separating spaces included, collected during parsing.
     */
    public String setupText;
    /**
     * First space-terminated token of setup.ini; logError also puts it at the front of
     * error-report locations.
     */
    public String setupVersion;
    /**
     * Maps a request id, boxed as Byte, to the screen that sent the request. run removes the entry
     * when the first reply with that id arrives, so each registration receives one reply.
     */
    private Hashtable pendingScreens;
    /**
     * Last automatically assigned request id. writeHeader increments it and skips 0 to 31, so
     * automatic ids run from 32 to 127 and then from -128 to -1 once the byte wraps.
     */
    private byte lastRequestId;
    /**
     * Seven-bit counter carried in every packet trailer; loadSetup gives it a random start, and it
     * advances only after a successful write.
     */
    private int packetCounter;
    /**
     * Gates most of the dialog packets in run's second stage; screenDataPacket is handled either
     * way.
     */
    public boolean dialogsEnabled;

    /**
     * Requires MainCanvas.instance to exist, because setSession(-1) at the end calls refreshMap,
     * which reads its overlay field.
     */
    public ServerConnection() {
        this.settings = new byte[33];
        this.ready = true;
        this.markers = new Vector();
        this.pendingIndex = -1;
        this.savedWorldId = -1;
        this.screenDataPacket = 61452;
        this.errorReportPacket = 61457;
        this.itemQueryPacket = 62307;
        this.showTopPacket = 62399;
        this.messagePacket = 62073;
        this.itemListPacket = 62290;
        this.firstNoticePacket = 62078;
        this.secondNoticePacket = 62079;
        this.yesNoPacket = 62435;
        this.settingsPacket = 62608;
        this.thirdNoticePacket = 62679;
        this.fourthNoticePacket = 62721;
        this.chatLines = new Vector();
        this.checksumOffset = (byte) 11;
        // Published before the defaults are filled, so any later static access goes through this
        // instance.
        session = this;
        new ByteDataReader();
        // Default option values; loadSetup overwrites any entry that has a stored type-3 record.
        this.settings[0] = 1;
        this.settings[1] = 1;
        this.settings[2] = 0;
        this.settings[3] = 1;
        this.settings[4] = 1;
        this.settings[5] = 1;
        this.settings[6] = 1;
        this.settings[7] = 1;
        this.settings[8] = 1;
        // Entry 9 at 0 makes logError drop optional reports by default.
        this.settings[9] = 0;
        this.settings[10] = 1;
        // Entry 12 at 1 lets writeRecord store data outside the settings store.
        this.settings[11] = 1;
        this.settings[12] = 1;
        this.settings[13] = 0;
        // Entry 14 at 1 lets clearStores run when it is called as optional, including from the
        // failure path of writeRecord.
        this.settings[14] = 1;
        this.settings[15] = 0;
        this.settings[16] = 0;
        this.settings[17] = 1;
        this.settings[18] = 0;
        this.settings[26] = 1;
        this.settings[27] = 0;
        this.settings[28] = 0;
        this.settings[29] = 0;
        this.settings[30] = 1;
        this.settings[31] = 1;
        this.settings[32] = 0;
        // Entry 20 starts at -1, so isNewVersion is false and getServerLevel returns 5 until
        // another value replaces it.
        this.settings[19] = -1;
        this.settings[20] = -1;
        this.settings[21] = 1;
        this.settings[22] = 0;
        this.settings[23] = 0;
        this.settings[24] = 0;
        this.settings[25] = 1;
        this.stores = new Vector();
        this.pendingScreens = new Hashtable();
        setSession(-1);
    }

    /**
     * Runs at start-up before connect. It loads optional images, seeds the packet counter, parses
     * setup.ini into servers and setupText, then scans every record store of the suite to rebuild
     * markers and the persisted fields. It returns false only when a failure escapes the guards
     * around each resource; record-store failures are swallowed and the method still returns true.
     */
    public final boolean loadSetup() {
        try {
            try {
                // Each image is optional: a missing resource or bad image data leaves the field
                // unchanged and loading goes on.
                InputStream stream = getClass().getResourceAsStream("/p.png");
                MainCanvas.instance.progressScreen.spinnerImage = Image.createImage(stream);
                stream.close();
            } catch (Throwable e) {
            }

            try {
                InputStream stream = getClass().getResourceAsStream("/b.png");
                MainCanvas.instance.progressScreen.bgImage = Image.createImage(stream);
                stream.close();
            } catch (Throwable e) {
            }

            try {
                InputStream stream = getClass().getResourceAsStream("/ok.png");
                MainCanvas.instance.borderImage = Image.createImage(stream);
                stream.close();
            } catch (Throwable e) {
            }

            // The 0x7f mask gives a start value in 0 to 127, the seven bits that sendPacket shifts
            // left into the trailer.
            this.packetCounter = ByteDataReader.nextRandom() & 0x7f;
            StringBuffer setup = new StringBuffer();

            try {
                // Parsed one character at a time, and every character read is also appended to
                // setup. Any failure stops parsing and keeps what was read so far.
                InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream("/setup.ini"), "UTF-8");
                StringBuffer token = new StringBuffer();
                int read;
                while ((read = reader.read()) != -1) {
                    // first token is the client name
                    if (read == 32 && this.setupVersion == null) {
                        this.setupVersion = token.toString();
                        token = new StringBuffer();
                        setup.append((char) read);
                        continue;
                    }
                    // second token is the server count, followed by name, description and address of each
                    if (read == 32 && this.servers == null) {
                        // A non-numeric count throws before servers is assigned, so servers stays
                        // null and parsing stops in the catch below.
                        int count = Integer.parseInt(token.toString());
                        token = new StringBuffer();
                        setup.append((char) read);
                        this.servers = new Vector();
                        // For each server, ByteDataReader.readToken reads the name and the
                        // description, and the address runs to the next space or the end of the
                        // file.
                        for (int i = 0; i < count; i++) {
                            NumberedEntry entry = new NumberedEntry();
                            ByteDataReader.readToken(reader, token, setup);
                            entry.name = token.toString();
                            StringBuffer description = new StringBuffer();
                            ByteDataReader.readToken(reader, description, setup);
                            entry.detail = description.toString();
                            StringBuffer address = new StringBuffer();
                            int ch;
                            while ((ch = reader.read()) != -1 && ch != 32) {
                                address.append((char) ch);
                                setup.append((char) ch);
                            }
                            setup.append((char) ch);
                            entry.label = address.toString();
                            token = new StringBuffer();
                            this.servers.addElement(entry);
                        }
                        continue;
                    }
                    // Characters after the server list still pass through here; only setup keeps
                    // them.
                    token.append((char) read);
                    setup.append((char) read);
                }

                reader.close();
            } catch (Throwable e) {
            }

            // Set even when parsing stopped early, so it holds whatever was read.
            this.setupText = setup.toString();
        } catch (Throwable e) {
            MainCanvas.instance.showMessage(e.toString(), true, null);
            return false;
        }

        try {
            // Opening with create set to true makes the settings store exist before the listing
            // below, so it is found there.
            getSettingsStore();
            String[] names = RecordStore.listRecordStores();
            // listRecordStores returns null when the suite owns no record stores.
            if (names == null) {
                return true;
            }

            // Insertion sort with String.compareTo: each name goes before the first larger name
            // already placed, otherwise at the end. Depots therefore get indexes in ascending name
            // order, which matches the zero-padded numbering used by getDepot.
            Vector sorted = new Vector();

            for (int i = 0; i < names.length; ++i) {
                int position = -1;

                for (int j = 0; j < sorted.size(); ++j) {
                    if (names[i].compareTo((String) sorted.elementAt(j)) < 0) {
                        position = j;
                        break;
                    }
                }

                if (position == -1) {
                    sorted.addElement(names[i]);
                } else {
                    sorted.insertElementAt(names[i], position);
                }
            }

            short nextStoreIndex = 0;

            for (short storeNumber = 0; storeNumber < sorted.size(); ++storeNumber) {
                String storeName = (String) sorted.elementAt(storeNumber);
                RecordStore store;
                short storeIndex;
                // The settings store is not added to stores; its markers use store index -1, which
                // getStore maps back to it.
                if ("IDRSP".equals(storeName)) {
                    store = getSettingsStore();
                    storeIndex = -1;
                } else {
                    // Every other store of the suite becomes a depot and takes the next index in
                    // sorted order.
                    store = RecordStore.openRecordStore(storeName, true);
                    storeIndex = nextStoreIndex;
                    ++nextStoreIndex;
                    this.stores.addElement(store);
                }

                int numRecords = store.getNumRecords();

                // Walks record ids 1 to getNumRecords. A getRecord failure ends the whole scan
                // through the outer catch, and what was loaded up to then is kept.
                for (int recordId = 1; recordId <= numRecords; ++recordId) {
                    byte[] record;
                    if ((record = store.getRecord(recordId)) != null && record.length > 0) {
                        int index = -1;
                        byte type;
                        // The first byte is the record type: 1 name, 8 key, 3 option, 6 alias, 7
                        // signature, 10 server address, 11 world id, 9 key codes, 12 profile.
                        // Types 2, 4 and 5 hold their index in bytes 1 and 2. Other types, and
                        // type-3 or type-2/4/5 records that are too short, are skipped without a
                        // marker.
                        if ((type = record[0]) == 1) {
                            setName(ByteDataReader.decodeUtf8(record, 1, record.length - 1));
                        } else if (type == 8) {
                            setKey(ByteDataReader.decodeUtf8(record, 1, record.length - 1));
                        } else if (type != 2 && type != 4 && type != 5 || record.length < 3) {
                            if (type == 3 && record.length > 3) {
                                // Bytes 1 and 2 are the big-endian option index and byte 3 its
                                // value, the layout saveSetting writes. An index outside the array
                                // changes nothing but still gets a marker.
                                if ((index = ByteDataReader.readUnsignedShort(record, 1)) >= 0 && index < this.settings.length) {
                                    this.settings[index] = record[3];
                                }
                            } else if (type == 6) {
                                this.alias = ByteDataReader.decodeUtf8(record, 1, record.length - 1);
                            } else if (type == 7) {
                                this.signature = ByteDataReader.decodeUtf8(record, 1, record.length - 1);
                            } else if (type == 10) {
                                this.serverAddress = ByteDataReader.decodeUtf8(record, 1, record.length - 1);
                            } else if (type == 11) {
                                // Four big-endian bytes after the type, as saveInt writes them.
                                this.savedWorldId = ByteDataReader.readInt(record, 1);
                            } else if (type == 9) {
                                ByteDataReader.loadKeyCodes(record, 1);
                            } else {
                                if (type != 12) {
                                    continue;
                                }
                                this.profile = ByteDataReader.decodeUtf8(record, 1, record.length - 1);
                            }
                        } else {
                            // The index groups this record with the others that readRecords joins
                            // for the same type and index.
                            index = ByteDataReader.readUnsignedShort(record, 1);
                        }

                        // The marker keeps the record id, so a later save of the same type
                        // overwrites this record instead of adding a new one.
                        this.markers.addElement(new Marker(type, recordId, index, storeIndex));
                    }
                }
            }
        } catch (Throwable e) {
        }
        return true;
    }

    /**
     * Opens the socket for entry index of servers, swaps it in for the previous connection and
     * starts the reader thread on first use. On an IOException it shows the retry screen and
     * returns false. It needs servers filled by loadSetup; only IOException is caught, so other
     * failures, such as a bad index, leave the method.
     */
    public final boolean connect(int index) {
        // Cleared before the attempt, so a failed connect also leaves no session id.
        this.sessionId = -1;
        String address;
        try {
            SocketConnection connection = (SocketConnection) Connector.open(address = ((NumberedEntry) session.servers.elementAt(index)).label, Connector.READ_WRITE);
            DataInputStream in = connection.openDataInputStream();
            DataOutputStream out = connection.openDataOutputStream();
            // The reader is suspended before the old streams are closed. closeSocket sets closing,
            // so handleIOException swallows the read error the close causes in run instead of
            // showing it.
            this.suspended = true;
            closeSocket();
            socket = connection;
            this.input = in;
            this.output = out;
        } catch (IOException e) {
            // Nothing was closed on this path, so closing is reset and handleIOException reports
            // the failure.
            this.closing = false;
            handleIOException(e);
            return false;
        }

        // The address is persisted only after the socket opened; saveString skips the write when
        // it equals the stored address.
        saveString((byte) 10, address, false);
        // The reader thread starts once and is reused across reconnects; its next read uses the
        // new input stream.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }

        // Released only after input and output point at the new socket.
        this.suspended = false;
        return true;
    }

    /**
     * Called for read and write failures. An unexpected failure suspends the reader and passes the
     * exception to the retry screen; a failure during a deliberate close is consumed once by
     * clearing the flag.
     */
    private void handleIOException(IOException e) {
        if (!this.closing) {
            this.suspended = true;
            MainCanvas.instance.retryScreen.onError(e);
            return;
        }
        this.closing = false;
    }

    /**
     * Persists value as a five-byte record: the type, then four big-endian bytes, so 258 becomes
     * type, 0, 0, 1, 2. It overwrites the first record of that type through its marker, or else
     * adds one to the settings store. For type 11 it also updates savedWorldId, and an unforced
     * unchanged value writes nothing.
     */
    public final void saveInt(byte type, int value, boolean force) {
        if (!force && type == 11 && value == this.savedWorldId) {
            return;
        }
        if (type == 11) {
            this.savedWorldId = value;
        }

        byte[] bytes = new byte[]{(byte) (255 & value >> 24), (byte) (255 & value >> 16), (byte) (255 & value >> 8), (byte) (255 & value)};
        byte[] record = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, record, 1, bytes.length);
        record[0] = type;
        Marker found = null;

        for (int i = 0; i < this.markers.size(); ++i) {
            Marker marker;
            if ((marker = (Marker) this.markers.elementAt(i)).type == type) {
                found = marker;
                break;
            }
        }

        writeRecord(found, record, type, -1, false, true);
    }

    /**
     * Persists a string as its type byte followed by its UTF-8 bytes, after first updating the
     * matching in-memory field. A null value does nothing. The first existing record of the type
     * is overwritten, or else a record is added to the settings store.
     */
    public final void saveString(byte type, String value, boolean force) {
        if (value == null) {
            return;
        }
        // Only types 1, 6, 7, 8, 10 and 12 can be skipped as unchanged; values of other types are
        // always written.
        if (!force && (type == 8 && this.key != null && value.equals(this.key)
                || type == 1 && this.userName != null && value.equals(this.userName)
                || type == 6 && this.alias != null && value.equals(this.alias)
                || type == 10 && this.serverAddress != null && value.equals(this.serverAddress)
                || type == 12 && this.profile != null && value.equals(this.profile)
                || type == 7 && this.signature != null && value.equals(this.signature))) {
            return;
        }

        // Types 1 and 8 go through setName and setKey, so the saved copies follow as well.
        if (type == 1) {
            setName(value);
        } else if (type == 6) {
            this.alias = value;
        } else if (type == 7) {
            this.signature = value;
        } else if (type == 8) {
            setKey(value);
        } else if (type == 10) {
            this.serverAddress = value;
        } else if (type == 12) {
            this.profile = value;
        }

        byte[] bytes = null;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (Throwable e) {
        }

        if (bytes == null) {
            return;
        }

        byte[] record = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, record, 1, bytes.length);
        record[0] = type;
        Marker found = null;

        for (int i = 0; i < this.markers.size(); ++i) {
            Marker marker;
            if ((marker = (Marker) this.markers.elementAt(i)).type == type) {
                found = marker;
                break;
            }
        }

        writeRecord(found, record, type, -1, false, true);
    }

    /**
     * Sets userName to name even when it is null, but updates savedUserName only for non-null
     * values, so the last real name is still there for clearStores to restore.
     */
    private void setName(String name) {
        if (name != null) {
            this.savedUserName = name;
        }

        this.userName = name;
    }

    /**
     * Same rule as setName: key may become null, while savedKey keeps the last non-null value.
     */
    public final void setKey(String value) {
        if (value != null) {
            this.savedKey = value;
        }

        this.key = value;
    }

    /**
     * Returns the position in servers of the entry whose address equals the stored serverAddress,
     * or -1 when either is missing or nothing matches; the entries are read through session.
     */
    public final int findServerIndex() {
        if (this.serverAddress != null && this.servers != null) {
            for (int i = 0; i < this.servers.size(); ++i) {
                if (this.serverAddress.equals(((NumberedEntry) session.servers.elementAt(i)).label)) {
                    return i;
                }
            }

            return -1;
        }
        return -1;
    }

    /**
     * Stores MainCanvas.instance.numericKeyCodes as one type-9 record, four big-endian bytes per
     * code after the type, replacing the existing record when a marker is found. Three codes, for
     * example, give 1 + 3 * 4 = 13 bytes, with code i at offsets 1 + 4i to 4 + 4i. loadSetup hands
     * such a record to ByteDataReader.loadKeyCodes from offset 1.
     */
    public final void saveKeyCodes() {
        Marker found = null;

        for (int i = 0; i < this.markers.size(); ++i) {
            Marker marker;
            if ((marker = (Marker) this.markers.elementAt(i)).type == 9) {
                found = marker;
                break;
            }
        }

        byte[] record = new byte[1 + (MainCanvas.instance.numericKeyCodes.length << 2)];
        record[0] = 9;

        for (int i = 0; i < MainCanvas.instance.numericKeyCodes.length; ++i) {
            int value = MainCanvas.instance.numericKeyCodes[i];
            record[1 + (i << 2)] = (byte) (255 & value >> 24);
            record[2 + (i << 2)] = (byte) (255 & value >> 16);
            record[3 + (i << 2)] = (byte) (255 & value >> 8);
            record[4 + (i << 2)] = (byte) (255 & value);
        }

        writeRecord(found, record, (byte) 9, -1, false, true);
    }

    /**
     * Records one option as type 3, big-endian index, value; index 14 with value 0 gives 3, 0, 14,
     * 0. The marker search matches type and index, so each option has its own record. The array
     * changes only for indexes 0 to 32, but the record is written for any index.
     */
    public final void saveSetting(byte value, int index) {
        if (index >= 0 && index < this.settings.length) {
            this.settings[index] = value;
        }

        Marker found = null;

        for (int i = 0; i < this.markers.size(); ++i) {
            Marker marker;
            if ((marker = (Marker) this.markers.elementAt(i)).type == 3 && marker.index == index) {
                found = marker;
                break;
            }
        }

        byte[] record;
        (record = new byte[4])[0] = 3;
        record[1] = (byte) (255 & index >> 8);
        record[2] = (byte) (255 & index);
        record[3] = value;
        writeRecord(found, record, (byte) 3, index, false, true);
    }

    /**
     * Joins every stored record of the given type and index in marker order, dropping the first
     * three bytes of each (the type byte and the two header bytes that writeRecord repeats in each
     * chunk). Returns null when nothing matches, the result is empty, or any read fails. Holding
     * the stores lock keeps writeRecord and clearStores from changing stores during the read.
     */
    public final byte[] readRecords(byte type, int index) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        synchronized (this.stores) {
            for (int i = 0; i < this.markers.size(); ++i) {
                Marker marker;
                RecordStore store;
                if ((marker = (Marker) this.markers.elementAt(i)).type == type && marker.index == index && (store = getStore(marker.storeIndex)) != null) {
                    try {
                        byte[] record = store.getRecord(marker.recordId);
                        stream.write(record, 3, record.length - 3);
                    } catch (Throwable e) {
                        return null;
                    }
                }
            }
        }

        byte[] data;
        if ((data = stream.toByteArray()) != null && data.length != 0) {
            return data;
        }
        return null;
    }

    /**
     * Either overwrites the record a marker points at, or stores data as new records split into
     * chunks of at most 19456 bytes, each starting with the first two bytes of data. With
     * prefixType each chunk is stored after the type byte, the layout readRecords strips.
     * inSettingsStore picks the settings store; otherwise data goes to the newest depot, and only
     * when option 12 is not 0. Any failure, including data shorter than two bytes, ends in
     * clearStores(false, true).
     */
    public final void writeRecord(Marker marker, byte[] data, byte type, int index, boolean prefixType, boolean inSettingsStore) {
        synchronized (this.stores) {
            try {
                // An existing record is replaced by data as given, with no chunking, no type
                // prefix and no new marker.
                if (marker != null) {
                    RecordStore store;
                    if ((store = getStore(marker.storeIndex)) != null) {
                        store.setRecord(marker.recordId, data, 0, data.length);
                    }
                    return;
                }
                if (!inSettingsStore && this.settings[12] == 0) {
                    return;
                }

                // remaining always equals data.length - offset + 2, that is the header plus the
                // bytes not yet copied. For example, 40000 bytes give chunks of 19456, 19456 and
                // 1092 bytes, which copy 19454 + 19454 + 1090 = 39998 payload bytes. Data of at
                // most 19456 bytes becomes one chunk equal to data.
                int remaining = data.length;
                byte[] header = new byte[2];
                System.arraycopy(data, 0, header, 0, 2);
                int offset = 2;
                // large data is split into chunks, each keeping the two-byte header
                while (offset < data.length) {
                    int size = 19456;
                    if (remaining < 19456) {
                        size = remaining;
                    }

                    byte[] chunk = new byte[size];
                    System.arraycopy(header, 0, chunk, 0, 2);
                    System.arraycopy(data, offset, chunk, 2, size - 2);
                    offset += size - 2;
                    remaining -= size - 2;
                    RecordStore store;
                    // A chunk plus 1024 bytes of margin must fit in 20480; the largest chunk,
                    // 19456 bytes, fits exactly.
                    if ((store = inSettingsStore ? getSettingsStore() : getDepot(false)) == null || chunk.length + 1024 > 20480) {
                        return;
                    }

                    // When the chosen store lacks room and there are more than 25 depots with
                    // option 14 set, all depots are cleared and the write is abandoned; otherwise
                    // a new depot is opened. The settings store is just fetched again, so a full
                    // settings store gets the same attempt.
                    if (store.getSizeAvailable() < chunk.length + 1024 || store.getSize() + chunk.length + 1024 > 20480) {
                        if (this.stores.size() > 25 && this.settings[14] == 1) {
                            clearStores(false, true);
                            return;
                        }

                        store = inSettingsStore ? getSettingsStore() : getDepot(true);
                    }

                    if (store == null) {
                        throw new Exception("depot is null");
                    }

                    int recordId;
                    if (prefixType) {
                        byte[] typed = new byte[chunk.length + 1];
                        System.arraycopy(chunk, 0, typed, 1, chunk.length);
                        typed[0] = type;
                        recordId = store.addRecord(typed, 0, typed.length);
                    } else {
                        recordId = store.addRecord(chunk, 0, chunk.length);
                    }

                    // Whether reused or newly opened, the depot written to is the last element of
                    // stores, so size - 1 is its index.
                    this.markers.addElement(new Marker(type, recordId, index, inSettingsStore ? -1 : this.stores.size() - 1));
                }
            } catch (Throwable e) {
                // With optional true, clearStores does nothing when option 14 is 0.
                clearStores(false, true);
            }
        }
    }

    /**
     * Opens the settings store on first use, creating it if it is absent. Returns null when
     * opening fails and tries again on the next call.
     */
    private RecordStore getSettingsStore() {
        if (this.settingsStore == null) {
            try {
                this.settingsStore = RecordStore.openRecordStore("IDRSP", true);
            } catch (Throwable e) {
            }
        }

        return this.settingsStore;
    }

    /**
     * Maps a marker's store index to a store: -1 is the settings store, 0 and up index stores, and
     * any other value gives null.
     */
    private RecordStore getStore(int index) {
        if (index == -1) {
            return getSettingsStore();
        }
        if (index >= 0 && index < this.stores.size()) {
            return (RecordStore) this.stores.elementAt(index);
        }
        return null;
    }

    /**
     * Returns the newest depot, or opens a new one named with the depot count padded to four
     * digits and appends it. The fourth depot, for example, gets suffix 0003, so its index in
     * stores equals its number.
     */
    private RecordStore getDepot(boolean createNew) throws Exception {
        if (this.stores.size() > 0 && !createNew) {
            return getStore(this.stores.size() - 1);
        }
        RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("IDR").append(ByteDataReader.padLeft(Integer.toString(this.stores.size()), 4, '0')).toString(), true);
        this.stores.addElement(store);
        return store;
    }

    /**
     * Deletes every depot, newest first, and with all set the settings store too, then removes the
     * matching markers; an optional call does nothing when option 14 is 0. A full clear rewrites
     * the saved name, alias, key, signature, server address and world id into a fresh settings
     * store; options, key codes and profile are not rewritten.
     */
    public final void clearStores(boolean all, boolean optional) {
        if (optional && this.settings[14] == 0) {
            return;
        }
        synchronized (this.stores) {
            try {
                // Runs from the end, so removeElementAt does not shift entries not yet visited. An
                // error stops deleting, but markers are still pruned below.
                for (int i = this.stores.size() - 1; i >= 0; --i) {
                    RecordStore store;
                    if ((store = getStore(i)) != null) {
                        String name = store.getName();
                        store.closeRecordStore();
                        RecordStore.deleteRecordStore(name);
                        this.stores.removeElementAt(i);
                    }
                }

                if (all && this.settingsStore != null) {
                    this.settingsStore.closeRecordStore();
                    this.settingsStore = null;
                    RecordStore.deleteRecordStore("IDRSP");
                }
            } catch (Throwable e) {
            }

            for (int i = this.markers.size() - 1; i >= 0; --i) {
                Marker marker = (Marker) this.markers.elementAt(i);
                // Markers of the settings store (index -1) survive a partial clear because that
                // store is kept.
                if (all || marker.storeIndex != -1) {
                    this.markers.removeElementAt(i);
                }
            }

            if (all) {
                // saveString and saveInt reach writeRecord, which synchronizes on stores again;
                // Java monitors are reentrant, so this does not deadlock. With the markers gone,
                // each value becomes a new record.
                saveString((byte) 1, this.savedUserName, true);
                saveString((byte) 6, this.alias, true);
                saveString((byte) 8, this.savedKey, true);
                saveString((byte) 7, this.signature, true);
                saveString((byte) 10, this.serverAddress, true);
                saveInt((byte) 11, this.savedWorldId, true);
            }
        }
    }

    /**
     * Returns the connect error text followed by the description of the server at the current
     * screen id, or the text alone if there is none.
     */
    public static String connectFailureText() {
        try {
            return connectErrorText + ((NumberedEntry) session.servers.elementAt(MainCanvas.instance.serverIndex)).detail;
        } catch (Throwable e) {
            return connectErrorText;
        }
    }

    /**
     * Both ids move together, then the overlay HUD list is refreshed.
     */
    public final void setSession(int id) {
        this.sessionId = id;
        this.currentSession = id;
        refreshMap();
    }

    /**
     * Does nothing when no overlay tile map exists.
     */
    private static void refreshMap() {
        TileMapScreen tileMap;
        if ((tileMap = MainCanvas.instance.overlay) != null) {
            tileMap.hud.updateList();
        }
    }

    // packet header: version, kind, request id, packet id, payload length
    private void writeHeader(DataOutputStream stream, int length, byte requestId, int packetId, BaseScreen screen) throws Exception {
        stream.writeByte(0);
        stream.writeShort(1);
        stream.writeByte(2);
        if (requestId == 0) {
            // Byte arithmetic wraps 127 to -128. Ids 0 to 31 are never produced automatically:
            // after 31, or after wrapping from -1 to 0, the next id is 32.
            ++this.lastRequestId;
            if (this.lastRequestId >= 0 && this.lastRequestId < 32) {
                this.lastRequestId = 32;
            }

            requestId = this.lastRequestId;
        }

        if (screen != null) {
            this.pendingScreens.put(new Byte(requestId), screen);
        }

        stream.writeByte(requestId);
        stream.writeShort(packetId);
        stream.writeInt(length);
    }

    /**
     * Appends the trailer byte and writes the whole packet with one call. While sending is blocked
     * the packet is dropped without error. A write failure goes to handleIOException and leaves
     * the counter unchanged; on success bytesSent grows by the packet size and the counter
     * advances modulo 128.
     */
    private void sendPacket(DataOutputStream stream, ByteArrayOutputStream buffer) throws Exception {
        if (this.sendBlocked) {
            return;
        }
        synchronized (this.output) {
            // Sums the payload bytes as signed values, skipping the header.
            int sum = 0;
            byte[] bytes = buffer.toByteArray();

            for (int i = this.checksumOffset; i < bytes.length; ++i) {
                sum += bytes[i];
            }

            // trailing byte: packet counter with the payload parity in the low bit
            int trailer = this.packetCounter << 1;
            // Math.abs covers negative sums, where % gives -1 for odd values. For example, payload
            // bytes 5 and -2 sum to 3, which is odd, so with counter 45 the trailer is 90 | 1 =
            // 91; counter 127 gives 254 or 255, still one byte.
            if (Math.abs(sum % 2) != 0) {
                trailer |= 1;
            }

            stream.writeByte(trailer);
            stream.flush();
            // Taken after the trailer was flushed into the buffer, so the packet that is sent
            // includes it.
            byte[] packet = buffer.toByteArray();
            buffer.close();
            // These are the in-memory streams; the socket stream is the separate output field.
            stream.close();

            try {
                this.output.write(packet);
                this.output.flush();
            } catch (IOException e) {
                handleIOException(e);
                return;
            }

            MainCanvas.instance.bytesSent += packet.length;
            ++this.packetCounter;
            this.packetCounter &= 127;
        }
    }

    /**
     * Reports an error to the server through sendIntStrings with the session id. Optional reports
     * are dropped while option 9 is 0, its default, and once-reports go out a single time while
     * errorReported stays set. The packet carries the active screen's itemId (0 when there is
     * none) and five strings: platform, user name, source, context and error text.
     */
    public final void logError(String source, String detail, Throwable error, boolean optional, boolean once) {
        if (optional && this.settings[9] == 0) {
            return;
        }
        if (once) {
            if (this.errorReported) {
                return;
            }

            this.errorReported = true;
        }

        BaseScreen screen;
        int screenId = (screen = MainCanvas.instance.getActiveScreen()) == null ? 0 : screen.itemId;
        String errorText = error == null ? "" : error.toString();
        // With no throwable, detail becomes the error text and is left out of the context.
        if (detail != null && error == null) {
            errorText = detail;
            detail = null;
        }

        // The location is the version followed by a colon and then the screen's selection and
        // scroll values. For example, version v2 with selectedIndex 3, scrollTop 0, selectedSub 1
        // and subScroll 0 gives v2:3:0:1:0; with detail x the context becomes x:v2:3:0:1:0.
        String location = new StringBuffer().append(session.setupVersion == null ? "" : new StringBuffer().append(session.setupVersion).append(":").toString())
                .append(screen == null ? ""
                : new StringBuffer().append(String.valueOf(screen.selectedIndex)).append(":").append(String.valueOf(screen.scrollTop)).append(":")
                .append(String.valueOf(screen.selectedSub)).append(":").append(String.valueOf(screen.subScroll)).toString()).toString();
        String context = detail != null && detail.length() != 0 ? new StringBuffer().append(detail).append(":").append(location).toString()
                : location;
        sendIntStrings(null, this.errorReportPacket, screenId, new String[]{MainCanvas.instance.platform, this.userName, source, context, errorText}, true, -1);
    }

    /**
     * Sends all 33 option bytes in index order with an automatic request id and no reply screen,
     * after refreshing the overlay HUD. Like the other send helpers, any failure, including a
     * socket that was never opened, goes to MainCanvas.instance.reportError instead of being
     * thrown.
     */
    public final void sendSettings() {
        refreshMap();

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            writeHeader(stream, this.settings.length, (byte) 0, this.settingsPacket, null);

            for (int i = 0; i < this.settings.length; ++i) {
                stream.writeByte(this.settings[i]);
            }

            sendPacket(stream, buffer);
        } catch (Throwable e) {
            MainCanvas.instance.reportError(e);
        }
    }

    /**
     * Sends a header with a zero length; a given screen receives the reply through pendingScreens.
     */
    public final void sendEmptyPacket(BaseScreen screen, int packetId) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            writeHeader(stream, 0, (byte) 0, packetId, screen);
            sendPacket(stream, buffer);
        } catch (Throwable e) {
            MainCanvas.instance.reportError(e);
        }
    }

    /**
     * Payload: a byte 1, then for each item its code as an int and a byte naming its list, 0 for
     * first and 1 for second. Two items plus one item give 1 + 3 * 5 = 16 bytes.
     */
    public final void sendRefList(BaseScreen screen, int packetId, Vector first, Vector second) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            writeHeader(stream, 1 + (first.size() + second.size()) * 5, (byte) 0, packetId, screen);
            stream.writeByte(1);

            for (int i = 0; i < first.size(); ++i) {
                stream.writeInt(((ListItem) first.elementAt(i)).code);
                stream.writeByte(0);
            }

            for (int i = 0; i < second.size(); ++i) {
                stream.writeInt(((ListItem) second.elementAt(i)).code);
                stream.writeByte(1);
            }

            sendPacket(stream, buffer);
        } catch (Throwable e) {
            MainCanvas.instance.reportError(e);
        }
    }

    /**
     * Encodes each string as UTF-8 followed by a zero byte, and a null entry adds only the zero,
     * so {"ab", null} gives a, b, 0, 0 with length 4. withSession puts sessionId first and adds 4
     * to the length. A null array sends no string bytes.
     */
    public final void sendStrings(BaseScreen screen, int packetId, String[] strings, boolean withSession) {
        try {
            int length = 0;
            byte[] bytes = null;
            if (strings != null) {
                // The first pass sizes the buffer and the second fills it; both treat null the
                // same way, so the sizes agree.
                for (int i = 0; i < strings.length; ++i) {
                    if (strings[i] != null) {
                        length += strings[i].getBytes("UTF-8").length;
                    }

                    ++length;
                }

                bytes = new byte[length];
                length = 0;

                for (int i = 0; i < strings.length; ++i) {
                    if (strings[i] != null) {
                        byte[] encoded;
                        System.arraycopy(encoded = strings[i].getBytes("UTF-8"), 0, bytes, length, encoded.length);
                        length += encoded.length;
                    }

                    bytes[length] = 0;
                    ++length;
                }
            }

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            if (withSession) {
                writeHeader(stream, length + 4, (byte) 0, packetId, screen);
                stream.writeInt(this.sessionId);
            } else {
                writeHeader(stream, length, (byte) 0, packetId, screen);
            }

            if (bytes != null) {
                stream.write(bytes);
            }

            sendPacket(stream, buffer);
        } catch (Throwable e) {
            MainCanvas.instance.reportError(e);
        }
    }

    /**
     * Payload: first as an int, second as an int or a short (8 or 6 bytes), then the
     * zero-terminated strings encoded as in sendStrings.
     */
    public final void sendIntsAndStrings(BaseScreen screen, int packetId, int first, int second, boolean secondAsInt, String[] strings) {
        try {
            int length = 0;
            byte[] bytes = null;
            if (strings != null) {
                for (int i = 0; i < strings.length; ++i) {
                    if (strings[i] != null) {
                        length += strings[i].getBytes("UTF-8").length;
                    }

                    ++length;
                }

                bytes = new byte[length];
                length = 0;

                for (int i = 0; i < strings.length; ++i) {
                    if (strings[i] != null) {
                        byte[] encoded;
                        System.arraycopy(encoded = strings[i].getBytes("UTF-8"), 0, bytes, length, encoded.length);
                        length += encoded.length;
                    }

                    bytes[length] = 0;
                    ++length;
                }
            }

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            if (secondAsInt) {
                writeHeader(stream, length + 8, (byte) 0, packetId, screen);
                stream.writeInt(first);
                stream.writeInt(second);
            } else {
                writeHeader(stream, length + 6, (byte) 0, packetId, screen);
                stream.writeInt(first);
                stream.writeShort(second);
            }

            if (bytes != null) {
                stream.write(bytes);
            }

            sendPacket(stream, buffer);
        } catch (Throwable e) {
            MainCanvas.instance.reportError(e);
        }
    }

    /**
     * Payload: zero-terminated strings, then each value as an int, then the byte last. One string
     * a and two values give 2 + 8 + 1 = 11 bytes.
     */
    public final void sendStringsAndInts(BaseScreen screen, int packetId, String[] strings, int[] values, byte last) {
        try {
            int length = 0;
            byte[] bytes = null;
            if (strings != null) {
                for (int i = 0; i < strings.length; ++i) {
                    if (strings[i] != null) {
                        length += strings[i].getBytes("UTF-8").length;
                    }

                    ++length;
                }

                bytes = new byte[length];
                length = 0;

                for (int i = 0; i < strings.length; ++i) {
                    if (strings[i] != null) {
                        byte[] encoded;
                        System.arraycopy(encoded = strings[i].getBytes("UTF-8"), 0, bytes, length, encoded.length);
                        length += encoded.length;
                    }

                    bytes[length] = 0;
                    ++length;
                }
            }

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            writeHeader(stream, length + (values == null ? 0 : values.length * 4) + 1, (byte) 0, packetId, screen);
            if (bytes != null) {
                stream.write(bytes);
            }

            if (values != null) {
                for (int i = 0; i < values.length; ++i) {
                    stream.writeInt(values[i]);
                }
            }

            stream.writeByte(last);
            sendPacket(stream, buffer);
        } catch (Throwable e) {
            MainCanvas.instance.reportError(e);
        }
    }

    /**
     * Payload: sessionId when withSession is true, then value, then the zero-terminated strings,
     * then tail as a short unless it is -1. With withSession the length adds 8, plus 2 when a tail
     * is sent.
     */
    public final void sendIntStrings(BaseScreen screen, int packetId, int value, String[] strings, boolean withSession, int tail) {
        try {
            int length = 0;
            byte[] bytes = null;
            if (strings != null) {
                for (int i = 0; i < strings.length; ++i) {
                    if (strings[i] != null) {
                        length += strings[i].getBytes("UTF-8").length;
                    }

                    ++length;
                }

                bytes = new byte[length];
                length = 0;

                for (int i = 0; i < strings.length; ++i) {
                    if (strings[i] != null) {
                        byte[] encoded;
                        System.arraycopy(encoded = strings[i].getBytes("UTF-8"), 0, bytes, length, encoded.length);
                        length += encoded.length;
                    }

                    bytes[length] = 0;
                    ++length;
                }
            }

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            if (withSession) {
                writeHeader(stream, length + 8 + (tail == -1 ? 0 : 2), (byte) 0, packetId, screen);
                stream.writeInt(this.sessionId);
            } else {
                writeHeader(stream, length + 4, (byte) 0, packetId, screen);
            }

            stream.writeInt(value);
            if (bytes != null) {
                stream.write(bytes);
            }

            if (tail != -1) {
                stream.writeShort(tail);
            }

            sendPacket(stream, buffer);
        } catch (Throwable e) {
            MainCanvas.instance.reportError(e);
        }
    }

    /**
     * Sends 12 bytes per record: its code, then the codes of its items found under keys 38 and 39,
     * or 0 where an item is absent. A null vector sends an empty payload.
     */
    public final void sendItemList(BaseScreen screen, int packetId, Vector records) {
        int count = records == null ? 0 : records.size();

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            writeHeader(stream, count * 12, (byte) 0, packetId, screen);

            for (int i = 0; records != null && i < count; ++i) {
                FormDefinition record = (FormDefinition) records.elementAt(i);
                stream.writeInt(record.code);
                ItemData first = record.findByKey(38);
                stream.writeInt(first == null ? 0 : first.code);
                ItemData second = record.findByKey(39);
                stream.writeInt(second == null ? 0 : second.code);
            }

            sendPacket(stream, buffer);
        } catch (Throwable e) {
            MainCanvas.instance.reportError(e);
        }
    }

    /**
     * Sends one value as an int (length 4) or as a short (length 2); writeShort keeps only the low
     * 16 bits.
     */
    public final void sendIntFlag(BaseScreen screen, int packetId, int value, boolean asInt) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            if (asInt) {
                writeHeader(stream, 4, (byte) 0, packetId, screen);
                stream.writeInt(value);
            } else {
                writeHeader(stream, 2, (byte) 0, packetId, screen);
                stream.writeShort(value);
            }

            sendPacket(stream, buffer);
        } catch (Throwable e) {
            MainCanvas.instance.reportError(e);
        }
    }

    /**
     * Two ints, then the third as an int or a short, then flag: 13 or 11 bytes.
     */
    public final void sendIntsAndByteFlag(BaseScreen screen, int packetId, int first, int second, int third, byte flag, boolean thirdAsInt) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            if (thirdAsInt) {
                writeHeader(stream, 13, (byte) 0, packetId, screen);
                stream.writeInt(first);
                stream.writeInt(second);
                stream.writeInt(third);
            } else {
                writeHeader(stream, 11, (byte) 0, packetId, screen);
                stream.writeInt(first);
                stream.writeInt(second);
                stream.writeShort(third);
            }

            stream.writeByte(flag);
            sendPacket(stream, buffer);
        } catch (Throwable e) {
            MainCanvas.instance.reportError(e);
        }
    }

    /**
     * One-byte payload; run also uses it to answer a forced packet 62070 with the value 2.
     */
    public final void sendByte(BaseScreen screen, int packetId, byte value) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            writeHeader(stream, 1, (byte) 0, packetId, screen);
            stream.writeByte(value);
            sendPacket(stream, buffer);
        } catch (Throwable e) {
            MainCanvas.instance.reportError(e);
        }
    }

    /**
     * A 5-byte payload: value as an int, then flag.
     */
    public final void request(BaseScreen screen, int packetId, int value, byte flag) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            writeHeader(stream, 5, (byte) 0, packetId, screen);
            stream.writeInt(value);
            stream.writeByte(flag);
            sendPacket(stream, buffer);
        } catch (Throwable e) {
            MainCanvas.instance.reportError(e);
        }
    }

    /**
     * first as an int, second as an int or a short, then flag: 9 or 7 bytes.
     */
    public final void sendIntShortByte(BaseScreen screen, int packetId, int first, int second, byte flag, boolean secondAsInt) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            writeHeader(stream, secondAsInt ? 9 : 7, (byte) 0, packetId, screen);
            stream.writeInt(first);
            if (secondAsInt) {
                stream.writeInt(second);
            } else {
                stream.writeShort(second);
            }

            stream.writeByte(flag);
            sendPacket(stream, buffer);
        } catch (Throwable e) {
            MainCanvas.instance.reportError(e);
        }
    }

    /**
     * Sends value, first, the record's icon id as a short, second, the title and the text each
     * ended by a zero byte, then the entry count and entries (index short, code int). Only
     * alternative entries with a positive code follow, counted beforehand so that their count
     * short matches. The fixed part is 4+1+2+1+1+1+2+2 = 14 bytes, plus 6 per entry. A null title,
     * text or iconId throws, and the error is reported.
     */
    public final void sendTwoStrings(BaseScreen screen, int packetId, byte first, byte second, String title, String text, FormDefinition record, int value) {
        try {
            byte[] titleBytes = title.getBytes("UTF-8");
            byte[] textBytes = text.getBytes("UTF-8");
            int altCount = 0;

            for (int i = 0; i < record.altCount(); ++i) {
                if (record.getAltEntryAt(i).code > 0) {
                    ++altCount;
                }
            }

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            writeHeader(stream, titleBytes.length + textBytes.length + (record.entryCount() + altCount) * 6 + 14, (byte) 0, packetId, screen);
            stream.writeInt(value);
            stream.writeByte(first);
            stream.writeShort(record.iconId.intValue());
            stream.writeByte(second);
            stream.write(titleBytes);
            stream.writeByte(0);
            stream.write(textBytes);
            stream.writeByte(0);
            stream.writeShort(record.entryCount());

            for (int i = 0; i < record.entryCount(); ++i) {
                NumberedEntry entry;
                if ((entry = record.getEntryAt(i)) != null) {
                    stream.writeShort(entry.index);
                    stream.writeInt(entry.code);
                }
            }

            stream.writeShort(altCount);

            for (int i = 0; i < record.altCount(); ++i) {
                NumberedEntry entry;
                if ((entry = record.getAltEntryAt(i)) != null && entry.code > 0) {
                    stream.writeShort(entry.index);
                    stream.writeInt(entry.code);
                }
            }

            sendPacket(stream, buffer);
        } catch (Throwable e) {
            MainCanvas.instance.reportError(e);
        }
    }

    /**
     * value, then text in UTF-8 and a zero byte, so the length is the text's byte count plus 5.
     */
    public final void sendIntString(BaseScreen screen, int packetId, int value, String text) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            byte[] bytes = text.getBytes("UTF-8");
            writeHeader(stream, bytes.length + 5, (byte) 0, packetId, screen);
            stream.writeInt(value);
            stream.write(bytes);
            stream.writeByte(0);
            sendPacket(stream, buffer);
        } catch (Throwable e) {
            MainCanvas.instance.reportError(e);
        }
    }

    /**
     * Sends code and columnCount, then each entry as an index short plus the change code -
     * originalCode, then each alternative entry as index, code and a selected byte. Sizes: 12
     * fixed bytes, 6 per entry, 7 per alternative; an entry with code 15 and originalCode 10 sends
     * 5.
     */
    public final void sendItemStats(BaseScreen screen, int packetId, FormDefinition record) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            writeHeader(stream, record.entryCount() * 6 + record.altCount() * 7 + 12, (byte) 0, packetId, screen);
            stream.writeInt(record.code);
            stream.writeInt(record.columnCount);
            stream.writeShort(record.entryCount());

            for (int i = 0; i < record.entryCount(); ++i) {
                NumberedEntry entry;
                if ((entry = record.getEntryAt(i)) != null) {
                    stream.writeShort(entry.index);
                    stream.writeInt(entry.code - entry.originalCode);
                }
            }

            stream.writeShort(record.altCount());

            for (int i = 0; i < record.altCount(); ++i) {
                NumberedEntry entry;
                if ((entry = record.getAltEntryAt(i)) != null) {
                    stream.writeShort(entry.index);
                    stream.writeInt(entry.code);
                    stream.writeByte(entry.selected ? 1 : 0);
                }
            }

            sendPacket(stream, buffer);
        } catch (Throwable e) {
            MainCanvas.instance.reportError(e);
        }
    }

    /**
     * Three ints and two shorts (16 bytes), plus extra trailing bytes: extra 5 appends 1, 2, 5, 6
     * and 7, and extra 1 appends 4. A requestId of 0 takes an automatic id; any other value is
     * sent as given.
     */
    public final void sendAction(BaseScreen screen, byte requestId, int packetId, int first, int second, int third, int fourth, int fifth, int extra) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            writeHeader(stream, 16 + extra, requestId, packetId, screen);
            stream.writeInt(first);
            stream.writeInt(second);
            stream.writeInt(third);
            stream.writeShort(fourth);
            stream.writeShort(fifth);
            if (extra == 5) {
                stream.writeByte(1);
                stream.writeByte(2);
                stream.writeByte(5);
                stream.writeByte(6);
                stream.writeByte(7);
            } else if (extra == 1) {
                stream.writeByte(4);
            }

            sendPacket(stream, buffer);
        } catch (Throwable e) {
            MainCanvas.instance.reportError(e);
        }
    }

    /**
     * Same scheme as sendAction but with two ints before the shorts, so 12 fixed bytes plus extra.
     */
    public final void sendPosition(BaseScreen screen, byte requestId, int packetId, int first, int second, int third, int fourth, int extra) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            writeHeader(stream, 12 + extra, requestId, packetId, screen);
            stream.writeInt(first);
            stream.writeInt(second);
            stream.writeShort(third);
            stream.writeShort(fourth);
            if (extra == 5) {
                stream.writeByte(1);
                stream.writeByte(2);
                stream.writeByte(5);
                stream.writeByte(6);
                stream.writeByte(7);
            } else if (extra == 1) {
                stream.writeByte(4);
            }

            sendPacket(stream, buffer);
        } catch (Throwable e) {
            MainCanvas.instance.reportError(e);
        }
    }

    /**
     * Three ints, then the fourth as an int or a short: 16 or 14 bytes.
     */
    public final void sendFourInts(BaseScreen screen, int packetId, int first, int second, int third, int fourth, boolean fourthAsInt) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            if (fourthAsInt) {
                writeHeader(stream, 16, (byte) 0, packetId, screen);
                stream.writeInt(first);
                stream.writeInt(second);
                stream.writeInt(third);
                stream.writeInt(fourth);
            } else {
                writeHeader(stream, 14, (byte) 0, packetId, screen);
                stream.writeInt(first);
                stream.writeInt(second);
                stream.writeInt(third);
                stream.writeShort(fourth);
            }

            sendPacket(stream, buffer);
        } catch (Throwable e) {
            MainCanvas.instance.reportError(e);
        }
    }

    /**
     * first as an int, second as an int or a short: 8 or 6 bytes.
     */
    public final void sendTwoInts(BaseScreen screen, int packetId, int first, int second, boolean secondAsInt) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            if (secondAsInt) {
                writeHeader(stream, 8, (byte) 0, packetId, screen);
                stream.writeInt(first);
                stream.writeInt(second);
            } else {
                writeHeader(stream, 6, (byte) 0, packetId, screen);
                stream.writeInt(first);
                stream.writeShort(second);
            }

            sendPacket(stream, buffer);
        } catch (Throwable e) {
            MainCanvas.instance.reportError(e);
        }
    }

    /**
     * Two ints, then the third as an int or a short: 12 or 10 bytes.
     */
    public final void sendThreeInts(BaseScreen screen, int packetId, int first, int second, int third, boolean thirdAsInt) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            if (thirdAsInt) {
                writeHeader(stream, 12, (byte) 0, packetId, screen);
                stream.writeInt(first);
                stream.writeInt(second);
                stream.writeInt(third);
            } else {
                writeHeader(stream, 10, (byte) 0, packetId, screen);
                stream.writeInt(first);
                stream.writeInt(second);
                stream.writeShort(third);
            }

            sendPacket(stream, buffer);
        } catch (Throwable e) {
            MainCanvas.instance.reportError(e);
        }
    }

    /**
     * Always two ints, 8 bytes, the same as sendTwoInts with secondAsInt true.
     */
    public final void sendIntPair(BaseScreen screen, int packetId, int first, int second) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            writeHeader(stream, 8, (byte) 0, packetId, screen);
            stream.writeInt(first);
            stream.writeInt(second);
            sendPacket(stream, buffer);
        } catch (Throwable e) {
            MainCanvas.instance.reportError(e);
        }
    }

    /**
     * Lifts the block set by packet 61995: forgets every pending reply screen and lets sendPacket
     * write again. Does nothing when sending is not blocked.
     */
    public final void unblock() {
        if (this.sendBlocked) {
            this.pendingScreens.clear();
            this.sendBlocked = false;
        }
    }

    /**
     * Reader loop on its own thread. Each packet has an 8-byte header (request id, unsigned-short
     * packet id, kind byte, int length) followed by the payload. Kind 1 is reported and ends the
     * loop; kinds 2 and 6 act on the requesting or active screen. For other kinds, a screen
     * waiting on the request id gets the packet; otherwise routing by packet id picks a screen,
     * and a second stage opens dialogs. The socket is closed after the loop.
     */
    public final void run() {
        this.running = true;
        int packetId = 0;
        int length = 0;

        while (this.running) {
            try {
                // Polls every 50 ms while connect swaps streams or after an I/O failure, until
                // connect clears the flag.
                if (this.suspended) {
                    Thread.sleep(50L);
                    continue;
                }

                this.ready = true;
                byte requestId = this.input.readByte();
                packetId = this.input.readUnsignedShort();
                byte kind = this.input.readByte();
                // readPayload rejects a negative length with an IOException, which the handler
                // below takes.
                byte[] data = readPayload(length = this.input.readInt());
                // Counts the payload plus the 8 header bytes.
                MainCanvas.instance.bytesReceived += length + 8;
                BaseScreen requester;
                // A reply consumes its registration, so a later packet with the same id goes
                // through normal routing.
                if ((requester = (BaseScreen) this.pendingScreens.get(new Byte(requestId))) != null) {
                    this.pendingScreens.remove(new Byte(requestId));
                }

                BaseScreen screen = MainCanvas.instance.getActiveScreen();
                if (kind != 1) {
                    if (kind == 2) {
                        if (requester != null) {
                            screen = requester;
                        }

                        BaseScreen target;
                        // When the screen has no child for this packet id, the packet falls
                        // through to the requester and routing steps below.
                        if ((target = screen.getChild(packetId)) != null) {
                            MainCanvas.instance.showMessageFrom(data, target);
                            screen.dismissed = false;
                            continue;
                        }
                    } else if (kind == 6) {
                        if (requester != null) {
                            screen = requester;
                        }

                        screen.reopen(packetId);
                        continue;
                    }

                    // A reply to a registered request goes only to that screen and skips both
                    // routing and the dialog stage.
                    if (requester != null) {
                        requester.onResourceLoaded(kind, requestId, packetId, data);
                        continue;
                    }

                    if (packetId == 61995) {
                        // Blocks all further sends and drops pending reply screens before it
                        // switches to a new tile map screen; unblock lifts the block.
                        this.sendBlocked = true;
                        this.pendingScreens.clear();
                        MainCanvas.instance.switchScreen(new TileMapScreen(), false);
                        continue;
                    }

                    // These packets carry a record list whose first item's name is taken as the
                    // author, followed by the text.
                    if (packetId != 62376 && packetId != 62377 && packetId != 62378 && packetId != 62380) {
                        if (packetId == this.showTopPacket) {
                            MainCanvas.instance.showTop = true;
                        }
                    } else {
                        ReadCursor cursor = new ReadCursor(0);
                        ItemData item = (ItemData) ByteDataReader.readSimpleRecordList(data, cursor, true, false, true).elementAt(0);
                        String text = ByteDataReader.readString(data, cursor);
                        addChatLine(item.name, text, packetId);
                        MainCanvas.instance.showBottom = true;
                    }

                    // Packets in this list go to the overlay tile map when one exists, and nowhere
                    // else. 61977 takes this path only with a non-empty payload; an empty one goes
                    // on to the next checks.
                    if (packetId != 61972 && packetId != 61973 && packetId != 4096 && packetId != 61978 && packetId != 61970 && packetId != 61979 && packetId != 61969
                            && packetId != 62900 && packetId != 61473 && packetId != 62896 && packetId != 62897 && packetId != 62898
                            && (packetId != 61977 || data.length <= 0)) {
                        // 62308 goes to the loading screen as a message when one is set, and to
                        // the active screen otherwise.
                        if (packetId == 62308) {
                            BaseScreen pending;
                            if ((pending = MainCanvas.instance.loadingScreen) != null) {
                                MainCanvas.instance.showMessageFrom(data, pending);
                            } else {
                                screen.onResourceLoaded(kind, requestId, packetId, data);
                            }
                        } else if (packetId != 57973 && packetId != 57972 && packetId != 62071 && packetId != 62291 && packetId != 57983 && packetId != 57985) {
                            // Unlike the other map packets, this one creates a map screen over a
                            // new tile map when none exists, then delivers to it.
                            if (packetId == 57976) {
                                if (MainCanvas.instance.mapScreen == null) {
                                    MainCanvas.instance.switchScreen(new MapScreen(new TileMapScreen(), true), true);
                                }

                                MainCanvas.instance.mapScreen.onResourceLoaded(kind, requestId, packetId, data);
                            } else if (packetId != 62175 && packetId != 61455 && packetId != 62313 && packetId != 62376 && packetId != 62377 && packetId != 62378
                                    && packetId != 62380) {
                                BaseScreen extra;
                                // A packet matched by no branch reaches no screen but still goes
                                // through the dialog checks below.
                                if (packetId == extraScreenPacket && (extra = MainCanvas.instance.pendingScreen) != null) {
                                    extra.onResourceLoaded(kind, requestId, packetId, data);
                                }
                            } else {
                                // These ids, the chat ids included, also go to the active screen.
                                screen.onResourceLoaded(kind, requestId, packetId, data);
                            }
                        } else if (MainCanvas.instance.mapScreen != null) {
                            // The other map packets are dropped when no map screen exists.
                            MainCanvas.instance.mapScreen.onResourceLoaded(kind, requestId, packetId, data);
                        }
                    } else {
                        TileMapScreen tileMap;
                        if ((tileMap = MainCanvas.instance.overlay) != null) {
                            tileMap.onResourceLoaded(kind, requestId, packetId, data);
                        }
                    }

                    // Second stage, independent of the routing above: some ids open dialogs, and
                    // dialogId stays -1 unless a notice packet sets it.
                    int dialogId = -1;
                    // Payload: text, then a record list whose first item opens in the browser; the
                    // active screen is kept as the loading screen.
                    if (packetId == this.itemQueryPacket && this.dialogsEnabled) {
                        ReadCursor cursor = new ReadCursor(0);
                        String text = ByteDataReader.readString(data, cursor);
                        Vector items = ByteDataReader.readSimpleRecordList(data, cursor, true, false, false);
                        if (screen != null) {
                            MainCanvas.instance.loadingScreen = screen;
                            MainCanvas.instance.showMessage(text, false, new ItemBrowser(36933, screen, (ItemData) items.elementAt(0)));
                        }
                    } else if (packetId == 62070 && this.dialogsEnabled) {
                        // The browser returns to the cart screen when one is set, and otherwise to
                        // the active screen.
                        BaseScreen back;
                        if ((back = MainCanvas.instance.cartScreen) == null) {
                            back = screen;
                        }

                        TileMapScreen tileMap;
                        if ((tileMap = MainCanvas.instance.overlay) != null) {
                            tileMap.cancelMove(true, false);
                        }

                        // Payload: text, record list, then four flag bytes: selectable when 1,
                        // readOnly when 0, closable when 1, forced when 1.
                        ReadCursor cursor = new ReadCursor(0);
                        String text = ByteDataReader.readString(data, cursor);
                        Vector items = ByteDataReader.readSimpleRecordList(data, cursor, true, false, false);
                        boolean selectable = data[cursor.pos++] == 1;
                        boolean readOnly = data[cursor.pos++] == 0;
                        boolean closable = data[cursor.pos++] == 1;
                        boolean forced = data[cursor.pos] == 1;
                        // With option 2 set, option 30 unset and the forced flag on, the dialog is
                        // skipped: pending screens are dropped, a map screen opens and a byte 2 is
                        // sent back on 62072. With the default option 2 of 0, the browser path
                        // runs.
                        if (isFlagFour() && forced && !isFlagSeven()) {
                            MainCanvas.instance.cartScreen = null;
                            MainCanvas.instance.pendingScreen = null;
                            MainCanvas.instance.switchScreen(new MapScreen(back, false), false);
                            session.sendByte(null, 62072, (byte) 2);
                        } else {
                            if (!forced) {
                                IDR.vibrate();
                            }

                            ItemBrowser browser;
                            (browser = new ItemBrowser(back, selectable, items, -1, closable)).readOnly = readOnly;
                            MainCanvas.instance.setScreen(new MenuCommand((ItemData) items.elementAt(0), text, browser));
                        }
                    } else if (packetId == this.itemListPacket && this.dialogsEnabled) {
                        BaseScreen back;
                        if ((back = MainCanvas.instance.cartScreen) == null) {
                            back = screen;
                        }

                        // Payload: text, an int value at the cursor, a closable byte, then an
                        // entry list read from the next position.
                        ReadCursor cursor = new ReadCursor(0);
                        String text = ByteDataReader.readString(data, cursor);
                        int value = ByteDataReader.readInt(data, cursor.pos);
                        cursor.pos += 4;
                        boolean closable = data[cursor.pos++] == 1;
                        Vector entries = ByteDataReader.readEntryList(data, cursor.pos, true, false, false);
                        if (screen != null) {
                            MainCanvas.instance.showMessage(text, false, new ItemBrowser(back, false, entries, value, closable));
                        }
                    } else if (packetId == this.messagePacket && this.dialogsEnabled) {
                        // A first payload byte of 0 shows the text from offset 1 as a message that
                        // returns to the screen's parent when the map screen is active, and to its
                        // grandparent otherwise. Any other first byte, or no active screen, turns
                        // the text into a chat line with no author, filed under 62378.
                        if (data[0] == 0 && screen != null) {
                            if (MainCanvas.instance.mapScreen == screen) {
                                MainCanvas.instance.showMessage(ByteDataReader.readString(data, new ReadCursor(1)), false, screen.parent);
                            } else {
                                MainCanvas.instance.showMessage(ByteDataReader.readString(data, new ReadCursor(1)), false, screen.parent.parent);
                            }
                        } else {
                            addChatLine("", ByteDataReader.readString(data, new ReadCursor(1)), 62378);
                        }
                    } else if (packetId == this.fourthNoticePacket && this.dialogsEnabled) {
                        dialogId = 36998;
                    } else if (packetId == this.firstNoticePacket && this.dialogsEnabled) {
                        dialogId = 36945;
                    } else if (packetId == this.secondNoticePacket && this.dialogsEnabled) {
                        dialogId = 36944;
                    } else if (packetId == this.yesNoPacket && this.dialogsEnabled) {
                        // The first int chooses the dialog: 1 gives 37045 and any other value
                        // gives 37046.
                        if (ByteDataReader.readInt(data, 0) == 1) {
                            dialogId = 37045;
                        } else {
                            dialogId = 37046;
                        }
                    } else if (packetId == this.thirdNoticePacket && this.dialogsEnabled) {
                        dialogId = 36990;
                    } else if (packetId == this.screenDataPacket) {
                        IDR.vibrate();
                        MainCanvas.instance.showMessageFrom(data, screen);
                    }

                    // Notice payloads hold an int value at offset 0, then text from offset 4.
                    if (dialogId != -1) {
                        int value = ByteDataReader.readInt(data, 0);
                        String text = ByteDataReader.readString(data, new ReadCursor(4));
                        if (screen != null) {
                            MainCanvas.instance.setScreen(new MenuCommand(dialogId, screen, value, text, false));
                        }
                    }
                    continue;
                }

                // kind 1 is a server error, which ends the read loop
                String message = ByteDataReader.readString(data, new ReadCursor(0));
                // Logged as optional and once, so with option 9 at 0 the error is only shown, not
                // reported.
                session.logError("Server", message, null, true, true);
                MainCanvas.instance.showMessage(new StringBuffer().append("Server error:\n").append(message).toString(), true, null);
            } catch (IOException e) {
                // The loop goes on; handleIOException either suspends it or consumes the expected
                // error after a deliberate close.
                handleIOException(e);
                continue;
            } catch (Throwable e) {
                // Any other failure, such as a malformed payload, is reported once with the packet
                // id and length as detail (for example 62070 12), and the loop moves on to the
                // next packet.
                session.logError("Paket",
                        new StringBuffer().append(Integer.toString(packetId)).append(" ").append(Integer.toString(length))
                        .toString(), e, false, true);
                MainCanvas.instance.reportError(e);
                continue;
            }
            // Reached only after a kind-1 packet.
            break;
        }

        closeSocket();
    }

    // payload is read in pieces, so memory grows only with the bytes that actually arrive
    private byte[] readPayload(int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid packet length: " + length);
        }

        // Reads through a buffer of at most 4096 bytes, so length 10000 is read as 4096, 4096 and
        // 1808. Length 0 returns an empty array without reading.
        byte[] chunk = new byte[Math.min(length, 4096)];
        ByteArrayOutputStream payload = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int count = Math.min(remaining, chunk.length);
            // readFully throws EOFException when the stream ends early, which the reader loop
            // handles as an I/O failure.
            this.input.readFully(chunk, 0, count);
            payload.write(chunk, 0, count);
            remaining -= count;
        }

        return payload.toByteArray();
    }

    /**
     * Closes the static socket and both streams and ignores errors; closing is set only when a
     * socket exists. The fields keep pointing at the closed objects until connect replaces them.
     */
    private void closeSocket() {
        try {
            if (socket != null) {
                this.closing = true;
                socket.close();
            }

            if (this.output != null) {
                this.output.close();
            }

            if (this.input != null) {
                this.input.close();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Prefixes the author as author, colon, space and the text, wraps the line to the available
     * width, shows the wrapped rows and appends each one as a ListItem with code id and itemId set
     * to its row number. Each item's count holds how many leading characters belong to the author,
     * or -1 when none do.
     */
    private void addChatLine(String author, String text, int id) {
        int highlight;
        String line;
        if (author != null && author.length() > 0) {
            highlight = author.length();
            line = new StringBuffer().append(author).append(":").append(' ').append(text).toString();
        } else {
            highlight = 0;
            line = text;
        }

        synchronized (this.chatLines) {
            // Removes the oldest rows until fewer than 200 remain before adding, so the list can
            // go over 200 by the rows of one line.
            for (int size = this.chatLines.size(); size >= 200; --size) {
                this.chatLines.removeElementAt(0);
            }

            // The width starts from visibleRows, loses one column for the leading space when
            // option 28 is 1, and loses two more when option 29 is set and the canvas reports the
            // checked device type or full screen.
            int width = MainCanvas.instance.visibleRows;
            boolean indent = session.settings[28] == 1;
            if (indent) {
                --width;
            }

            if (isFlagTwo() && (MainCanvas.instance.isNokia() || MainCanvas.instance.isFullScreen())) {
                width -= 2;
            }

            String[] wrapped = ByteDataReader.wrapText(line, null, width, null);
            MainCanvas.instance.showMessages(wrapped);

            for (int i = 0; i < wrapped.length; ++i) {
                String part = indent ? new StringBuffer().append(" ").append(wrapped[i]).toString() : wrapped[i];
                ListItem item;
                (item = new ListItem()).code = id;
                item.name = part;
                item.itemId = i;
                item.count = -1;
                // mark how much of this line belongs to the author's name
                if (highlight >= part.length()) {
                    item.count = part.length() - 1;
                    highlight -= part.length();
                } else if (highlight > 0) {
                    item.count = highlight;
                    highlight = -1;
                }

                this.chatLines.addElement(item);
            }
        }
    }

    /**
     * Joins the four parts with ; into a type-12 record and always writes it; StringBuffer appends
     * a null part as the text null.
     */
    public final void saveProfile(String first, String second, String third, String fourth) {
        saveString((byte) 12,
                new StringBuffer().append(first).append(";").append(second).append(";").append(third).append(";").append(fourth)
                .toString(), true);
    }

    /**
     * Splits profile on ; into at most four parts and leaves missing parts null. a;b;;d gives a,
     * b, an empty string and d; a;b gives a, b, null and null; anything after a fourth separator
     * is ignored.
     */
    public final String[] splitProfile() {
        String[] parts = new String[4];
        if (this.profile != null) {
            int end = -1;
            int start;

            for (int i = 0; i < 4 && (start = end + 1) < this.profile.length(); ++i) {
                if ((end = this.profile.indexOf(";", start)) >= 0) {
                    parts[i] = this.profile.substring(start, end);
                } else {
                    parts[i] = this.profile.substring(start);
                    end = this.profile.length();
                }
            }
        }

        return parts;
    }

    /**
     * True when option 20 is 24 or more; its default of -1 gives false.
     */
    public static boolean isNewVersion() {
        if (session.settings[20] >= 24) {
            return true;
        }
        return false;
    }

    /**
     * Returns 7 only when option 20 is exactly 24, and 5 otherwise, values above 24 included.
     */
    public static int getServerLevel() {
        if (session.settings[20] == 24) {
            return 7;
        }
        return 5;
    }

    /**
     * Each getter from here down tests one option byte for exactly 1: isFlagOne option 16,
     * isFlagTwo 29, isFlagThree 27, isFlagFour 2, isFlagSeven 30, isFlagFive 31, isVibrationOn 32.
     */
    public static boolean isFlagOne() {
        if (session.settings[16] == 1) {
            return true;
        }
        return false;
    }

    public static boolean isFlagTwo() {
        if (session.settings[29] == 1) {
            return true;
        }
        return false;
    }

    public static boolean isFlagThree() {
        if (session.settings[27] == 1) {
            return true;
        }
        return false;
    }

    public static boolean isFlagFour() {
        if (session.settings[2] == 1) {
            return true;
        }
        return false;
    }

    /**
     * run uses it to decide whether a forced 62070 dialog is skipped.
     */
    private static boolean isFlagSeven() {
        if (session.settings[30] == 1) {
            return true;
        }
        return false;
    }

    public static boolean isFlagFive() {
        if (session.settings[31] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Defaults to 0, so this stays off until a stored option sets it.
     */
    public static boolean isVibrationOn() {
        if (session.settings[32] == 1) {
            return true;
        }
        return false;
    }
}
