/*
 * Stand-in for the game server, which we do not have: the resources it serves. Screen texts
 * (61440), placeholder images and bitmap fonts drawn with java.awt (61461), empty sounds (61450)
 * and help texts. All texts are plain English written for the stand-in.
 */
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Texts, images, fonts and sounds. Image sizes follow what the client draws: fonts use the glyph
 * sizes derived from {@link GameServer#CELL_WIDTH} and {@link GameServer#LINE_HEIGHT} (the values
 * of the 61459 reply), map images use {@link GameServer#TILE_SIZE}.
 */
public final class Assets {

    /**
     * Charset of fonts 9, 10, 11, 17 and 26 (MainScreen text line 3): printable ASCII from space
     * to '~'. It is also the set of characters the client accepts in text fields.
     */
    public static final String CHARSET_A;
    /**
     * Charset of fonts 12, 13 and 16 (MainScreen text line 4): the same characters, with '?'
     * moved to index 9, because these fonts draw unknown characters with glyph 9.
     */
    public static final String CHARSET_B;

    static {
        StringBuilder a = new StringBuilder();
        for (char c = ' '; c <= '~'; c++) {
            a.append(c);
        }
        CHARSET_A = a.toString();
        StringBuilder b = new StringBuilder(CHARSET_A);
        b.deleteCharAt(b.indexOf("?"));
        b.insert(9, '?');
        CHARSET_B = b.toString();
    }

    /** Font image ids MainScreen requests. */
    public static final int[] FONT_IDS = {9, 10, 11, 12, 13, 16, 17, 26};

    private static final Map<Integer, String[]> TEXTS = new HashMap<Integer, String[]>();
    private static final Map<Integer, String> CONTEXT_HELP = new HashMap<Integer, String>();
    private static final Map<String, byte[]> IMAGE_CACHE = new ConcurrentHashMap<String, byte[]>();

    private Assets() {
    }

    private static void text(int itemId, String... lines) {
        TEXTS.put(Integer.valueOf(itemId), lines);
    }

    static {
        // Start-up: MainScreen (lines 3 and 4 are the font charsets), message stack, retry screen.
        text(37039, "Choose a world", "Select", "Exit", CHARSET_A, CHARSET_B);
        text(36967, "Message", "OK");
        text(37040, "Connection lost", "Exit", "The connection to the server was lost. Trying to connect again...",
                "Please wait.");
        text(36871, "Loading...", "Cancel");
        text(37038, "Choose a server", "Connect", "Exit");
        text(40958, "Connecting to", "Cancel");
        text(40959, "Error", "OK");
        // Main menu: 9 entries; "Change world" (7) and "Change server" (6) are dropped by the
        // client when there is only one to choose.
        text(36865, "Play", "New account", "About the game", "Rules", "Settings", "Change password", "Change server",
                "Change world", "Exit");
        // Forms: 0 title, 1 OK label, 2 back label, then field labels.
        text(36869, "Log in", "OK", "Back", "Login", "Password", "Code from the picture");
        text(36917, "New account", "OK", "Back", "Login", "Password", "Repeat password", "Phone (optional)", "E-mail",
                "Code from the picture", "Type the digits shown in the picture.");
        text(36975, "Change password", "OK", "Back", "Login", "Old password", "New password", "Repeat new password");
        text(36963, "Name your hero", "OK", "Back", "Name", "Motto");
        // Character list: 0 title, 1-3 tab labels, 4 left soft key.
        text(36891, "Your characters", "Play", "New", "Delete", "Back");
        text(36976, "Delete character", "Delete", "Cancel");
        // Map screen and game menu (12 entries, then the two soft keys).
        text(36872, "Greenvale", "Menu", "Back", "Look", "Go");
        text(36936, "Hero", "Battles", "Trade", "Units", "Mail and chat", "Map", "Marked map", "Main menu", "Buy gold",
                "Clan", "News", "Events", "Select", "Back");
        // Settings: the lines the client reads by index (names, soft keys 19/20, help 21, 22, 23).
        text(36866, "Settings", "Sound", "Vibration", "Answer dialogs", "Show names", "Show levels", "Show health",
                "Animate tiles", "Animate walkers", "Smooth scroll", "Help panels", "Chat bubbles", "Cache images",
                "Save password", "Confirm exit", "Fast map load", "Large cursor", "Show HUD", "Compact lists", "Save",
                "Back", String.join("\n", ServiceRequests.KEY_ACTIONS), "Screen layout",
                "Press a key", "Key up", "Key down", "Key left", "Key right", "Health bars", "Compact header",
                "Indent chat", "Wide chat", "Show offers", "Confirm trades", "Large text");
        // Text pages and dialogs.
        text(36868, "Help", "Back", "OK", "More");
        text(36946, "About", "Back", "OK", "More");
        text(36950, "Look", "OK", "Back");
        // Battle offer (62070): MenuCommand 36951 makes the lines {offer text, line 0} (unless there
        // are two already), so line 0 is its soft key.
        text(36951, "Answer");
        // Battles (ItemBrowser 36895): 0 title, 1 tab 0 key, 2 tab 1 key, 4 last tab key, 5 back,
        // 7/8 the keys of an offer's confirm tab (62072 answers 3 and 2).
        text(36895, "Battles", "Join", "Challenge", "", "Hero", "Back", "Hero", "Auto", "Fight");
        // Battle screen (1 shown in text mode, 2 key once the result is in), result, replay,
        // flee question.
        text(36980, "Battle", "Your move", "Result");
        text(36978, "Battle over", "Replay", "Close", "Press 3 to watch the replay.", "OK");
        text(36977, "Replay", "Close", "Speed");
        text(37007, "Leave the battle", "Leave", "Stay");
        text(36960, "World map", "Back", "OK");
        text(36961, "Marked map", "Back", "OK");
        text(36998, "Notice", "OK", "Cancel");
        text(36945, "Notice", "OK", "Cancel");
        text(36944, "Notice", "OK", "Cancel");
        text(36990, "Notice", "OK", "Cancel");
        text(37045, "Question", "Yes", "No");
        text(37046, "Question", "Yes", "No");
        text(36968, "Buy gold", "Send", "Back");
        text(36974, "Buy gold", "Next", "Back", "Country", "Operator", "Tariff");
        // Shop (ItemScreen 37014: title, '1' label, '3' label per tab), its gold tab and price page.
        text(37014, "Shop", "Back", "Open", "Open", "Open");
        text(36972, "Premium for gold", "Buy", "Back");
        text(37015, "Prices", "", "Back");
        // Settings tab 4: the screen waiting for a key draws no labels.
        text(37008, "New key");
        // Character creation, then the battle cards (lists 37024 / 37029, cards, wager).
        text(36964, "Choose your hero", "Choose", "Back");
        text(36870, "Your new hero", "Stats", "Skills", "Create", "Back", "Points: ", "Portrait", "About");
        text(37024, "Battles", "Open", "Back");
        text(37029, "Battles", "Open", "Back");
        text(37027, "Battle", "Battles", "Back");
        text(37028, "Battle", "Open", "Back");
        text(37026, "Wager", "Wager", "Back", "Gold", "Amount");
        // Hero (ItemSlotScreen): 0 title, 1-9 the 3 key of tabs 0-8, 10 back, 11 the health bar;
        // the screens it opens (HeroRequests). CharacterScreen: 1/2/6/7 tabs, 3/4 keys, 5 and 8
        // prefixes. ItemEditor amount screens: line 3 the amount.
        text(36873, "Hero", "Equip", "Skills", "Read", "Formation", "Duties", "Read", "Dismiss", "Backpack",
                "Rename", "Back", "Health");
        text(36903, "Quest", "", "Back");
        text(36906, "Deed", "", "Back");
        text(36902, "Equipment", "Wear", "Back");
        text(36966, "About", "Back");
        text(36942, "Backpack", "Use", "Back", "Amount");
        text(36904, "Formation", "Save", "Back");
        text(36930, "Formation here", "Save", "Back");
        text(36901, "Skills", "Stats", "Abil.", "Save", "Back", "Free: ", "Unit", "Info", "Cost: ");
        text(37016, "Trainer", "Stats", "Abil.", "Retrain", "Back", "Free: ", "Unit", "Info", "Cost: ");
        text(36970, "Ability", "Back");
        text(36905, "Duties", "", "", "", "", "Give", "Back");
        text(36941, "Dismiss", "Dismiss", "Back");
        text(36947, "Rename", "Rename", "Back");
        text(36948, "Rename", "OK", "Back", "New name");
        text(36874, "Units", "Jobs", "Train", "Work", "Send", "Back");
        text(36907, "Jobs", "Send", "Back");
        text(36908, "Training", "Train", "Back", "Sessions");
        text(36909, "Work", "Work", "Back", "Hours");
        text(36949, "At work", "Call back");
        // Chat, mail, trade, clan, guild and events (SocialRequests). Chat 36916: 3-6 prefixes of
        // ChatForm lines 62376/62378/62377/62380, 7 the input field.
        text(36916, "Chat", "Write", "Back", "", "* ", "> ", "# ", "Message");
        text(36875, "Mail", "Chat", "Inbox", "Sent", "Add", "Remove", "Write", "Clear all", "Clear inbox", "Back");
        text(36913, "Letter", "Delete", "Back");
        text(36938, "New contact", "Add", "Back", "Name");
        text(36914, "Letter", "Send", "Back", "Text");
        text(37006, "Answer", "Send", "Back", "Text");
        text(36910, "Trade with", "Trade", "Back");
        text(36933, "Trade", "Your goods", "Your offer", "Both offers", "Cancel");
        text(36934, "Your goods", "Offer", "Back");
        text(36935, "Your offer", "Take back", "Back");
        text(36937, "Both offers", "Agree", "Back", "Trade with ");
        // Clan (OptionsScreen): 1 emblem, 2 number, 3 fee row, 4 back, 5-14 the tab keys.
        text(36987, "Your clan", "Emblem", "No. ", "Weekly fee: ", "Back", "Write", "Accept", "Expel", "Read", "Invite",
                "Edit", "Save", "Ranks", "Hand over", "Disband");
        text(36988, "Your clan", "Emblem", "No. ", "Weekly fee: ", "Back", "Write", "Accept", "", "Expel", "Invite",
                "Edit", "Save", "Ranks", "Leave", "Read");
        text(36989, "Letter to the clan", "Send", "Back", "Text");
        text(36992, "Clan motto", "Save", "Back", "Motto");
        text(36993, "Leave the clan", "Leave", "Stay");
        text(36994, "Expel", "Expel", "Keep");
        text(36995, "Disband", "Disband", "Keep");
        text(37034, "About the clan", "", "Back");
        text(36991, "Invite", "Invite", "Back");
        text(36996, "New leader", "Choose", "Back");
        text(36997, "Ranks", "Change", "Back");
        text(37032, "Guild", "Back", "Card", "News");
        text(37000, "Guild card", "Back", "Join", "Leave", "Tasks");
        text(37033, "Guild news", "Back");
        text(37002, "Leave the guild", "Leave", "Stay");
        text(37003, "Choose a guild", "Choose", "Back");
        text(37004, "Entry form", "Send", "Back", "Level", "Units", "Hours a day", "Days a week", "Deposit",
                "Battles won", "Referrer id", "About you");
        text(37001, "Guild tasks", "Take", "Back");
        text(37041, "Events", "Back", "Join", "Leave");
        text(37042, "Events", "Join", "Back");
        text(37043, "Your events", "Leave", "Back");
        // Location (FormScreen2; title and text come from 61987) and the screens it opens
        // (LocationRequests): lines the client reads by index.
        text(36889, "Place", "Back", "Gold: ", "Coins", "In the box: ", "Counter: ", "Deposit", "Withdraw", "Fare: ",
                "Choose one:", "Each day");
        text(36962, "Amount", "OK", "Back");
        text(36876, "Buy", "Buy", "Back", "Amount", "", "Gold: ", "You have: ");
        text(36877, "Sell", "Sell", "Back", "Price each", "Amount", "Gold: ");
        text(36920, "Exchange", "Trade", "Back");
        text(36879, "Rest", "Back", "", "Gold: ", "Heal by", "Health");
        text(36881, "Hire", "Hire", "Back", "Gold: ");
        text(36982, "Duties", "Assign", "Back");
        text(36983, "Dismiss", "Dismiss", "Back");
        text(36979, "Dismiss", "Dismiss", "Cancel");
        text(36890, "Stable", "Back", "Leave a unit", "Take one back");
        text(36932, "Leave a unit", "Leave", "Back");
        text(36931, "Take back", "Take", "Back");
        text(36893, "News", "Ask more", "Back");
        text(36883, "Task", "Accept", "Back");
        text(36884, "Guests", "Buy a drink", "Back");
        text(36886, "Rooms", "Rent", "Back");
        text(36892, "Roster", "Sign up", "Back");
        text(36984, "Search the stalls", "Search", "Back", "Name of the goods");
        text(36985, "Found at the stalls", "Buy one", "Back");
        text(37005, "Wishes", "Throw a coin", "Back");
        text(37017, "Sparring", "Fight", "Back");
        text(37018, "Hall of fame", "Look", "Back");

        CONTEXT_HELP.put(Integer.valueOf(36865),
                "Choose Play to log in. New account creates an account. Use 2 and 8 to move and 5 to choose.");
        CONTEXT_HELP.put(Integer.valueOf(36891),
                "Left and right switch between Play, New and Delete. Up and down choose a character, 3 confirms.");
        CONTEXT_HELP.put(Integer.valueOf(36872),
                "Move the cursor with 2, 4, 6 and 8 and press 5 to walk there. Walk into a building to enter it. "
                        + "9 opens the game menu.");
        CONTEXT_HELP.put(Integer.valueOf(36936), "Choose a page with 2 and 8, open it with 5. 1 returns to the map.");
        CONTEXT_HELP.put(Integer.valueOf(36873), "4 and 6 choose a page: equipment, skills, quests, formation, duties, "
                + "deeds, dismiss, backpack, rename. 3 opens it, 1 goes back.");
        CONTEXT_HELP.put(Integer.valueOf(36902), "2 and 8 choose a place on the unit, 4 and 6 a thing from the bag, 5 "
                + "the next unit. 3 puts the thing on (or takes it off), * tells about it.");
        CONTEXT_HELP.put(Integer.valueOf(36904), "Arrows move the cursor, 5 picks a unit up and puts it down. 3 saves.");
        CONTEXT_HELP.put(Integer.valueOf(36901), "4 and 6 choose a unit, 8 goes to the tabs. 5 adds a point or learns "
                + "an ability, * tells about it, 3 saves.");
    }

    // ---------------------------------------------------------------- texts

    /** Lines of the screen text for an item id (61440); a generic set for unknown ids. */
    public static String[] text(int itemId) {
        String[] lines = TEXTS.get(Integer.valueOf(itemId));
        if (lines != null) {
            return lines;
        }
        return new String[] {"Screen " + itemId, "OK", "Back", "Select", "Cancel", "Yes", "No", "Next", "Previous",
                "More", "Close", "Help"};
    }

    /** Whether a specific text exists for the item id. */
    public static boolean hasText(int itemId) {
        return TEXTS.containsKey(Integer.valueOf(itemId));
    }

    /** The help panel text (61460); the request does not say which screen asks. */
    public static String panelHelp() {
        return "2 4 6 8 move, 5 selects, 1 goes back, 7 shows help for this screen.";
    }

    /** Context help for a screen (62341 carries the screen's item id). */
    public static String contextHelp(int itemId) {
        String text = CONTEXT_HELP.get(Integer.valueOf(itemId));
        return text != null ? text
                : "No special help for this screen. 2 4 6 8 move, 5 selects, 1 goes back.";
    }

    /** Text pages: 62340 about (main menu), 62339 rules (main menu), 62336 map help. */
    public static String infoPage(int packetId) {
        switch (packetId) {
            case 62340:
                return "Greenvale is a small test world run by a local stand-in server. It has one village, "
                        + "a pond with wolves, a market and a barracks. Log in as hero with the password secret.";
            case 62339:
                return "Be kind to other players. Do not share your password. One account per person. "
                        + "Report bugs with the error report.";
            case 62336:
                return "The map shows the area around your hero. Green is grass, brown is a path, blue is water. "
                        + "Buildings open when you walk into them. People and animals can be looked at with 5.";
            default:
                return "There is nothing written here yet.";
        }
    }

    /** Sound data for 61450: none (the client then just has no player for the id). */
    public static byte[] sound(int soundId) {
        return new byte[0];
    }

    // ---------------------------------------------------------------- fonts

    /** Glyph cell size {width, height} of a font image id, from the 61459 cell and row sizes. */
    public static int[] fontCell(int fontId) {
        int c = GameServer.CELL_WIDTH;
        int r = GameServer.LINE_HEIGHT;
        switch (fontId) {
            case 9:
                return new int[] {c + 1, r};
            case 10:
            case 11:
                return new int[] {c, r - 1};
            case 12:
                return new int[] {c - 2, r - 2};
            case 13:
            case 17:
                return new int[] {c, r};
            case 16:
                return new int[] {c + 1, r + 1};
            case 26:
                return new int[] {10, 13};
            // Chat fonts for private, system and clan lines (ChatScreen, MessageScreen2): 14, 15,
            // 18 with the small layout, 22, 23, 25 with settings[27] (cell 10 x header 13).
            case 14:
            case 15:
            case 18:
                return new int[] {c, r - 1};
            case 22:
            case 23:
            case 25:
                return new int[] {10, 13};
            default:
                return null;
        }
    }

    public static boolean isFont(int id) {
        return fontCell(id) != null;
    }

    public static String fontCharset(int fontId) {
        return fontId == 12 || fontId == 13 || fontId == 16 ? CHARSET_B : CHARSET_A;
    }

    private static BufferedImage drawFont(int fontId) {
        int[] cell = fontCell(fontId);
        int w = cell[0];
        int h = cell[1];
        String charset = fontCharset(fontId);
        BufferedImage img = new BufferedImage(w * charset.length(), h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        Font font = null;
        FontMetrics fm = null;
        for (int size = h + 2; size >= 5; size--) {
            Font f = new Font(Font.MONOSPACED, fontId == 26 ? Font.BOLD : Font.PLAIN, size);
            FontMetrics m = g.getFontMetrics(f);
            if (m.charWidth('M') <= w - 1 && m.getAscent() + m.getDescent() <= h + 1) {
                font = f;
                fm = m;
                break;
            }
        }
        if (font == null) {
            font = new Font(Font.MONOSPACED, Font.PLAIN, 5);
            fm = g.getFontMetrics(font);
        }
        g.setFont(font);
        Color fg;
        Color halo;
        if (fontId == 11) {
            // Highlighted rows, help panels: dark text with a light halo.
            fg = new Color(0x10, 0x18, 0x28);
            halo = new Color(0xf4, 0xf0, 0xe0);
        } else if (fontId == 26) {
            fg = new Color(0xff, 0xd8, 0x60);
            halo = Color.BLACK;
        } else if (fontId == 14 || fontId == 22) {
            fg = new Color(0x80, 0xd0, 0xff);
            halo = Color.BLACK;
        } else if (fontId == 15 || fontId == 23) {
            fg = new Color(0xc0, 0xc0, 0xc0);
            halo = Color.BLACK;
        } else if (fontId == 18 || fontId == 25) {
            fg = new Color(0x90, 0xf0, 0x90);
            halo = Color.BLACK;
        } else {
            fg = new Color(0xf4, 0xf4, 0xf4);
            halo = Color.BLACK;
        }
        int baseline = (h - (fm.getAscent() + fm.getDescent())) / 2 + fm.getAscent();
        for (int i = 0; i < charset.length(); i++) {
            char ch = charset.charAt(i);
            if (ch == ' ') {
                continue;
            }
            String s = String.valueOf(ch);
            int x = i * w + (w - fm.charWidth(ch)) / 2;
            g.setClip(i * w, 0, w, h);
            g.setColor(halo);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx != 0 || dy != 0) {
                        g.drawString(s, x + dx, baseline + dy);
                    }
                }
            }
            g.setColor(fg);
            g.drawString(s, x, baseline);
        }
        g.dispose();
        return img;
    }

    // ---------------------------------------------------------------- images

    /**
     * PNG for an image id (61461). viewWidth/viewHeight are the session's view size (screen
     * backgrounds); world supplies map colours.
     */
    public static byte[] image(int id, int viewWidth, int viewHeight, World world) {
        String key = id + "@" + viewWidth + "x" + viewHeight;
        byte[] png = IMAGE_CACHE.get(key);
        if (png == null) {
            png = png(draw(id, viewWidth, viewHeight, world));
            IMAGE_CACHE.put(key, png);
        }
        return png;
    }

    /** The decoded size {width, height} of an image id, for tests. */
    public static int[] imageSize(int id, int viewWidth, int viewHeight, World world) {
        BufferedImage img = draw(id, viewWidth, viewHeight, world);
        return new int[] {img.getWidth(), img.getHeight()};
    }

    private static BufferedImage draw(int id, int vw, int vh, World world) {
        if (isFont(id)) {
            return drawFont(id);
        }
        int t = GameServer.TILE_SIZE;
        switch (id) {
            case 1:
            case 4:
            case 5:
                return background(Math.max(vw, 16), Math.max(vh, 16), id);
            case 2:
                return check(12, true);
            case 3:
                return panel(Math.max(Math.min(vw - 16, 200), 64), 112);
            case 40960:
                return check(12, false);
            case 40961:
                return check(12, true);
            case 40963:
                return arrow(7, 7, 1, 0xf0f0f0);
            case 41224:
                return chest(t);
            case 41225:
                return envelope(14, 11);
            case 41226:
                return bubble(14, 11);
            case 41227:
                return frame(29, 29, 0xffe070);
            case 41233:
                return slot(25, 25, 0x303848, 0x607090);
            case 41236:
                return slot(25, 25, 0x506080, 0xffe070);
            case 41235:
                return dot(t, 0xffe070, 3);
            case 41469:
                return ring(t, 0xffffff);
            case 41238:
                return cursorFrames(t, 4);
            case 41241:
            case 41243:
                return arrow(9, 11, 2, 0xf0e080);
            case 41242:
            case 41244:
                return arrow(9, 11, 3, 0xf0e080);
            case 41250:
            case 41251:
                return arrow(9, 9, 0, 0xd0d0d0);
            case 41252:
                return arrow(9, 9, 1, 0xd0d0d0);
            case 41362:
                return star(12, 0xffd040);
            case World.ICON_HP:
                return heart(t);
            case World.ICON_ENERGY:
                return bolt(t);
            case World.WORLD_MAP_IMAGE:
                return worldMap(world, 3);
            case World.ICON_PLACE:
                return dot(9, 0xff4040, 4);
            case World.OBJ_INN:
                return house(3 * t, 5 * t / 2, 0xc8a878, 0xa03028);
            case World.OBJ_BARRACKS:
                return house(3 * t, 5 * t / 2, 0x9a9a9a, 0x404850);
            case World.OBJ_STALL:
                return stall(2 * t, 3 * t / 2);
            case World.OBJ_WELL:
                return well(t);
            case World.OBJ_SIGN:
                return sign(t, 3 * t / 2);
            default:
                break;
        }
        BufferedImage battle = BattleRequests.image(id, t);
        if (battle != null) {
            return battle;
        }
        BufferedImage hero = HeroRequests.image(id, vw, vh, t);
        if (hero != null) {
            return hero;
        }
        World.TileType tile = world == null ? null : world.tileTypes.get(Integer.valueOf(id));
        if (tile != null) {
            return tile(tile, t);
        }
        Integer spriteColor = world == null ? null : world.spriteColors.get(Integer.valueOf(id));
        if (spriteColor != null) {
            return walker(t, spriteColor.intValue(), id == World.SPRITE_WOLF);
        }
        if (id >= 41520 && id < 41550) {
            return icon(21, id);
        }
        if (id >= 32768 && id < 33024) {
            return icon(25, id);
        }
        return placeholder(16, 16);
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Graphics2D graphics(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        return g;
    }

    private static BufferedImage placeholder(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        g.setColor(new Color(0x80, 0x80, 0x88));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0x40, 0x40, 0x48));
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        return img;
    }

    private static BufferedImage background(int w, int h, int variant) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        Color top = variant == 1 ? new Color(0x1c, 0x2c, 0x44) : variant == 4 ? new Color(0x24, 0x20, 0x38)
                : new Color(0x18, 0x30, 0x30);
        g.setPaint(new GradientPaint(0, 0, top, 0, h, new Color(0x08, 0x0c, 0x14)));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0x50, 0x70, 0xa0));
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        return img;
    }

    private static BufferedImage panel(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        g.setColor(new Color(0xf0, 0xe8, 0xc8));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0x80, 0x60, 0x30));
        g.drawRect(0, 0, w - 1, h - 1);
        g.drawRect(1, 1, w - 3, h - 3);
        g.dispose();
        return img;
    }

    private static BufferedImage check(int s, boolean on) {
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        g.setColor(new Color(0xf0, 0xf0, 0xf0));
        g.fillRect(0, 0, s, s);
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, s - 1, s - 1);
        if (on) {
            g.setColor(new Color(0x20, 0x90, 0x20));
            g.setStroke(new BasicStroke(2));
            g.drawLine(2, s / 2, s / 2 - 1, s - 3);
            g.drawLine(s / 2 - 1, s - 3, s - 3, 2);
        }
        g.dispose();
        return img;
    }

    /** Triangle pointing up (0), down (1), left (2) or right (3). */
    private static BufferedImage arrow(int w, int h, int dir, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        int[] xs;
        int[] ys;
        switch (dir) {
            case 0:
                xs = new int[] {0, w / 2, w - 1};
                ys = new int[] {h - 1, 0, h - 1};
                break;
            case 1:
                xs = new int[] {0, w / 2, w - 1};
                ys = new int[] {0, h - 1, 0};
                break;
            case 2:
                xs = new int[] {w - 1, 0, w - 1};
                ys = new int[] {0, h / 2, h - 1};
                break;
            default:
                xs = new int[] {0, w - 1, 0};
                ys = new int[] {0, h / 2, h - 1};
                break;
        }
        g.setColor(new Color(rgb));
        g.fillPolygon(xs, ys, 3);
        g.setColor(Color.BLACK);
        g.drawPolygon(xs, ys, 3);
        g.dispose();
        return img;
    }

    private static BufferedImage frame(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        g.setColor(new Color(rgb));
        g.drawRect(0, 0, w - 1, h - 1);
        g.drawRect(1, 1, w - 3, h - 3);
        g.dispose();
        return img;
    }

    private static BufferedImage slot(int w, int h, int fill, int border) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        g.setColor(new Color(fill));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(border));
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        return img;
    }

    private static BufferedImage dot(int s, int rgb, int r) {
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        g.setColor(new Color(rgb));
        g.fillOval(s / 2 - r, s / 2 - r, 2 * r, 2 * r);
        g.setColor(Color.BLACK);
        g.drawOval(s / 2 - r, s / 2 - r, 2 * r, 2 * r);
        g.dispose();
        return img;
    }

    private static BufferedImage ring(int s, int rgb) {
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        g.setColor(new Color(rgb));
        g.drawOval(2, 2, s - 5, s - 5);
        g.dispose();
        return img;
    }

    /** The map cursor: frames side by side, a square that pulses. */
    private static BufferedImage cursorFrames(int s, int frames) {
        BufferedImage img = new BufferedImage(s * frames, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        for (int i = 0; i < frames; i++) {
            int inset = i < frames / 2 ? i : frames - 1 - i;
            g.setColor(new Color(0xff, 0xe0, 0x40));
            g.drawRect(i * s + inset, inset, s - 1 - 2 * inset, s - 1 - 2 * inset);
        }
        g.dispose();
        return img;
    }

    private static BufferedImage star(int s, int rgb) {
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        int[] xs = new int[10];
        int[] ys = new int[10];
        for (int i = 0; i < 10; i++) {
            double a = Math.PI / 2 + i * Math.PI / 5;
            double r = (i % 2 == 0 ? s / 2.0 : s / 4.5);
            xs[i] = (int) Math.round(s / 2.0 + r * Math.cos(a));
            ys[i] = (int) Math.round(s / 2.0 - r * Math.sin(a));
        }
        g.setColor(new Color(rgb));
        g.fillPolygon(xs, ys, 10);
        g.dispose();
        return img;
    }

    private static BufferedImage envelope(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        g.setColor(new Color(0xff, 0xf0, 0x90));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, w - 1, h - 1);
        g.drawLine(0, 0, w / 2, h / 2);
        g.drawLine(w - 1, 0, w / 2, h / 2);
        g.dispose();
        return img;
    }

    private static BufferedImage bubble(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        g.setColor(new Color(0xd0, 0xf0, 0xff));
        g.fillRoundRect(0, 0, w, h - 3, 5, 5);
        g.fillPolygon(new int[] {3, 7, 3}, new int[] {h - 4, h - 4, h - 1}, 3);
        g.setColor(Color.BLACK);
        g.drawRoundRect(0, 0, w - 1, h - 4, 5, 5);
        g.dispose();
        return img;
    }

    private static BufferedImage chest(int s) {
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        g.setColor(new Color(0x8a, 0x5a, 0x2a));
        g.fillRect(2, s / 3, s - 4, s - s / 3 - 2);
        g.setColor(new Color(0xe0, 0xb0, 0x40));
        g.drawRect(2, s / 3, s - 5, s - s / 3 - 3);
        g.fillRect(s / 2 - 1, s / 2, 3, 3);
        g.dispose();
        return img;
    }

    private static BufferedImage heart(int s) {
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        g.setColor(new Color(0xd0, 0x20, 0x30));
        g.fillOval(1, 2, s / 2, s / 2);
        g.fillOval(s / 2 - 1, 2, s / 2, s / 2);
        g.fillPolygon(new int[] {1, s - 1, s / 2}, new int[] {s / 2, s / 2, s - 2}, 3);
        g.dispose();
        return img;
    }

    private static BufferedImage bolt(int s) {
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        g.setColor(new Color(0xf0, 0xd0, 0x20));
        g.fillPolygon(new int[] {s / 2 + 2, 3, s / 2, s / 2 - 2, s - 3, s / 2},
                new int[] {1, s / 2 + 1, s / 2 + 1, s - 1, s / 2 - 1, s / 2 - 1}, 6);
        g.setColor(Color.BLACK);
        g.drawPolygon(new int[] {s / 2 + 2, 3, s / 2, s / 2 - 2, s - 3, s / 2},
                new int[] {1, s / 2 + 1, s / 2 + 1, s - 1, s / 2 - 1, s / 2 - 1}, 6);
        g.dispose();
        return img;
    }

    /** A map tile; animated tiles are 6 frames side by side. */
    private static BufferedImage tile(World.TileType type, int s) {
        int frames = type.animated ? 6 : 1;
        BufferedImage img = new BufferedImage(s * frames, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        Color base = new Color(type.rgb);
        Random random = new Random(type.id);
        for (int f = 0; f < frames; f++) {
            int x0 = f * s;
            switch (type.id) {
                case World.TILE_FLOWERS:
                    // Mid layer: transparent, a few flowers that blink.
                    for (int i = 0; i < 4; i++) {
                        int fx = x0 + 2 + (i * 5) % (s - 4);
                        int fy = 3 + (i * 7) % (s - 6);
                        g.setColor((i + f) % 3 == 0 ? Color.WHITE : base);
                        g.fillRect(fx, fy, 2, 2);
                    }
                    break;
                case World.TILE_TREE:
                    g.setColor(new Color(0x6a, 0x40, 0x20));
                    g.fillRect(x0 + s / 2 - 1, s / 2, 3, s / 2);
                    g.setColor(base);
                    g.fillOval(x0 + 1, 0, s - 2, s * 2 / 3);
                    g.setColor(base.brighter());
                    g.fillOval(x0 + 4, 2, s / 3, s / 4);
                    break;
                default:
                    g.setColor(base);
                    g.fillRect(x0, 0, s, s);
                    g.setColor(base.darker());
                    if (type.id == World.TILE_WATER) {
                        g.setColor(base.brighter());
                        for (int row = 3; row < s; row += 5) {
                            int shift = (f + row) % 6;
                            g.drawLine(x0 + shift, row, x0 + shift + 4, row);
                            g.drawLine(x0 + (shift + 8) % s, row + 2, x0 + (shift + 8) % s + 3, row + 2);
                        }
                    } else if (type.id == World.TILE_BRIDGE) {
                        for (int row = 0; row < s; row += 4) {
                            g.drawLine(x0, row, x0 + s - 1, row);
                        }
                    } else if (type.id == World.TILE_ROCK) {
                        g.drawLine(x0 + 3, 2, x0 + 7, 9);
                        g.drawLine(x0 + 7, 9, x0 + 12, 11);
                    } else {
                        for (int i = 0; i < 6; i++) {
                            g.fillRect(x0 + random.nextInt(s), random.nextInt(s), 1, 1);
                        }
                    }
                    break;
            }
        }
        g.dispose();
        return img;
    }

    /** Walker sheet: 5 frames across (s20 < 24), 5 rows (directions), s x s each. */
    private static BufferedImage walker(int s, int rgb, boolean animal) {
        int cols = 5;
        int rows = 5;
        BufferedImage img = new BufferedImage(s * cols, s * rows, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        Color body = new Color(rgb);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int x0 = col * s;
                int y0 = row * s;
                int step = col % 2 == 0 ? 0 : (col == 1 ? 1 : -1);
                if (animal) {
                    g.setColor(body);
                    g.fillOval(x0 + 2, y0 + s / 2 - 2, s - 5, s / 3);
                    g.fillOval(x0 + (row == 3 ? 0 : s - 6), y0 + s / 2 - 5, 6, 5);
                    g.setColor(body.darker());
                    g.drawLine(x0 + 4 + step, y0 + s - 5, x0 + 4 + step, y0 + s - 2);
                    g.drawLine(x0 + s - 6 - step, y0 + s - 5, x0 + s - 6 - step, y0 + s - 2);
                } else {
                    g.setColor(new Color(0xf0, 0xc8, 0xa0));
                    g.fillOval(x0 + s / 2 - 3, y0 + 1, 6, 6);
                    g.setColor(body);
                    g.fillRect(x0 + s / 2 - 3, y0 + 7, 7, 5);
                    g.setColor(body.darker());
                    g.drawLine(x0 + s / 2 - 2 + step, y0 + 12, x0 + s / 2 - 2 + step, y0 + s - 1);
                    g.drawLine(x0 + s / 2 + 2 - step, y0 + 12, x0 + s / 2 + 2 - step, y0 + s - 1);
                    // Eyes show the facing of the row: down, up (none), right, left, down.
                    g.setColor(Color.BLACK);
                    if (row == 2) {
                        g.fillRect(x0 + s / 2 + 1, y0 + 3, 1, 1);
                    } else if (row == 3) {
                        g.fillRect(x0 + s / 2 - 2, y0 + 3, 1, 1);
                    } else if (row != 1) {
                        g.fillRect(x0 + s / 2 - 2, y0 + 3, 1, 1);
                        g.fillRect(x0 + s / 2 + 1, y0 + 3, 1, 1);
                    }
                }
            }
        }
        g.dispose();
        return img;
    }

    private static BufferedImage house(int w, int h, int wall, int roof) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        int roofH = h * 2 / 5;
        g.setColor(new Color(wall));
        g.fillRect(2, roofH, w - 4, h - roofH);
        g.setColor(new Color(roof));
        g.fillPolygon(new int[] {0, w / 2, w - 1}, new int[] {roofH, 0, roofH}, 3);
        g.setColor(new Color(0x50, 0x30, 0x18));
        g.fillRect(w / 2 - 3, h - 10, 6, 10);
        g.setColor(new Color(0xf0, 0xe0, 0x80));
        g.fillRect(6, roofH + 4, 6, 5);
        g.fillRect(w - 12, roofH + 4, 6, 5);
        g.setColor(Color.BLACK);
        g.drawRect(2, roofH, w - 5, h - roofH - 1);
        g.dispose();
        return img;
    }

    private static BufferedImage stall(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        for (int x = 0; x < w; x += 4) {
            g.setColor((x / 4) % 2 == 0 ? new Color(0xd0, 0x30, 0x30) : Color.WHITE);
            g.fillRect(x, 0, 4, h / 3);
        }
        g.setColor(new Color(0x8a, 0x5a, 0x2a));
        g.fillRect(1, h / 3, 2, h - h / 3);
        g.fillRect(w - 3, h / 3, 2, h - h / 3);
        g.fillRect(0, h * 2 / 3, w, h / 3);
        g.dispose();
        return img;
    }

    private static BufferedImage well(int s) {
        BufferedImage img = new BufferedImage(s, s + 2, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        g.setColor(new Color(0x90, 0x90, 0x90));
        g.fillOval(1, s / 2 - 2, s - 2, s / 2 + 2);
        g.setColor(new Color(0x2a, 0x5d, 0xb0));
        g.fillOval(4, s / 2, s - 8, s / 4);
        g.setColor(new Color(0x6a, 0x40, 0x20));
        g.drawLine(2, 2, 2, s / 2 + 2);
        g.drawLine(s - 3, 2, s - 3, s / 2 + 2);
        g.drawLine(1, 2, s - 2, 2);
        g.dispose();
        return img;
    }

    private static BufferedImage sign(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        g.setColor(new Color(0x6a, 0x40, 0x20));
        g.fillRect(w / 2 - 1, h / 3, 3, h - h / 3);
        g.setColor(new Color(0xc8, 0xa8, 0x78));
        g.fillRect(1, 2, w - 2, h / 3);
        g.setColor(Color.BLACK);
        g.drawRect(1, 2, w - 3, h / 3 - 1);
        g.drawLine(3, 5, w - 4, 5);
        g.dispose();
        return img;
    }

    /** The whole tile map, scale pixels per cell (the world map picture, 62544/62560). */
    private static BufferedImage worldMap(World world, int scale) {
        if (world == null) {
            return placeholder(16, 16);
        }
        World.TileMap m = world.map;
        BufferedImage img = new BufferedImage(m.width * scale, m.height * scale, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        for (int y = 0; y < m.height; y++) {
            for (int x = 0; x < m.width; x++) {
                World.Cell c = m.cell(x, y);
                World.TileType t = world.tileTypes.get(Integer.valueOf(c.mid != World.NONE ? c.mid : c.low));
                g.setColor(new Color(t == null ? 0x404040 : t.rgb));
                g.fillRect(x * scale, y * scale, scale, scale);
            }
        }
        g.setColor(new Color(0x50, 0x30, 0x18));
        for (World.Entity e : world.entities) {
            if (e.layer == 4) {
                g.fillRect(e.x * scale, e.y * scale, e.width * scale, e.height * scale);
            }
        }
        g.dispose();
        return img;
    }

    /** List icons (goods, units, tabs): a coloured tile with a simple shape. */
    private static BufferedImage icon(int s, int id) {
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        float hue = ((id * 37) % 360) / 360f;
        g.setColor(Color.getHSBColor(hue, 0.45f, 0.55f));
        g.fillRoundRect(0, 0, s, s, 6, 6);
        g.setColor(Color.getHSBColor(hue, 0.3f, 0.95f));
        int m = s / 4;
        switch (id % 4) {
            case 0:
                g.fillOval(m, m, s - 2 * m, s - 2 * m);
                break;
            case 1:
                g.fillRect(m, m, s - 2 * m, s - 2 * m);
                break;
            case 2:
                g.fillPolygon(new int[] {m, s / 2, s - m}, new int[] {s - m, m, s - m}, 3);
                break;
            default:
                g.fillPolygon(new int[] {s / 2, s - m, s / 2, m}, new int[] {m, s / 2, s - m, s / 2}, 4);
                break;
        }
        g.setColor(Color.BLACK);
        g.drawRoundRect(0, 0, s - 1, s - 1, 6, 6);
        g.dispose();
        return img;
    }

    // ---------------------------------------------------------------- captcha

    /** A new random captcha code of four digits. */
    public static String newCaptchaCode(Random random) {
        return String.valueOf(1000 + random.nextInt(9000));
    }

    /** The captcha picture for a code (61953, 61699): raw PNG, no id prefix. */
    public static byte[] captcha(String code) {
        int w = 72;
        int h = 28;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Random random = new Random(code.hashCode());
        g.setColor(new Color(0xf0, 0xf0, 0xe8));
        g.fillRect(0, 0, w, h);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 18));
        for (int i = 0; i < code.length(); i++) {
            g.setColor(Color.getHSBColor(random.nextFloat(), 0.8f, 0.5f));
            g.drawString(String.valueOf(code.charAt(i)), 6 + i * 16, 20 + random.nextInt(5) - 2);
        }
        for (int i = 0; i < 4; i++) {
            g.setColor(Color.getHSBColor(random.nextFloat(), 0.5f, 0.7f));
            g.drawLine(random.nextInt(w), random.nextInt(h), random.nextInt(w), random.nextInt(h));
        }
        g.dispose();
        return png(img);
    }
}
