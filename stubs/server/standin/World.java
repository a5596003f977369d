/*
 * Stand-in for the game server, which we do not have: the small in-memory world it serves,
 * invented for local runs and tests. A new GameServer starts with a fresh World; methods that
 * read or change shared state are synchronized on it.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** One account with two characters, a second player, one tile map, places, goods, units, a battle. */
public final class World {

    // Image ids of the world (Assets draws them; the client's own ids are listed there).
    public static final int TILE_GRASS = 100;
    public static final int TILE_PATH = 101;
    public static final int TILE_WATER = 102;

    public static final int SPRITE_KNIGHT = 200;
    public static final int SPRITE_RANGER = 201;
    public static final int SPRITE_GUARD = 202;
    public static final int SPRITE_MERCHANT = 203;
    public static final int SPRITE_WOLF = 204;

    public static final int OBJ_INN = 300;
    public static final int OBJ_STALL = 301;
    public static final int OBJ_BARRACKS = 302;
    public static final int OBJ_WELL = 303;

    public static final int ICON_HP = 41501;
    public static final int ICON_ENERGY = 41502;
    public static final int WORLD_MAP_IMAGE = 41510;
    public static final int ICON_PLACE = 41511;
    public static final int ICON_BREAD = 41520;
    public static final int ICON_HERB = 41521;
    public static final int ICON_SWORD = 41522;
    public static final int ICON_ARMOUR = 41523;
    public static final int ICON_SPEARMAN = 41530;
    public static final int ICON_ARCHER = 41531;
    public static final int ICON_KNIGHT = 41532;

    /** No image / no tile (u16 65535 on the wire). */
    public static final int NONE = 65535;

    /**
     * A map entity as the client's 31-byte record describes it (GameObject): layer 1/2 walkers
     * (2 blocks its cell), 4 objects that open a location form.
     */
    public static final class Entity {
        public final int id;
        public String name;
        /** Text answered to the info requests 60 / 61994. */
        public String info;
        public int x;
        public int y;
        public int width = 1;
        public int height = 1;
        /** Walkers: 90, 180, 270 or 0. */
        public int direction;
        public int imageId;
        public int layer;
        /** Sub-id sent with the entity's form request (FormScreen2 kind). */
        public int speed;
        /** Walkers: one digit shown as text (level). */
        public int digit;
        public int dots;
        /** 0 hidden (layer 4: a walk target whose form opens), 2 mirrored, else visible. */
        public int visibility = 1;
        public int secondaryId = NONE;
        /** Step duration scale in percent. */
        public int extra = 100;
        public int state;
        /** Id of the location this object opens, or -1. */
        public int locationId = -1;

        Entity(int id, String name, int layer, int x, int y, int imageId, String info) {
            this.id = id;
            this.name = name;
            this.layer = layer;
            this.x = x;
            this.y = y;
            this.imageId = imageId;
            this.info = info;
        }
    }

    /** Greenvale, 40 x 30: a water border, a pond, grass and two crossing paths. */
    public static final class TileMap {
        public final String name = "Greenvale";
        public final int width = 40;
        public final int height = 30;

        public int tile(int x, int y) {
            boolean border = x < 2 || y < 2 || x >= width - 2 || y >= height - 2;
            return border || x >= 28 && x <= 33 && y >= 4 && y <= 7 ? TILE_WATER
                    : y == 13 || x == 20 ? TILE_PATH : TILE_GRASS;
        }

        /** Step duration in ms of a cell; 0 = blocked. */
        public int stepMillis(int x, int y) {
            int t = tile(x, y);
            return t == TILE_WATER ? 0 : t == TILE_PATH ? 300 : 400;
        }

        public boolean walkable(int x, int y) {
            return stepMillis(x, y) > 0;
        }
    }

    public static final class Account {
        public final int id;
        public String login;
        public String password;
        public final List<Character> characters = new ArrayList<Character>();
        public final List<Letter> mail = new ArrayList<Letter>();

        Account(int id, String login, String password) {
            this.id = id;
            this.login = login;
            this.password = password;
        }
    }

    public static final class Character {
        /** Character id = player id (sessionId) = the player's entity id. */
        public final int id;
        public final String name;
        public final Account owner;
        public int level;
        public int spriteId;
        public int x;
        public int y;
        public int direction;
        public int hp;
        public int maxHp;
        public int energy;
        public int maxEnergy = 20;
        public int gold;
        /** Good id -> count. */
        public final Map<Integer, Integer> goods = new LinkedHashMap<Integer, Integer>();
        /** Unit id -> count. */
        public final Map<Integer, Integer> units = new LinkedHashMap<Integer, Integer>();
        /** Id of the battle this character is in, or -1 (62049 reply byte 4). */
        public int battleId = -1;
        public int steps;

        Character(Account owner, int id, String name, int level, int spriteId, int x, int y, int hp, int energy,
                int gold) {
            this.id = id;
            this.name = name;
            this.owner = owner;
            this.level = level;
            this.spriteId = spriteId;
            this.x = x;
            this.y = y;
            this.hp = hp;
            this.energy = energy;
            this.gold = gold;
            this.maxHp = hp;
            owner.characters.add(this);
        }

        /** The character as other players see it on the map: a layer-1 walker. */
        public Entity toEntity() {
            Entity e = new Entity(id, name, 1, x, y, spriteId, name + ", level " + level + ".");
            e.direction = direction;
            e.digit = level % 10;
            return e;
        }
    }

    /** A place an object on the map opens (FormScreen2 formId = entity id, kind = speed). */
    public static final class Location {
        public final int id;
        public final String name;
        public final String description;
        /** Actions offered here, in order: name -> FormScreen2 entry code (see its onCommand). */
        public final Map<String, Integer> actions = new LinkedHashMap<String, Integer>();
        public final List<Integer> goodsForSale = new ArrayList<Integer>();
        public final List<Integer> unitsForHire = new ArrayList<Integer>();

        Location(int id, String name, String description, Object... actionsAndCodes) {
            this.id = id;
            this.name = name;
            this.description = description;
            for (int i = 0; i < actionsAndCodes.length; i += 2) {
                actions.put((String) actionsAndCodes[i], (Integer) actionsAndCodes[i + 1]);
            }
        }
    }

    public static final class Good {
        public final int id;
        public final String name;
        public final int price;
        public final int icon;
        public final String description;

        Good(int id, String name, int price, int icon, String description) {
            this.id = id;
            this.name = name;
            this.price = price;
            this.icon = icon;
            this.description = description;
        }
    }

    public static final class Unit {
        public final int id;
        public final String name;
        public final int hp;
        public final int attack;
        public final int cost;
        public final int icon;

        Unit(int id, String name, int hp, int attack, int cost, int icon) {
            this.id = id;
            this.name = name;
            this.hp = hp;
            this.attack = attack;
            this.cost = cost;
            this.icon = icon;
        }
    }

    public static final class Letter {
        public final int id;
        public final String from;
        public final String subject;
        public final String text;
        public boolean read;

        Letter(int id, String from, String subject, String text) {
            this.id = id;
            this.from = from;
            this.subject = subject;
            this.text = text;
        }
    }

    public static final class Fighter {
        public final int id;
        public final String name;
        /** 0 = the player's side, 1 = the enemy. */
        public final int side;
        public final int imageId;
        public int hp;
        public final int maxHp;

        Fighter(int id, String name, int side, int imageId, int hp, int maxHp) {
            this.id = id;
            this.name = name;
            this.side = side;
            this.imageId = imageId;
            this.hp = hp;
            this.maxHp = maxHp;
        }
    }

    public static final class Battle {
        public final int id;
        public final String name;
        public final int x;
        public final int y;
        public final List<Fighter> fighters = new ArrayList<Fighter>();

        Battle(int id, String name, int x, int y) {
            this.id = id;
            this.name = name;
            this.x = x;
            this.y = y;
        }
    }

    /** SMS tariff tree: country -> operator -> tariffs (name, number, SMS text). */
    public static final class SmsCountry {
        public final String code;
        public final String name;
        public final List<SmsOperator> operators = new ArrayList<SmsOperator>();

        SmsCountry(String code, String name, SmsOperator... operators) {
            this.code = code;
            this.name = name;
            Collections.addAll(this.operators, operators);
        }
    }

    public static final class SmsOperator {
        public final String code;
        public final String name;
        public final List<SmsTariff> tariffs = new ArrayList<SmsTariff>();

        SmsOperator(String code, String name, SmsTariff... tariffs) {
            this.code = code;
            this.name = name;
            Collections.addAll(this.tariffs, tariffs);
        }
    }

    public static final class SmsTariff {
        public final String name;
        public final String number;
        public final String text;

        SmsTariff(String name, String number, String text) {
            this.name = name;
            this.number = number;
            this.text = text;
        }
    }

    // ---------------------------------------------------------------- state

    /** Ids of the worlds (game server instances) offered in the 63250 list. */
    public final List<Integer> realms = Collections.singletonList(Integer.valueOf(1));
    public final List<Account> accounts = new ArrayList<Account>();
    public final TileMap map = new TileMap();
    public final List<Entity> entities = new ArrayList<Entity>();
    public final Map<Integer, Location> locations = new LinkedHashMap<Integer, Location>();
    public final Map<Integer, Good> goods = new LinkedHashMap<Integer, Good>();
    public final Map<Integer, Unit> units = new LinkedHashMap<Integer, Unit>();
    public final List<Battle> battles = new ArrayList<Battle>();
    public final List<SmsCountry> smsCountries = new ArrayList<SmsCountry>();
    /** The six label strings of the SMS dialog (62601 reply tail). */
    public final String[] smsLabels = {"Send the text", "to the number", "to get gold.", "Send an SMS with the text",
            "to the number", "to get gold."};
    /** Places marked on the world map (62466). */
    public final List<Entity> places = new ArrayList<Entity>();
    private final Set<Integer> online = new LinkedHashSet<Integer>();
    private int nextAccountId = 2;
    private int nextCharacterId = 1003;

    public World() {
        Account hero = new Account(1, "hero", "secret");
        accounts.add(hero);
        Character aldric = new Character(hero, 1001, "Aldric", 3, SPRITE_KNIGHT, 10, 12, 34, 12, 250);
        aldric.maxHp = 50;
        aldric.goods.put(Integer.valueOf(1), Integer.valueOf(3));
        aldric.goods.put(Integer.valueOf(3), Integer.valueOf(1));
        aldric.units.put(Integer.valueOf(1), Integer.valueOf(4));
        Character mira = new Character(hero, 1002, "Mira", 1, SPRITE_RANGER, 21, 14, 20, 20, 40);
        mira.goods.put(Integer.valueOf(2), Integer.valueOf(2));
        hero.mail.add(new Letter(1, "Guard Bertram", "Welcome",
                "Welcome to Greenvale, traveller. Keep to the paths after dark and mind the wolves by the pond."));
        hero.mail.add(new Letter(2, "Mira", "Herbs", "I found healing herbs near the well."));
        // A second player to chat, write, trade and form a clan with (SocialRequests); offline, so
        // the stand-in answers for them.
        Account rowanAccount = new Account(90, "rowan", "secret");
        accounts.add(rowanAccount);
        Character rowan = new Character(rowanAccount, 2001, "Rowan", 4, SPRITE_RANGER, 22, 13, 40, 20, 180);
        rowan.goods.put(Integer.valueOf(2), Integer.valueOf(3));
        rowan.goods.put(Integer.valueOf(4), Integer.valueOf(1));
        Character brenna = new Character(rowanAccount, 2002, "Brenna", 2, SPRITE_GUARD, 18, 15, 25, 20, 60);
        brenna.goods.put(Integer.valueOf(1), Integer.valueOf(2));

        goods.put(Integer.valueOf(1), new Good(1, "Bread", 5, ICON_BREAD, "A loaf of bread. Restores 5 energy."));
        goods.put(Integer.valueOf(2), new Good(2, "Healing herb", 12, ICON_HERB, "A bitter herb. Restores 15 health."));
        goods.put(Integer.valueOf(3), new Good(3, "Iron sword", 120, ICON_SWORD, "A plain iron sword. Attack +4."));
        goods.put(Integer.valueOf(4), new Good(4, "Leather armour", 90, ICON_ARMOUR, "Light armour. Defence +3."));

        units.put(Integer.valueOf(1), new Unit(1, "Spearman", 20, 4, 50, ICON_SPEARMAN));
        units.put(Integer.valueOf(2), new Unit(2, "Archer", 15, 6, 70, ICON_ARCHER));
        units.put(Integer.valueOf(3), new Unit(3, "Knight", 40, 9, 200, ICON_KNIGHT));

        Location inn = location(new Location(1, "The Old Inn", "Rest here to recover.", "Rest your units", 1,
                "Rent a room", 9, "Rumours", 12, "Tasks", 22, "Guests", 7, "Stable", 11, "Strongbox", 2, "Leave", 15));
        Location market = location(new Location(2, "Market stall", "Food, herbs and a few weapons.", "Buy", 19,
                "Sell", 18, "Exchange", 20, "Search the stalls", 38, "Leave", 15));
        market.goodsForSale.addAll(goods.keySet());
        // Formation (GridLayoutScreen 36930) and Trainer (CharacterScreen 37016) are hero screens.
        Location barracks = location(new Location(3, "Barracks", "Soldiers for hire.", "Hire", 6, "Duties", 34,
                "Dismiss", 36, "Drill fight", 24, "Orders", 30, "Roster", 13, "Sparring", 49, "Hall of fame", 50,
                "Formation", 35, "Trainer", 48, "Leave", 15));
        barracks.unitsForHire.addAll(units.keySet());
        Location well = location(new Location(4, "Village well", "Every five coins thrown in give back one point "
                + "of energy.", "Throw coins", 5, "Make a wish", 42, "Carts", 8, "Leave", 15));
        // The guild hall; codes 3/4/10/17/25 open its rooms, child screens whose kind is the room's id.
        Location hall = location(new Location(5, "Guild hall", "The guild pays and takes guild marks.", "Office", 3,
                "Workshop", 4, "Arena", 10, "Notice room", 17, "Treasury", 25, "Banner", 32, "Ring the bell", 23,
                "Back door", 31, "Leave", 15));
        hall.goodsForSale.addAll(goods.keySet());
        hall.unitsForHire.addAll(units.keySet());
        location(new Location(1009, "Guild office", "Rules, records and members.", "Rules", 43, "Chronicle", 44,
                "Motto", 51, "Membership", 52, "Recruits for marks", 33, "Your chest", 16));
        location(new Location(1011, "Workshop", "Goods for the guild.", "Store", 28, "Take", 29, "Commissions", 39,
                "Sell all", 41, "Stock up", 59, "Marks shop", 53)).goodsForSale.addAll(goods.keySet());
        location(new Location(1022, "Arena", "Watch and wager.", "Battles", 54, "Fight the recruits", 37));
        location(new Location(1008, "Notice room", "Notices of the members.", "Post a notice", 45, "Take a notice", 46,
                "Sign a notice", 47));
        location(new Location(1006, "Treasury", "Marks for services and units.", "Services", 55, "Lend units", 56,
                "Garrison", 57, "Guild roll", 58));

        object(5001, inn, 14, 8, 3, 2, OBJ_INN);
        object(5002, market, 23, 9, 2, 1, OBJ_STALL);
        object(5003, barracks, 25, 16, 3, 2, OBJ_BARRACKS);
        object(5004, well, 17, 16, 1, 1, OBJ_WELL);
        object(5005, hall, 8, 16, 3, 2, OBJ_BARRACKS);

        Entity e = new Entity(6001, "Guard Bertram", 2, 19, 11, SPRITE_GUARD, "Guard Bertram watches the crossroads.");
        e.direction = 180;
        e.digit = 5;
        entities.add(e);
        e = new Entity(6002, "Tilda", 1, 26, 12, SPRITE_MERCHANT, "Tilda the merchant, on her way to the stall.");
        e.digit = 2;
        entities.add(e);

        places.add(new Entity(8001, "Inn", 0, 15, 9, ICON_PLACE, null));
        places.add(new Entity(8002, "Pond", 0, 30, 6, ICON_PLACE, null));

        Battle battle = new Battle(1, "Wolves at the pond", 30, 8);
        battle.fighters.add(new Fighter(1001, "Aldric", 0, SPRITE_KNIGHT, 34, 50));
        battle.fighters.add(new Fighter(9001, "Grey wolf", 1, SPRITE_WOLF, 18, 18));
        battle.fighters.add(new Fighter(9002, "Grey wolf", 1, SPRITE_WOLF, 18, 18));
        battles.add(battle);

        smsCountries.add(new SmsCountry("tl", "Testland",
                new SmsOperator("blue", "Blue Mobile", new SmsTariff("100 gold", "7100", "GOLD 100"),
                        new SmsTariff("500 gold", "7500", "GOLD 500")),
                new SmsOperator("red", "Red Telecom", new SmsTariff("100 gold", "8100", "GOLD 100"))));
        smsCountries.add(new SmsCountry("sl", "Sampleland",
                new SmsOperator("green", "Green Net", new SmsTariff("250 gold", "9250", "GOLD 250"))));
    }

    private Location location(Location l) {
        locations.put(Integer.valueOf(l.id), l);
        return l;
    }

    /** A building: a layer-4 object whose form (kind = location id) opens when walked into. */
    private void object(int id, Location l, int x, int y, int w, int h, int image) {
        Entity e = new Entity(id, l.name, 4, x, y, image, l.name + ".");
        e.width = w;
        e.height = h;
        e.speed = l.id;
        e.locationId = l.id;
        // Layer 4 byte 25 = "walk over it": 0 makes the object a walk target whose form opens.
        e.visibility = 0;
        entities.add(e);
    }

    // ---------------------------------------------------------------- queries and changes

    public synchronized Account findAccount(String login) {
        for (Account a : accounts) {
            if (a.login.equals(login)) {
                return a;
            }
        }
        return null;
    }

    public synchronized Character findCharacter(int id) {
        for (Account a : accounts) {
            for (Character c : a.characters) {
                if (c.id == id) {
                    return c;
                }
            }
        }
        return null;
    }

    /** Creates an account; null when the login is taken. */
    public synchronized Account register(String login, String password) {
        if (findAccount(login) != null) {
            return null;
        }
        Account a = new Account(nextAccountId++, login, password);
        a.mail.add(new Letter(1, "Guard Bertram", "Welcome", "Welcome to Greenvale, " + login + "."));
        accounts.add(a);
        return a;
    }

    public synchronized Character createCharacter(Account owner, String name) {
        return new Character(owner, nextCharacterId++, name, 1, SPRITE_RANGER, 20, 13, 20, 20, 20);
    }

    public synchronized void removeCharacter(Account owner, int id) {
        online.remove(Integer.valueOf(id));
        owner.characters.remove(findCharacter(id));
    }

    public synchronized void setOnline(Character c, boolean on) {
        if (on) {
            online.add(Integer.valueOf(c.id));
        } else {
            online.remove(Integer.valueOf(c.id));
        }
    }

    public synchronized boolean isOnline(Character c) {
        return online.contains(Integer.valueOf(c.id));
    }

    /** Moves a character one step; false (and it stays) when the cell is blocked or taken by an object. */
    public synchronized boolean moveCharacter(Character c, int x, int y) {
        if (!map.walkable(x, y)) {
            return false;
        }
        for (Entity e : entities) {
            if ((e.layer == 4 || e.layer == 2) && x >= e.x && x < e.x + e.width && y >= e.y && y < e.y + e.height) {
                return false;
            }
        }
        c.direction = x > c.x ? 90 : x < c.x ? 270 : y > c.y ? 180 : y < c.y ? 0 : c.direction;
        c.x = x;
        c.y = y;
        c.steps++;
        return true;
    }

    /**
     * Entities whose origin lies in the rectangle and whose layer is in the list (all layers when
     * it is empty), other online characters included; the character exclude is left out.
     */
    public synchronized List<Entity> entitiesIn(int x, int y, int w, int h, int[] layers, Character exclude) {
        List<Entity> all = new ArrayList<Entity>(entities);
        for (Account a : accounts) {
            for (Character c : a.characters) {
                if (c != exclude && online.contains(Integer.valueOf(c.id))) {
                    all.add(c.toEntity());
                }
            }
        }
        List<Entity> list = new ArrayList<Entity>();
        for (Entity e : all) {
            boolean wanted = layers.length == 0;
            for (int l : layers) {
                wanted |= l == e.layer;
            }
            if (wanted && e.x >= x && e.y >= y && e.x < x + w && e.y < y + h) {
                list.add(e);
            }
        }
        return list;
    }

    /** The map entity or character with this id, or null. */
    public synchronized Entity findEntity(int id) {
        for (Entity e : entities) {
            if (e.id == id) {
                return e;
            }
        }
        Character c = findCharacter(id);
        return c == null ? null : c.toEntity();
    }

    public synchronized Battle findBattle(int id) {
        for (Battle b : battles) {
            if (b.id == id) {
                return b;
            }
        }
        return null;
    }

    public synchronized int unreadMail(Account a) {
        int n = 0;
        for (Letter l : a.mail) {
            n += l.read ? 0 : 1;
        }
        return n;
    }
}
