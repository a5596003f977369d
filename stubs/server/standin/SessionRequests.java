/*
 * Stand-in for the game server, which we do not have: handshake, resources, accounts, login,
 * character choice, reconnect, settings, error reports and help texts (protocol.md sections 3,
 * 4.1-4.4 and the matching rows of section 5).
 */
package standin;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import standin.GameServer.Out;
import standin.GameServer.Request;
import standin.GameServer.Session;

/** Handlers for the session and account requests. */
public final class SessionRequests {

    /**
     * Token answered to 61453. The client wipes its cached texts and images when the token
     * changes, so change it whenever Assets draws something differently.
     */
    public static final String TOKEN = "standin-2";

    private static final Random RANDOM = new SecureRandom();

    private SessionRequests() {
    }

    public static void register(GameServer server) {
        server.register(61453, SessionRequests::setupText);
        server.register(61451, SessionRequests::clientName);
        server.register(61459, SessionRequests::screenSize);
        server.register(63250, SessionRequests::worldList);
        server.register(63251, SessionRequests::selectWorld);
        server.register(61440, SessionRequests::screenText);
        server.register(61461, SessionRequests::image);
        server.register(61450, SessionRequests::sound);
        server.register(61460, SessionRequests::panelHelp);
        server.register(61956, SessionRequests::openRegistration);
        server.register(61953, SessionRequests::captcha);
        server.register(61954, SessionRequests::registerAccount);
        server.register(61696, SessionRequests::login);
        server.register(61699, SessionRequests::captcha);
        server.register(61698, SessionRequests::changePassword);
        server.register(62048, SessionRequests::characterList);
        server.register(62049, SessionRequests::enterGame);
        server.register(62050, SessionRequests::deleteCharacter);
        server.register(62051, SessionRequests::newCharacter);
        server.register(62342, SessionRequests::lookupText);
        server.register(63280, SessionRequests::reconnect);
        server.register(62608, SessionRequests::settings);
        server.register(61457, SessionRequests::errorReport);
        server.register(62339, SessionRequests::infoPage);
        server.register(62340, SessionRequests::infoPage);
        server.register(62336, SessionRequests::infoPage);
        server.register(62341, SessionRequests::contextHelp);
    }

    /** The check the client computes from the 61451 challenge: |cos(c) + sin(c)| in degrees x1000. */
    public static int computeCheck(int challenge) {
        return Math.abs(unnamed.TrigTable.cosDegrees(challenge) + unnamed.TrigTable.sinDegrees(challenge));
    }

    // ---------------------------------------------------------------- handshake

    /** 61453 Z setupText -> Z token. */
    static void setupText(Request r) throws IOException {
        r.session.setupText = r.z();
        r.session.reply(r, new Out().z(TOKEN));
    }

    /** 61451 Z clientName -> i32 challenge. */
    static void clientName(Request r) throws IOException {
        Session s = r.session;
        s.clientName = r.z();
        s.challenge = RANDOM.nextInt(1000000);
        s.reply(r, new Out().i32(s.challenge));
    }

    /**
     * 61459 i32 check, i32 screenWidth, i32 screenHeight, u8 settings[19] -> i32 viewWidth, i32
     * viewHeight, u8 settings[19], u8 tile size (settings[20]), u8 cellSize, u8 rowSpacing.
     */
    static void screenSize(Request r) throws IOException {
        Session s = r.session;
        int check = r.i32();
        int width = r.i32();
        int height = r.i32();
        s.settings[19] = (byte) r.u8();
        s.checkOk = check == computeCheck(s.challenge);
        if (!s.checkOk) {
            GameServer.log("#" + s.number + " 61459 check " + check + " does not match challenge " + s.challenge);
        }
        setScreen(s, width, height);
        s.settings[19] = (byte) GameServer.SETTING_19;
        s.settings[20] = (byte) GameServer.TILE_SIZE;
        s.reply(r, new Out().i32(s.viewWidth).i32(s.viewHeight).u8(GameServer.SETTING_19).u8(GameServer.TILE_SIZE)
                .u8(GameServer.CELL_WIDTH).u8(GameServer.LINE_HEIGHT));
    }

    private static void setScreen(Session s, int width, int height) {
        s.screenWidth = width;
        s.screenHeight = height;
        // The view is the whole screen, within sane bounds.
        s.viewWidth = Math.max(96, Math.min(width, 1024));
        s.viewHeight = Math.max(96, Math.min(height, 1024));
    }

    /** 63250 E -> u16 world id per world. */
    static void worldList(Request r) throws IOException {
        Out out = new Out();
        for (World.Realm realm : r.session.server.getWorld().realms) {
            out.u16(realm.id);
        }
        r.session.reply(r, out);
    }

    /** 63251 i32 worldId -> empty. */
    static void selectWorld(Request r) throws IOException {
        int id = r.i32();
        if (r.session.server.getWorld().findRealm(id) == null) {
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
        if (!Assets.hasText(itemId)) {
            GameServer.log("#" + r.session.number + " no text written for screen " + itemId + ", sent the generic one");
        }
        r.session.reply(r, out);
    }

    /** 61461 u16 imageId -> u16 imageId, PNG. */
    static void image(Request r) throws IOException {
        int imageId = r.u16();
        Session s = r.session;
        byte[] png = Assets.image(imageId, s.viewWidth, s.viewHeight, s.server.getWorld());
        s.reply(r, new Out().u16(imageId).bytes(png));
    }

    /** 61450 u16 soundId -> u16 soundId (no MIDI data). */
    static void sound(Request r) throws IOException {
        int soundId = r.u16();
        r.session.reply(r, new Out().u16(soundId).bytes(Assets.sound(soundId)));
    }

    /** 61460 E -> Z help text. */
    static void panelHelp(Request r) throws IOException {
        r.session.reply(r, new Out().z(Assets.panelHelp()));
    }

    // ---------------------------------------------------------------- accounts

    /** 61956 E (main menu "New account") -> empty; the client opens the registration form. */
    static void openRegistration(Request r) throws IOException {
        r.session.reply(r, new byte[0]);
    }

    /** 61953 / 61699 E -> PNG with a new code. */
    static void captcha(Request r) throws IOException {
        r.session.captcha = Assets.newCaptchaCode(RANDOM);
        r.session.reply(r, Assets.captcha(r.session.captcha));
    }

    /** 61954 Z login, Z password, Z repeat, Z code, Z e-mail, Z phone -> empty, or kind 2. */
    static void registerAccount(Request r) throws IOException {
        Session s = r.session;
        String login = r.z().trim();
        String password = r.z();
        String repeat = r.z();
        String code = r.z().trim();
        String email = r.z().trim();
        String phone = r.z().trim();
        String error = null;
        if (login.length() < 3 || !login.matches("[A-Za-z0-9_]+")) {
            error = "Choose a login of at least 3 letters or digits.";
        } else if (password.length() < 4) {
            error = "The password needs at least 4 characters.";
        } else if (!password.equals(repeat)) {
            error = "The passwords do not match.";
        } else if (email.indexOf('@') < 1) {
            error = "Enter a valid e-mail address.";
        } else if (s.captcha == null || !s.captcha.equals(code)) {
            error = "The code from the picture is wrong.";
        }
        if (error == null) {
            World.Account account = s.server.getWorld().register(login, password, email, phone);
            if (account == null) {
                error = "The login " + login + " is already taken.";
            } else {
                s.account = account;
                s.character = null;
            }
        }
        // The form asks for a new picture either way.
        s.captcha = null;
        if (error != null) {
            s.replyMessage(r, error);
            return;
        }
        s.reply(r, new byte[0]);
    }

    /**
     * 61696 Z login, Z password, Z platform, Z code -> i32 accountId, i32 unread letters, i32
     * frame delay (0 = keep); kind 2 message on a wrong password; kind 4 asks for the captcha
     * after three failures.
     */
    static void login(Request r) throws IOException {
        Session s = r.session;
        String login = r.z();
        String password = r.z();
        s.platform = r.z();
        String code = r.remaining() > 0 ? r.z() : "";
        World world = s.server.getWorld();
        if (s.failedLogins >= 3 && (s.captcha == null || !s.captcha.equals(code.trim()))) {
            s.reply(r, GameServer.KIND_4,
                    new Out().z("Too many failed attempts. Type the code from the picture as well.").toBytes());
            return;
        }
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
        Session s = r.session;
        String login = r.z();
        String old = r.z();
        String fresh = r.z();
        String repeat = r.z();
        World world = s.server.getWorld();
        synchronized (world) {
            World.Account account = world.findAccount(login);
            if (account == null || !account.password.equals(old)) {
                s.replyMessage(r, "Wrong login or password.");
                return;
            }
            if (fresh.length() < 4) {
                s.replyMessage(r, "The new password needs at least 4 characters.");
                return;
            }
            if (!fresh.equals(repeat)) {
                s.replyMessage(r, "The new passwords do not match.");
                return;
            }
            account.password = fresh;
        }
        s.reply(r, new byte[0]);
    }

    // ---------------------------------------------------------------- characters

    private static boolean requireLogin(Request r) {
        if (r.session.account == null) {
            r.session.replyMessage(r, "Please log in first.");
            return false;
        }
        return true;
    }

    /** 62048 E -> {Z name, i32 characterId}*. */
    static void characterList(Request r) throws IOException {
        if (!requireLogin(r)) {
            return;
        }
        Out out = new Out();
        World world = r.session.server.getWorld();
        synchronized (world) {
            for (World.Character c : r.session.account.characters) {
                out.nc(c.name + " (level " + c.level + ")", c.id);
            }
        }
        r.session.reply(r, out);
    }

    private static World.Character ownCharacter(Session s, int id) {
        World.Character c = s.server.getWorld().findCharacter(id);
        return c != null && s.account != null && c.owner == s.account ? c : null;
    }

    /** 62049 i32 characterId -> i32 playerId (= characterId), u8 1 when in a battle. */
    static void enterGame(Request r) throws IOException {
        if (!requireLogin(r)) {
            return;
        }
        Session s = r.session;
        World.Character c = ownCharacter(s, r.i32());
        if (c == null) {
            s.replyMessage(r, "There is no such character.");
            return;
        }
        s.server.leaveMap(s);
        s.character = c;
        s.reply(r, new Out().i32(c.id).u8(c.battleId != -1 ? 1 : 0));
    }

    /** 62050 i32 characterId -> i32 characterId (removed). */
    static void deleteCharacter(Request r) throws IOException {
        if (!requireLogin(r)) {
            return;
        }
        Session s = r.session;
        int id = r.i32();
        World.Character c = ownCharacter(s, id);
        if (c == null) {
            s.replyMessage(r, "There is no such character.");
            return;
        }
        if (c == s.character) {
            s.server.leaveMap(s);
            s.character = null;
        }
        s.server.getWorld().removeCharacter(s.account, id);
        s.reply(r, new Out().i32(id));
    }

    /** 62051 E -> empty; the client continues with character creation. */
    static void newCharacter(Request r) throws IOException {
        if (!requireLogin(r)) {
            return;
        }
        r.session.reply(r, new byte[0]);
    }

    /** 62342 i32 screen item id, Z key -> Z text (LookupForm, e.g. the delete confirmation). */
    static void lookupText(Request r) throws IOException {
        int itemId = r.i32();
        String key = r.z();
        String text;
        if (itemId == 36976) {
            text = "Delete " + key + " for ever? This cannot be undone.";
        } else {
            text = key;
        }
        r.session.reply(r, new Out().z(text));
    }

    // ---------------------------------------------------------------- reconnect, settings, reports

    /**
     * 63280 Z setupText, Z clientName, Z login, Z password, Z platform, Z note; i32 worldId, i32
     * playerId, i32 0, i32 screenWidth, i32 screenHeight; u8 settings[19] -> u8 1 when in a
     * battle, else 0.
     */
    static void reconnect(Request r) throws IOException {
        Session s = r.session;
        String setup = r.z();
        String client = r.z();
        String login = r.z();
        String password = r.z();
        String platform = r.z();
        r.z();
        int worldId = r.i32();
        int playerId = r.i32();
        r.i32();
        int width = r.i32();
        int height = r.i32();
        int setting19 = r.u8();
        World world = s.server.getWorld();
        World.Account account = world.findAccount(login);
        if (account == null || !account.password.equals(password)) {
            s.replyMessage(r, "Your session has ended. Please log in again.");
            return;
        }
        s.account = account;
        World.Character c = ownCharacter(s, playerId);
        if (c == null) {
            s.account = null;
            s.replyMessage(r, "Your session has ended. Please log in again.");
            return;
        }
        s.setupText = setup;
        s.clientName = client;
        s.platform = platform;
        s.worldId = worldId;
        s.settings[19] = (byte) setting19;
        s.settings[20] = (byte) GameServer.TILE_SIZE;
        setScreen(s, width, height);
        s.character = c;
        s.reply(r, new Out().u8(c.battleId != -1 ? 1 : 0));
    }

    /** 62608 33 setting bytes -> no reply. */
    static void settings(Request r) throws IOException {
        byte[] p = r.payload;
        System.arraycopy(p, 0, r.session.settings, 0, Math.min(p.length, r.session.settings.length));
    }

    /** 61457 i32 playerId, i32 screen id, Z platform, Z user, Z source, Z context, Z error -> no reply. */
    static void errorReport(Request r) throws IOException {
        int playerId = r.i32();
        int screenId = r.i32();
        List<String> parts = r.zRest();
        GameServer.log("#" + r.session.number + " client error report: player " + playerId + ", screen " + screenId
                + ", " + parts);
    }

    // ---------------------------------------------------------------- help texts

    /** 62339 rules / 62340 about / 62336 map help: E -> Z text. */
    static void infoPage(Request r) throws IOException {
        r.session.reply(r, new Out().z(Assets.infoPage(r.packetId)));
    }

    /** 62341 u16 screen item id -> Z help for that screen. */
    static void contextHelp(Request r) throws IOException {
        r.session.reply(r, new Out().z(Assets.contextHelp(r.u16())));
    }
}
