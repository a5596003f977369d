/*
 * Stand-in for the game server, which we do not have: the resources it serves. Screen texts
 * (61440), help texts, PNG images (61461: blank placeholders of the size the client draws,
 * coloured map tiles, bitmap fonts drawn from a system font) and captchas.
 */
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Texts, help pages, images and fonts; image sizes follow the tile size and glyph cell of the 61459 reply. */
public final class Assets {

    /** Charset of fonts 9, 10, 11, 17 and 26 (MainScreen text line 3): printable ASCII. */
    private static final String CHARSET_A;
    /** Charset of fonts 12, 13 and 16 (line 4): the same with '?' at index 9, their unknown-character glyph. */
    private static final String CHARSET_B;

    static {
        StringBuilder a = new StringBuilder();
        for (char c = ' '; c <= '~'; c++) {
            a.append(c);
        }
        CHARSET_A = a.toString();
        CHARSET_B = a.deleteCharAt(a.indexOf("?")).insert(9, '?').toString();
    }

    private static final Map<Integer, String[]> TEXTS = new HashMap<Integer, String[]>();
    private static final Map<Integer, int[]> SIZES = new HashMap<Integer, int[]>();

    private Assets() {
    }

    private static void text(int itemId, String... lines) {
        TEXTS.put(Integer.valueOf(itemId), lines);
    }

    /** Screen texts: 0 title, then the lines each screen reads by index (soft keys, tabs, labels). */
    static {
        text(37039, "Choose a world", "Select", "Exit", CHARSET_A, CHARSET_B);
        text(36967, "Message", "OK");
        text(37040, "Connection lost", "Exit", "The connection to the server was lost. Trying to connect again...",
                "Please wait.");
        text(36871, "Loading...", "Cancel");
        text(37038, "Choose a server", "Connect", "Exit");
        text(40958, "Connecting to", "Cancel");
        text(40959, "Error", "OK");
        text(36865, "Play", "New account", "About the game", "Rules", "Settings", "Change password", "Change server",
                "Change world", "Exit");
        text(36869, "Log in", "OK", "Back", "Login", "Password", "Code from the picture");
        text(36917, "New account", "OK", "Back", "Login", "Password", "Repeat password", "Phone (optional)", "E-mail",
                "Code from the picture", "Type the digits shown in the picture.");
        text(36975, "Change password", "OK", "Back", "Login", "Old password", "New password", "Repeat new password");
        text(36963, "Name your hero", "OK", "Back", "Name", "Motto");
        text(36891, "Your characters", "Play", "New", "Delete", "Back");
        text(36976, "Delete character", "Delete", "Cancel");
        text(36872, "Greenvale", "Menu", "Back", "Look", "Go");
        text(36936, "Hero", "Battles", "Trade", "Units", "Mail and chat", "Map", "Marked map", "Main menu", "Buy gold",
                "Clan", "News", "Events", "Select", "Back");
        // Line n labels the flag the client toggles on that row (SettingsScreen.items4); the stand-in reads none.
        text(36866, "Settings", "Sound", "Battle row numbers", "Skip battle menus", "Server option 3",
                "Server option 4", "Server option 5", "Server option 6", "Server option 7", "Server option 8",
                "Help panels", "Chat ticker", "Cache server data", "Save password", "Wipe full cache",
                "Map before images", "Chat as phone form", "Server option 17", "Server option 18", "Save", "Back",
                String.join("\n", ServiceRequests.KEY_ACTIONS), "Screen layout", "Server options", "Server option 21",
                "Server option 22", "Server option 23", "Server option 24", "Party bar", "Large font", "Indent chat",
                "Wide chat", "Still ask offers", "Still ask results", "Vibration");
        text(36868, "Help", "Back", "OK", "More");
        text(36946, "About", "Back", "OK", "More");
        text(36950, "Look", "OK", "Back");
        text(36951, "Answer");
        text(36895, "Battles", "Join", "Challenge", "", "Hero", "Back", "Hero", "Auto", "Fight");
        text(36980, "Battle", "Your move", "Result");
        text(36978, "Battle over", "Replay", "Close", "Press 3 to watch the replay.", "OK");
        text(36977, "Replay", "Close", "Speed");
        text(37007, "Leave the battle", "Leave", "Stay");
        text(36960, "World map", "Back", "OK");
        text(36961, "Marked map", "Back", "OK");
        for (int id : new int[] {36998, 36945, 36944, 36990}) {
            text(id, "Notice", "OK", "Cancel");
        }
        text(37045, "Question", "Yes", "No");
        text(37046, "Question", "Yes", "No");
        text(36968, "Buy gold", "Send", "Back");
        text(36974, "Buy gold", "Next", "Back", "Country", "Operator", "Tariff");
        text(37014, "Shop", "Back", "Open", "Open", "Open");
        text(36972, "Premium for gold", "Buy", "Back");
        text(37015, "Prices", "", "Back");
        text(37008, "New key");
        text(36964, "Choose your hero", "Choose", "Back");
        text(36870, "Your new hero", "Stats", "Skills", "Create", "Back", "Points: ", "Portrait", "About");
        text(37024, "Battles", "Open", "Back");
        text(37029, "Battles", "Open", "Back");
        text(37027, "Battle", "Battles", "Back");
        text(37028, "Battle", "Open", "Back");
        text(37026, "Wager", "Wager", "Back", "Gold", "Amount");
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
        // The guild hall (LocationVariants)
        text(36894, "Your chest", "Take all", "Back");
        text(36981, "Recruits for marks", "Hire", "Back", "Marks (1 per 10 gold): ");
        text(36928, "Store in the chest", "Store", "Back", "Amount");
        text(36929, "Take from the chest", "Take", "Back", "Amount");
        text(36986, "Commissions", "Deliver", "Back", "", "Marks: ", "Gold: ");
        text(36999, "Sell all", "Sell", "Back", "Price each", "", "Gold: ", "You have: ");
        text(37044, "Stock up", "Buy", "Back", "Have in all", "Bag: ", "Gold: ", "You have: ");
        for (int id : new int[] {37021, 37030}) {
            text(id, "Marks shop", "Buy", "Back", "Amount", "Bag: ", "Marks: ", "You have: ");
        }
        text(37023, "Arena", "Watch", "Back");
        text(37031, "Services", "Order", "Back");
        text(37035, "Lend units", "Lend", "Back");
        text(37036, "Garrison", "Take back", "Back");
        text(37037, "Guild roll", "", "Back");
        text(37009, "Rule", "Back");
        text(37010, "Chronicle", "Back");
        text(37011, "Post a notice", "Post", "Back", "Title", "Text");
        text(37012, "Notice", "Take it", "Back");
        text(37013, "Notice", "Sign", "Back");
        text(37019, "Guild motto", "Save", "Back", "Motto");
        text(37020, "Membership", "Back", "Join or leave");
    }

    /** Sizes {w, h} of the client's own images and the world's, for ids drawn as blank placeholders. */
    static {
        int t = GameServer.TILE_SIZE;
        size(12, 12, 2, 41362);
        size(7, 7, 40963);
        size(t, t, 41224, 41235, 41469, World.ICON_HP, World.ICON_ENERGY, World.TILE_GRASS, World.TILE_PATH,
                World.TILE_WATER);
        size(14, 11, 41225, 41226);
        size(29, 29, 41227);
        size(25, 25, 41233, 41236);
        // Four frames side by side: the map cursor, the battle cell cursors and strike.
        size(4 * t, t, 41238, BattleRequests.IMG_CURSOR_MOVE, BattleRequests.IMG_CURSOR_ATTACK,
                BattleRequests.IMG_CURSOR_LOOK, BattleRequests.IMG_STRIKE);
        size(9, 11, 41241, 41242, 41243, 41244);
        size(9, 9, 41250, 41251, 41252, World.ICON_PLACE);
        // Walker sheets: 5 frames (cell < 24) by 5 directions.
        size(5 * t, 5 * t, World.SPRITE_KNIGHT, World.SPRITE_RANGER, World.SPRITE_GUARD, World.SPRITE_MERCHANT,
                World.SPRITE_WOLF);
        size(3 * t, 5 * t / 2, World.OBJ_INN, World.OBJ_BARRACKS);
        size(2 * t, 3 * t / 2, World.OBJ_STALL);
        size(t, t + 2, World.OBJ_WELL);
        size(3 * 40, 3 * 30, World.WORLD_MAP_IMAGE);
        // Battle: frame and field (6 x 6 cells), cell marks, speed strip (5 frames), fallen mark, arrows.
        size(6 * t + 8, 6 * t + 8, 41258, BattleRequests.IMG_FIELD);
        size(t - 2, 5, 41262, 41263);
        size(30, 12, 41264);
        size(t, t / 2, 41299);
        size(9, 5, 41329, 41332);
    }

    private static void size(int w, int h, int... ids) {
        for (int id : ids) {
            SIZES.put(Integer.valueOf(id), new int[] {w, h});
        }
    }

    // ---------------------------------------------------------------- texts

    /** Lines of the screen text for an item id (61440); a generic set for unknown ids. */
    public static String[] text(int itemId) {
        String[] lines = TEXTS.get(Integer.valueOf(itemId));
        return lines != null ? lines : new String[] {"Screen " + itemId, "OK", "Back", "Select", "Cancel", "Yes", "No",
                "Next", "Previous", "More", "Close", "Help"};
    }

    /** Help texts: 61460 panel, 62339 rules, 62340 about, 62336 map help, 62341 help for a screen. */
    static String help(int packetId, int itemId) {
        switch (packetId) {
            case 62341:
                return contextHelp(itemId);
            case 62339:
                return "Be kind to other players. Do not share your password.";
            case 62340:
                return "Greenvale is a small test world run by a local stand-in server. Log in as hero, password secret.";
            case 62336:
                return "The map around your hero. Walk into a building to enter it; 3 looks at what is under the cursor.";
            default:
                return "2 4 6 8 move, 5 selects, 1 goes back, 7 shows help for this screen.";
        }
    }

    /** Context help for a screen (62341 carries the screen's item id). */
    public static String contextHelp(int itemId) {
        return text(itemId)[0] + ": 2 4 6 8 move, 5 selects, 3 confirms, 1 goes back.";
    }

    // ---------------------------------------------------------------- images

    /** PNG for an image id (61461); view-sized screen backgrounds. */
    public static byte[] image(int id, int vw, int vh) {
        BufferedImage img = id == 40960 || id == 40961 ? mark(id == 40961) : HeroRequests.image(id, vw, vh, GameServer.TILE_SIZE);
        int[] cell = fontCell(id);
        int[] size = SIZES.get(Integer.valueOf(id));
        if (img == null && cell != null) {
            img = font(id, cell[0], cell[1]);
        } else if (img == null) {
            size = id == 1 || id == 4 || id == 5 ? new int[] {Math.max(vw, 16), Math.max(vh, 16)}
                    : id == 3 ? new int[] {Math.max(Math.min(vw - 16, 200), 64), 112}
                    : size != null ? size : id >= 41520 && id < 41550 ? new int[] {21, 21}
                    : id >= 32768 && id < 33024 ? new int[] {25, 25} : new int[] {16, 16};
            // Map tiles are told apart by colour.
            int rgb = id == World.TILE_GRASS ? 0x4c9a3c : id == World.TILE_PATH ? 0xc8a870
                    : id == World.TILE_WATER ? 0x2a5db0 : 0x505870;
            img = blank(size[0], size[1], rgb);
        }
        return png(img);
    }

    /**
     * Glyph cell {w, h} of a font image id, from the 61459 cell width and line height; chat fonts
     * 14, 15, 18 (small) and 22, 23, 25 (settings[27] big); null for other ids.
     */
    private static int[] fontCell(int id) {
        int c = GameServer.CELL_WIDTH;
        int r = GameServer.LINE_HEIGHT;
        switch (id) {
            case 9:
                return new int[] {c + 1, r};
            case 10:
            case 11:
            case 14:
            case 15:
            case 18:
                return new int[] {c, r - 1};
            case 12:
                return new int[] {c - 2, r - 2};
            case 13:
            case 17:
                return new int[] {c, r};
            case 16:
                return new int[] {c + 1, r + 1};
            case 22:
            case 23:
            case 25:
            case 26:
                return new int[] {10, 13};
            default:
                return null;
        }
    }

    /** A bitmap font strip: one w x h cell per charset character, white with a black outline. */
    private static BufferedImage font(int id, int w, int h) {
        String charset = id == 12 || id == 13 || id == 16 ? CHARSET_B : CHARSET_A;
        BufferedImage img = new BufferedImage(w * charset.length(), h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        FontMetrics fm;
        int size = h + 2;
        do {
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, size--));
            fm = g.getFontMetrics();
        } while (size > 5 && (fm.charWidth('M') > w - 1 || fm.getAscent() + fm.getDescent() > h + 1));
        int baseline = (h - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent();
        for (int i = 0; i < charset.length(); i++) {
            String s = charset.substring(i, i + 1);
            int x = i * w + (w - fm.stringWidth(s)) / 2;
            g.setClip(i * w, 0, w, h);
            g.setColor(Color.BLACK);
            for (int d = 0; d < 9; d++) {
                g.drawString(s, x + d % 3 - 1, baseline + d / 3 - 1);
            }
            g.setColor(Color.WHITE);
            g.drawString(s, x, baseline);
        }
        g.dispose();
        return img;
    }

    /** The marks of a flag or entry (BaseScreen.focusIconId 40960 off, cursorIconId 40961 on): an empty and a filled box. */
    private static BufferedImage mark(boolean on) {
        BufferedImage img = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.drawRect(0, 0, 11, 11);
        if (on) {
            g.fillRect(0, 0, 12, 12);
        }
        g.dispose();
        return img;
    }

    private static BufferedImage blank(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The captcha picture for a code (61953, 61699): raw PNG, no id prefix. */
    public static byte[] captcha(String code) {
        BufferedImage img = blank(72, 28, 0xf0f0e8);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 18));
        g.drawString(code, 8, 20);
        g.dispose();
        return png(img);
    }
}
