/*
 * Stand-in for the game server, which we do not have: handshake, resources, accounts, login,
 * character choice, reconnect and help texts (protocol.md sections 3, 4.1-4.4 and 5).
 */
package standin;

import java.io.IOException;
import java.util.Random;

import standin.GameServer.Out;
import standin.GameServer.Request;
import standin.GameServer.Session;

/** Handlers for the session and account requests. */
public final class SessionRequests {

    /** Token answered to 61453; the client wipes its cached texts and images when it changes. */
    public static final String TOKEN = "standin-3";

    private static final Random RANDOM = new Random();

    private SessionRequests() {
    }

    public static void register(GameServer server) {
        server.register(61453, r -> r.session.reply(r, new Out().z(TOKEN)));
        server.register(61451, SessionRequests::challenge);
        server.register(61459, SessionRequests::screenSize);
        server.register(63250, SessionRequests::worldList);
        server.register(63251, SessionRequests::selectWorld);
        server.register(61440, SessionRequests::screenText);
        server.register(61461, SessionRequests::image);
        // 61450 sounds: the id and no MIDI data (the client then plays nothing).
        server.register(61450, r -> r.session.reply(r, new Out().u16(r.u16())));
        // 61460 help panel, 62339 rules, 62340 about, 62336 map help, 62341 help for a screen.
        for (int id : new int[] {61460, 62339, 62340, 62336, 62341}) {
            server.register(id, r -> r.session.reply(r, new Out().z(Assets.help(r.packetId,
                    r.packetId == 62341 ? r.u16() : 0))));
        }
        // 61956 opens the registration form, 62051 character creation: both empty replies.
        server.register(61956, r -> r.session.reply(r, new byte[0]));
        server.register(62051, r -> r.session.reply(r, new byte[0]));
        server.register(61953, SessionRequests::captcha);
        server.register(61699, SessionRequests::captcha);
        server.register(61954, SessionRequests::registerAccount);
        server.register(61696, SessionRequests::login);
        server.register(61698, SessionRequests::changePassword);
        server.register(62048, SessionRequests::characterList);
        server.register(62049, SessionRequests::enterGame);
        server.register(62050, SessionRequests::deleteCharacter);
        server.register(62342, SessionRequests::lookupText);
        server.register(63280, SessionRequests::reconnect);
        // 62608 settings and 61457 error reports: nothing to answer.
        server.register(62608, r -> { });
        server.register(61457, r -> { });
    }

    // ---------------------------------------------------------------- handshake

    /** 61451 Z clientName -> i32 challenge. */
    static void challenge(Request r) throws IOException {
        r.session.challenge = RANDOM.nextInt(1000000);
        r.session.reply(r, new Out().i32(r.session.challenge));
    }

    /**
     * 61459 i32 check (|cos c + sin c| of the challenge, x1000), i32 screen width, i32 height, u8
     * settings[19] -> i32 view width, i32 view height, u8 settings[19], u8 tile size, u8 cell width,
     * u8 line height: the view of the 62609 profile the request names, the whole screen for an
     * unknown one.
     */
    static void screenSize(Request r) throws IOException {
        Session s = r.session;
        int c = s.challenge;
        s.checkOk = r.i32() == Math.abs(unnamed.TrigTable.cosDegrees(c) + unnamed.TrigTable.sinDegrees(c));
        setView(s, r.i32(), r.i32());
        int profile = r.u8() == GameServer.SMALL_VIEW ? GameServer.SMALL_VIEW : GameServer.FULL_SCREEN;
        int[] view = ServiceRequests.profileView(s, profile);
        s.reply(r, new Out().i32(view[0] * 4).i32(view[1] * 4).u8(profile).u8(GameServer.TILE_SIZE)
                .u8(GameServer.CELL_WIDTH).u8(GameServer.LINE_HEIGHT));
    }

    private static void setView(Session s, int width, int height) {
        s.viewWidth = Math.max(96, Math.min(width, 1024));
        s.viewHeight = Math.max(96, Math.min(height, 1024));
    }

    /** 63250 E -> u16 world id per world. */
    static void worldList(Request r) throws IOException {
        Out out = new Out();
        for (Integer id : r.session.server.getWorld().realms) {
            out.u16(id.intValue());
        }
        r.session.reply(r, out);
    }

    /** 63251 i32 worldId -> empty. */
    static void selectWorld(Request r) throws IOException {
        int id = r.i32();
        if (!r.session.server.getWorld().realms.contains(Integer.valueOf(id))) {
            r.session.replyMessage(r, "There is no world number " + id + ".");
            return;
        }
        r.session.worldId = id;
        r.session.reply(r, new byte[0]);
    }

    // ---------------------------------------------------------------- resources

    /** 61440 u16 itemId -> u16 itemId, Z line per line. */
    static void screenText(Request r) throws IOException {
        int itemId = r.u16();
        Out out = new Out().u16(itemId);
        for (String line : Assets.text(itemId)) {
            out.z(line);
        }
        r.session.reply(r, out);
    }

    /** 61461 u16 imageId -> u16 imageId, PNG. */
    static void image(Request r) throws IOException {
        int imageId = r.u16();
        Session s = r.session;
        s.reply(r, new Out().u16(imageId).bytes(Assets.image(imageId, s.viewWidth, s.viewHeight)));
    }

    // ---------------------------------------------------------------- accounts

    /** 61953 / 61699 E -> PNG with a new four-digit code. */
    static void captcha(Request r) throws IOException {
        r.session.captcha = String.valueOf(1000 + RANDOM.nextInt(9000));
        r.session.reply(r, Assets.captcha(r.session.captcha));
    }

    /** 61954 Z login, Z password, Z repeat, Z code, Z e-mail, Z phone -> empty, or kind 2. */
    static void registerAccount(Request r) throws IOException {
        Session s = r.session;
        String login = r.z().trim();
        String password = r.z();
        String repeat = r.z();
        String code = r.z().trim();
        String error = !login.matches("\\w{3,}") ? "Choose a login of at least 3 letters or digits."
                : password.length() < 4 ? "The password needs at least 4 characters."
                : !password.equals(repeat) ? "The passwords do not match."
                : !code.equals(s.captcha) ? "The code from the picture is wrong." : null;
        // The form asks for a new picture either way.
        s.captcha = null;
        World.Account account = error == null ? s.server.getWorld().register(login, password) : null;
        if (account == null) {
            s.replyMessage(r, error != null ? error : "The login " + login + " is already taken.");
            return;
        }
        s.account = account;
        s.character = null;
        s.reply(r, new byte[0]);
    }

    /**
     * 61696 Z login, Z password, Z platform, Z code -> i32 accountId, i32 unread letters, i32
     * frame delay (0 = keep); kind 2 on a wrong password; kind 4 asks for the captcha after three.
     */
    static void login(Request r) throws IOException {
        Session s = r.session;
        String login = r.z();
        String password = r.z();
        r.z();
        String code = r.remaining() > 0 ? r.z().trim() : "";
        if (s.failedLogins >= 3 && !code.equals(s.captcha)) {
            s.reply(r, GameServer.KIND_4,
                    new Out().z("Too many failed attempts. Type the code from the picture as well.").toBytes());
            return;
        }
        World world = s.server.getWorld();
        World.Account account = world.findAccount(login);
        if (account == null || !account.password.equals(password)) {
            s.failedLogins++;
            s.replyMessage(r, "Wrong login or password.");
            return;
        }
        s.failedLogins = 0;
        s.captcha = null;
        s.account = account;
        s.character = null;
        s.reply(r, new Out().i32(account.id).i32(world.unreadMail(account)).i32(0));
    }

    /** 61698 Z login, Z old password, Z new password, Z repeat -> empty, or kind 2. */
    static void changePassword(Request r) throws IOException {
        World.Account account = r.session.server.getWorld().findAccount(r.z());
        String old = r.z();
        String fresh = r.z();
        String error = account == null || !account.password.equals(old) ? "Wrong login or password."
                : fresh.length() < 4 ? "The new password needs at least 4 characters."
                : !fresh.equals(r.z()) ? "The new passwords do not match." : null;
        if (error != null) {
            r.session.replyMessage(r, error);
            return;
        }
        account.password = fresh;
        r.session.reply(r, new byte[0]);
    }

    // ---------------------------------------------------------------- characters

    /** 62048 E -> {Z name, i32 characterId}*. */
    static void characterList(Request r) throws IOException {
        Out out = new Out();
        World.Account account = r.session.account;
        if (account != null) {
            synchronized (r.session.server.getWorld()) {
                for (World.Character c : account.characters) {
                    out.nc(c.name + " (level " + c.level + ")", c.id);
                }
            }
        }
        r.session.reply(r, out);
    }

    /** The session's own character with this id, or null after a "no such character" reply. */
    private static World.Character own(Request r, int id) {
        World.Character c = r.session.server.getWorld().findCharacter(id);
        if (c == null || c.owner != r.session.account) {
            r.session.replyMessage(r, "There is no such character.");
            return null;
        }
        return c;
    }

    /** 62049 i32 characterId -> i32 playerId (= characterId), u8 1 when in a battle. */
    static void enterGame(Request r) throws IOException {
        Session s = r.session;
        World.Character c = own(r, r.i32());
        if (c != null) {
            s.server.leaveMap(s);
            s.character = c;
            s.reply(r, new Out().i32(c.id).u8(c.battleId != -1 ? 1 : 0));
        }
    }

    /** 62050 i32 characterId -> i32 characterId (removed). */
    static void deleteCharacter(Request r) throws IOException {
        Session s = r.session;
        World.Character c = own(r, r.i32());
        if (c == null) {
            return;
        }
        if (c == s.character) {
            s.server.leaveMap(s);
            s.character = null;
        }
        s.server.getWorld().removeCharacter(s.account, c.id);
        s.reply(r, new Out().i32(c.id));
    }

    /** 62342 i32 screen item id, Z key -> Z text (LookupForm: the delete confirmation, else the key). */
    static void lookupText(Request r) throws IOException {
        int itemId = r.i32();
        String key = r.z();
        r.session.reply(r, new Out().z(itemId == 36976 ? "Delete " + key + " for ever? This cannot be undone." : key));
    }

    /**
     * 63280 Z setup, Z client, Z login, Z password, Z platform, Z note; i32 worldId, i32 playerId,
     * i32 0, i32 screen width, i32 screen height; u8 settings[19] -> u8 1 when in a battle, else 0.
     */
    static void reconnect(Request r) throws IOException {
        Session s = r.session;
        r.z();
        r.z();
        World.Account account = s.server.getWorld().findAccount(r.z());
        String password = r.z();
        r.z();
        r.z();
        int worldId = r.i32();
        int playerId = r.i32();
        r.i32();
        setView(s, r.i32(), r.i32());
        s.account = account != null && account.password.equals(password) ? account : null;
        World.Character c = s.server.getWorld().findCharacter(playerId);
        if (c == null || c.owner != s.account) {
            s.account = null;
            s.replyMessage(r, "Your session has ended. Please log in again.");
            return;
        }
        s.worldId = worldId;
        s.character = c;
        s.reply(r, new Out().u8(c.battleId != -1 ? 1 : 0));
    }
}
