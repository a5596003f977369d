/*
 * Runs the game's render and input loop on a GameCanvas and holds the screen-wide layout metrics,
 * fonts, images and current screen that other screens read through the static instance. Key and
 * pointer callbacks only record an action code, coordinates and a state. run consumes them under
 * the canvas lock, hands them to the current screen, ticks the loading screen, starts any queued
 * server connection, then redraws and flushes, sleeping 50 ms per frame. Screen changes go through
 * applyScreen. initCanvas must run before initLayout, because the layout reads screenWidth,
 * screenHeight and centerX.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import ru.beldabex.IDR;

public final class MainCanvas extends GameCanvas implements Runnable {
    /**
     * Set by the constructor; the static helpers restartGame and openScreen reach the canvas only
     * through it.
     */
    public static MainCanvas instance;
    /**
     * These are defaults: initLayout overwrites cellSize and rowSpacing, and computeVisibleRows
     * uses compactCellSize instead of cellSize when ServerConnection.isFlagThree() is true.
     */
    public byte rowSpacing;
    public byte cellSize;
    public byte headerHeight;
    public byte compactCellSize;
    public int viewHeight;
    public int viewWidth;
    public int screenHeight;
    public int screenWidth;
    public int centerX;
    public int centerY;
    public int bottomY;
    public int leftX;
    public int rightX;
    public int arrowX;
    public int rightSpacing;
    public int titleY;
    public int listY;
    public int hintY;
    public int panelRight;
    public int innerTop;
    public int innerLeft;
    public int innerRight;
    public int itemGap;
    public int itemWidth;
    public int halfStep;
    public int gridTop;
    public int viewTop;
    public int firstItemX;
    public int visibleColumns;
    public int headerY;
    public int columnCount;
    public int contentLeft;
    public int contentTop;
    public int contentWidth;
    public int rowHeight;
    public int pageSize;
    public int secondaryLeft;
    public int secondaryColumnCount;
    public int viewLeft;
    // Inset of the highlighted list row from the view edges.
    public int margin;
    public int imageHeight;
    public int imageWidth;
    public int imageHalfWidth;
    public int visibleRows;
    public BitmapFont leftMenuStyle;
    public BitmapFont rightMenuStyle;
    public BitmapFont titleStyle;
    public BitmapFont textStyle;
    public BitmapFont selectedStyle;
    public BitmapFont hintStyle;
    public BitmapFont iconStyle;
    public BitmapFont textRenderer;
    public String lastMessage;
    /**
     * On a non-blocking screen, a key with no mapped game action takes its position in this table
     * as its action. So code 49 gives 0, and the last entry, 8, gives 12.
     */
    public int[] numericKeyCodes;
    /**
     * 0 after a press, 2 after a repeat, and 1 once the run loop has delivered the key; only
     * states 0 and 2 are delivered.
     */
    private byte keyState;
    private int keyAction;
    /**
     * 0 after a pointer press, and 1 after a release or once run has passed the press on. A
     * release before the next frame therefore cancels the press.
     */
    private byte pointerState;
    private int pointerX;
    private int pointerY;
    public short frameDelay;
    private BaseScreen currentScreen;
    public Graphics graphics;
    public LoadingScreen progressScreen;
    private ScreenStack messageScreen;
    public TileMapScreen overlay;
    public BaseScreen loadingScreen;
    public MapScreen mapScreen;
    public BaseScreen cartScreen;
    public BaseScreen pendingScreen;
    public BaseScreen node;
    public RetryScreen retryScreen;
    public boolean initialized;
    public boolean active;
    private int pendingServerIndex;
    public int serverIndex;
    public boolean running;
    // The image the run loop copies to the screen without double buffering; restartGame replaces it.
    private Image offscreen;
    public Image topImage;
    public boolean showTop;
    public Image bottomImage;
    public boolean showBottom;
    public Image iconFrame;
    public Image blankIcon;
    public Image cursorImage;
    public Image arrowImage;
    public Image bannerImage;
    public Image gemImage;
    public Image shadowImage;
    public Image backgroundImage;
    public Image bulletImage;
    public Image tileImage;
    public Image borderImage;
    public String platform;
    /**
     * Only the first throwable passed to reportError is kept and shown; later ones are ignored
     * while this is non-null.
     */
    public Throwable fatalError;
    public int bytesSent;
    public int bytesReceived;
    /**
     * Starts true and is cleared by the first key or pointer input delivered to any screen other
     * than progressScreen. While it is true, the run loop draws the current screen's help.
     */
    public boolean clickable;
    /**
     * Lines set by showMessages and drawn by the run loop; messageTimer counts the frames since
     * they were set.
     */
    private String[] messages;
    private int messageTimer;
    /**
     * Both server indices start at -1 and both input states at 1, meaning nothing is pending.
     * Full-screen mode is skipped only when the platform property is present and contains the
     * tested device substring.
     */
    public MainCanvas() {
        super(false);
        this.rowSpacing = 7;
        this.cellSize = 5;
        this.headerHeight = 13;
        this.compactCellSize = 10;
        this.numericKeyCodes = new int[]{49, 51, 52, 54, 50, 56, 53, 57, 55, 48, 42, 35, 8};
        instance = this;
        this.pendingServerIndex = -1;
        this.serverIndex = -1;
        this.platform = System.getProperty("microedition.platform");
        if(this.platform == null || this.platform.indexOf("SonyEricssonP") == -1) {
            this.setFullScreenMode(true);
        }
        this.keyState = 1;
        this.pointerState = 1;
        this.frameDelay = 9;
        this.clickable = true;
    }

    /**
     * Setting pendingServerIndex makes the next frame of the run loop start a ConnectingScreen for
     * this id, and the loop then clears it back to -1.
     */
    public final void connectTo(int id) {
        this.pendingServerIndex = id;
        this.serverIndex = id;
    }

    /**
     * Derives every layout metric from the view size and the screen size that initCanvas measured,
     * then recomputes visibleRows. For a 240-wide screen and a 176-wide view, viewLeft is (240 -
     * 176) >> 1 = 32, contentLeft is 37 and margin is 5. With cellSize 5, columnCount is 1 + (176
     * - 10) / 5 = 34.
     */
    public final void initLayout(int width, int height, byte cellSize, byte rowSpacing) {
        this.cellSize = cellSize;
        this.rowSpacing = rowSpacing;
        this.viewWidth = width;
        this.viewHeight = height;
        this.pageSize = 8;
        this.viewLeft = this.screenWidth - this.viewWidth >> 1;
        this.viewTop = this.screenHeight - this.viewHeight >> 1;
        this.itemWidth = 25;
        this.itemGap = 4;
        this.halfStep = this.itemWidth + this.itemGap >> 1;
        this.contentLeft = this.viewLeft + 5;
        this.margin = this.contentLeft - this.viewLeft;
        this.contentTop = this.viewTop + 51;
        this.contentWidth = this.viewWidth - 13;
        this.rowHeight = (this.viewHeight - 70) / rowSpacing;
        // Counts whole icon slots of itemWidth + itemGap across the view less both margins. Adding
        // one itemGap lets the last slot drop its trailing gap, so the 176-wide view holds (166 +
        // 4) / 29 = 5.
        this.visibleColumns = (this.viewWidth - ((this.contentLeft - this.viewLeft) << 1) + this.itemGap) / (this.itemWidth + this.itemGap);
        this.headerY = this.viewTop + 26;
        this.columnCount = 1 + ((this.viewWidth - ((this.contentLeft - this.viewLeft) << 1)) / cellSize);
        this.secondaryLeft = (this.screenWidth - 128 >> 1) + 8;
        this.secondaryColumnCount = 1 + ((this.viewWidth - ((this.secondaryLeft - this.viewLeft) << 1)) / cellSize);
        int visibleHalf = this.visibleColumns >> 1;
        this.bottomY = this.viewTop + this.viewHeight - 12;
        this.leftX = this.viewLeft + 12;
        this.rightX = this.viewLeft + this.viewWidth - 11;
        this.innerLeft = this.viewLeft + 7;
        this.innerRight = this.viewLeft + this.viewWidth - 7;
        this.gridTop = this.viewTop + 31;
        // Places the centre of the first icon so the row is centred on centerX. With five columns
        // and centerX 120, visibleHalf is 2 and the value is 120 - 58 + 2 + 12 = 76. The odd-count
        // shift below moves it to 62, giving centres 62, 91, 120, 149 and 178.
        this.firstItemX = this.centerX - visibleHalf * (this.itemWidth + this.itemGap) + (this.itemGap >> 1) + (this.itemWidth >> 1);
        // Shift by half a step when the column count is odd
        if((this.visibleColumns - (visibleHalf << 1)) != 0) {
            this.firstItemX -= this.itemWidth + this.itemGap >> 1;
        }

        this.innerTop = this.viewTop + 13;
        this.arrowX = this.firstItemX - 19;
        this.rightSpacing = this.screenWidth - this.arrowX;
        this.titleY = this.contentTop;
        this.listY = this.headerY;
        this.hintY = this.viewTop + this.viewHeight - 25;
        this.panelRight = this.viewLeft + this.viewWidth - 6;
        // Must follow the assignments of panelRight and contentLeft, which computeVisibleRows
        // reads.
        this.computeVisibleRows();
        this.initialized = true;
    }

    /**
     * Counts how many cells fit across the text area. When isFlagTwo() holds, the area is the full
     * screen width less 10; otherwise it runs from contentLeft to panelRight. With the layout
     * above, that is (202 - 37) / 5 = 33.
     */
    public final void computeVisibleRows() {
        byte cell = ServerConnection.isFlagThree() ? this.compactCellSize : this.cellSize;
        int span;
        int offset;
        if(ServerConnection.isFlagTwo()) {
            span = this.screenWidth;
            offset = 10;
        } else {
            span = this.panelRight;
            offset = this.contentLeft;
        }

        this.visibleRows = (span - offset) / cell;
    }

    /**
     * Creates the fixed loading, message and retry screens and measures the canvas; until setup
     * loads, the message stack stays current. Only when ServerConnection.loadSetup() succeeds does
     * it show the canvas and start loading a ChoiceScreen with autoSelect on. Returns the
     * off-screen buffer, which is null on double-buffered canvases.
     */
    private Image initScreens() {
        progressScreen = new LoadingScreen();
        messageScreen = new ScreenStack();
        retryScreen = new RetryScreen();
        currentScreen = messageScreen;
        Image image = this.initCanvas();
        if(new ServerConnection().loadSetup()) {
            IDR.display.setCurrent(instance);
            currentScreen = progressScreen;
            progressScreen.start(new ChoiceScreen(true), true);
        }

        return image;
    }

    public final void run() {
        this.running = true;
        this.offscreen = this.initScreens();
        Graphics directGraphics = this.getGraphics();
        // phase names the step in progress and key holds the last delivered action, so the catch
        // below can log where a failure happened.
        String phase = null;
        int key = 0;

        while(this.running) {
            try {
                synchronized(this) {
                    phase = "ViewStylus";
                    // setDisplayActive(false) only checks that the canvas is shown. Input that
                    // arrives while another displayable is current stays pending until the canvas
                    // returns.
                    if(this.setDisplayActive(false) && this.currentScreen != null && (this.pointerState == 2 || this.pointerState == 0)) {
                        if(this.currentScreen != this.progressScreen) {
                            this.clickable = false;
                        }

                        this.pointerState = 1;
                        this.currentScreen.onPointer(this.pointerX, this.pointerY);
                    }

                    phase = "ViewButton";
                    // The same action goes to onCommand and then to onScroll, so a screen can
                    // react to one key in both.
                    if(this.setDisplayActive(false) && this.currentScreen != null && (this.keyState == 2 || this.keyState == 0)) {
                        if(this.currentScreen != this.progressScreen) {
                            this.clickable = false;
                        }

                        this.keyState = 1;
                        key = this.keyAction;
                        this.currentScreen.onCommand(key);
                        this.currentScreen.onScroll(key);
                    }

                    phase = "ViewProgress";
                    if(this.currentScreen == this.progressScreen) {
                        this.progressScreen.tick();
                    }

                    // The index is cleared before start, so a throwing start is not retried. The
                    // ConnectingScreen gets the screen behind any loading or message screen as its
                    // back screen.
                    if(this.pendingServerIndex != -1) {
                        ConnectingScreen cs = new ConnectingScreen(this.pendingServerIndex, this.getActiveScreen());
                        this.pendingServerIndex = -1;
                        cs.start();
                        continue;
                    }

                    phase = "ViewDrawInitial";
                    if(this.currentScreen != null) {
                        if(this.setDisplayActive(false)) {
                            // Clears to black only while the canvas is shown. The screen's image,
                            // if it has one, is then centred on the screen with anchor 3.
                            this.graphics.setColor(0);
                            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                        }

                        if(this.currentScreen.imageId != null) {
                            this.drawImage(this.currentScreen.getImage(this.currentScreen.imageId), centerX, this.centerY, 3);
                        }

                        phase = "ViewDrawCart";
                        if(this.overlay != null) {
                            this.overlay.update();
                        }

                        phase = "ViewDrawMain";
                        this.currentScreen.onShow();
                        if(this.setDisplayActive(false)) {
                            if(this.showTop && this.currentScreen.isFocusable()) {
                                // Anchor 24 is top-right, so the top image sits in the top-right
                                // corner. The bottom image is placed just left of it, or at the
                                // right edge when topImage is null.
                                this.drawImage(this.topImage, this.screenWidth, 0, 24);
                            }

                            if(this.currentScreen != this.progressScreen && this.showBottom) {
                                this.drawImage(this.bottomImage, this.screenWidth - (this.topImage == null ? 0 : this.topImage.getWidth()), 0, 24);
                            }

                            if(this.clickable && this.currentScreen.showsHelp()) {
                                this.currentScreen.drawHelp();
                            }

                            // Show the last message lines for a limited number of frames
                            if(this.messages != null) {
                                ++this.messageTimer;
                                // Messages stay for about 30 frames. The first frame past that, or
                                // any frame on which the current screen reports not visible,
                                // discards them.
                                if(this.messageTimer <= 30 && (this.currentScreen == null || this.currentScreen.isVisible())) {
                                    int y = this.screenHeight - 5;

                                    // Draws only entries 2, 1 and 0, bottom-up with anchor 36
                                    // (bottom-left), so entry 0 ends up on top.
                                    for(int i = 2; i >= 0; --i) {
                                        if(i < this.messages.length) {
                                            this.textRenderer.drawString(this.messages[i], 0, y, 36);
                                            y -= this.rowSpacing;
                                        }
                                    }
                                } else {
                                    this.messages = null;
                                }
                            }
                        }

                        phase = "ViewDrawBattle";
                        if(this.mapScreen != null) {
                            this.mapScreen.updateTimer();
                        }
                    }
                }

                phase = "ViewFlush";
                if(this.setDisplayActive(false)) {
                    // offscreen is non-null only when the canvas is not double-buffered. In that
                    // case screens draw into it, and it is copied to the canvas top-left before
                    // flushGraphics.
                    if(this.offscreen != null) {
                        directGraphics.drawImage(this.offscreen, 0, 0, 20);
                    }

                    try {
                        this.flushGraphics();
                    } catch(Exception e) {
                        ;
                    }
                }

                Thread.sleep(50L);
            } catch(Throwable t) {
                ServerConnection.session.logError(phase, Integer.toString(key), t, false, true);
                this.reportError(t);
            }
        }

    }

    public final void keyPressed(int keyCode) {
        if(this.mapKeyAction(keyCode)) {
            this.keyState = 0;
        }

    }

    public final void keyReleased(int keyCode) {
    }

    public final void keyRepeated(int keyCode) {
        if(this.mapKeyAction(keyCode)) {
            this.keyState = 2;
        }

    }

    public final void pointerPressed(int x, int y) {
        this.pointerX = x;
        this.pointerY = y;
        this.pointerState = 0;
    }

    public final void pointerReleased(int x, int y) {
        this.pointerX = x;
        this.pointerY = y;
        this.pointerState = 1;
    }

    /**
     * Stores the action for a key and returns whether the key should be delivered. Game actions
     * map as up to 4, left to 2, right to 3, down to 5 and fire to 6. A failing getGameAction
     * leaves -1.
     */
    private boolean mapKeyAction(int keyCode) {
        this.keyAction = -1;

        try {
            switch(this.getGameAction(keyCode)) {
                case 1:
                    this.keyAction = 4;
                    break;
                case 2:
                    this.keyAction = 2;
                    break;
                case 5:
                    this.keyAction = 3;
                    break;
                case 6:
                    this.keyAction = 5;
                    break;
                case 8:
                    this.keyAction = 6;
            }
        } catch (Throwable ignored) {
        }

        // A blocking screen gets the raw key code for keys with no game action. It never gets
        // game-action keys, which return false and leave keyState unchanged.
        if(this.currentScreen != null && this.currentScreen.isBlocking()) {
            if(this.keyAction == -1) {
                this.keyAction = keyCode;
                return true;
            } else {
                return false;
            }
        } else {
            if(this.keyAction == -1) {
                // Numeric keys map to their position in the key table
                for(int i = 0; i < this.numericKeyCodes.length; ++i) {
                    if(this.numericKeyCodes[i] == keyCode) {
                        this.keyAction = i;
                        return true;
                    }
                }

                // An unlisted key code still counts as delivered, with action -1.
                return true;
            } else {
                return true;
            }
        }
    }

    /**
     * Injects an action as if a key had just been pressed. The run loop delivers it on its next
     * frame, even to a blocking screen, since no mapping is applied.
     */
    public final void queueKey(int code) {
        this.keyAction = code;
        this.keyState = 0;
    }

    /**
     * Marks the screen dismissed and applies it with kind checks. When it ends up behind the
     * loading screen, its resources are not loaded.
     */
    public final void pushScreen(BaseScreen screen) {
        if(screen == null) {
            return;
        }
        screen.dismissed = true;
        applyScreen(screen, false, true);
    }

    public final void setScreen(BaseScreen screen) {
        if(screen == null) {
            return;
        }

        this.applyScreen(screen, true, true);
    }

    /**
     * link only switches the kind checks in applyScreen; load is always true here.
     */
    public final void switchScreen(BaseScreen screen, boolean link) {
        if(screen == null) {
            return;
        }

        this.applyScreen(screen, true, link);
    }

    /**
     * Here load decides whether a screen shown behind the loading screen loads its resources. When
     * checkKind is set, a current screen of the first kind blocks any switch, and a current screen of
     * the second kind only records the new screen as its parent.
     */
    private void applyScreen(BaseScreen screen, boolean load, boolean checkKind) {
        synchronized(this) {
            // shown is the screen the player sees, looking through the loading screen to the
            // screen it is loading.
            BaseScreen shown = this.currentScreen;
            if(this.currentScreen == this.progressScreen) {
                shown = this.progressScreen.parent;
            }

            if(checkKind && shown != null && screen.getKind() != BaseScreen.TYPE_FIRST) {
                if(shown.getKind() == BaseScreen.TYPE_FIRST) {
                    return;
                }

                if(shown.getKind() == BaseScreen.TYPE_SECOND) {
                    // Re-applying the screen already shown (the loading screen, after a key) is
                    // no new return target.
                    if(shown != screen && screen != this.currentScreen) {
                        shown.parent = screen;
                    }

                    return;
                }
            }

            // A pending redraw set by restartGame replaces a screen with this itemId by a fresh
            // TileMapScreen.
            if(screen.itemId == 36872 && this.overlay != null && this.overlay.pendingRedraw) {
                screen = new TileMapScreen();
            }

            if(this.currentScreen != null) {
                this.currentScreen.active = true;
            }

            // While loading is in progress, the new screen only becomes the loading target, and
            // loads its resources if load is set; applying progressScreen itself changes nothing.
            // Otherwise a complete screen is shown at once, and an incomplete one is started
            // through progressScreen with the load flag.
            if(this.currentScreen == this.progressScreen) {
                if(screen != this.progressScreen) {
                    this.progressScreen.parent = screen;
                    if(load) {
                        screen.loadResources();
                    }
                }
            } else if(screen.isComplete()) {
                this.setCurrentScreen(screen);
            } else {
                this.setDisplayActive(true);
                this.currentScreen = this.progressScreen;
                this.progressScreen.start(screen, load);
            }

        }
    }

    public final void setCurrentScreen(BaseScreen screen) {
        this.setDisplayActive(true);
        this.currentScreen = screen;
    }

    /**
     * Shows a modal message naming the error and the class of the active screen, with the current
     * screen as its back screen.
     */
    public final void reportError(Throwable t) {
        if(this.fatalError == null) {
            this.fatalError = t;
            t.printStackTrace();
            String msg = "Client error:\n" + t.toString();
            this.showMessage(msg + "\n" + this.getActiveScreen().getClass().getName(), true, this.currentScreen);
        }
    }

    public final void showMessage(String text, boolean modal, BaseScreen back) {
        if(text == null) {
            text = "";
        }

        // A modal message gets its own MessageScreen, applied without kind checks. A non-modal one
        // is added to the shared stack, which goes through setScreen and its kind checks. In both
        // cases back defaults to the current screen.
        if(modal) {
            MessageScreen screen = new MessageScreen();
            screen.setText(text, back == null ? this.currentScreen : back);
            this.switchScreen(screen, false);
        } else if(this.messageScreen != null) {
            this.messageScreen.pushMessage(text, back == null ? this.currentScreen : back);
            this.setScreen(this.messageScreen);
        }

    }

    public final void showMessages(String[] lines) {
        // Acts only when setting 11 equals 1 and there is at least one line; new lines restart the
        // 30-frame display.
        if(ServerConnection.session.settings[11] == 1 && lines.length > 0) {
            this.messageTimer = 0;
            this.messages = lines;
        }

    }

    /**
     * Reads one string from the start of data and shows it as a non-modal message. The returned
     * cursor lets the caller keep reading after the string.
     */
    public final ReadCursor showMessageFrom(byte[] data, BaseScreen back) {
        ReadCursor c = new ReadCursor(0);
        String s = ByteDataReader.readString(data, c);
        this.showMessage(s, false, back);
        return c;
    }

    /**
     * Looks through the loading screen, the message stack and screens with itemId 40958 to the
     * screen behind them. Only one level is followed.
     */
    public final BaseScreen getActiveScreen() {
        synchronized(this) {
            BaseScreen screen = this.currentScreen;
            if(this.currentScreen == this.progressScreen) {
                screen = this.progressScreen.parent;
            } else if(this.currentScreen == this.messageScreen) {
                screen = this.messageScreen.parent;
            } else if(this.currentScreen != null && this.currentScreen.itemId == 40958) {
                screen = this.currentScreen.parent;
            }

            return screen;
        }
    }

    /**
     * Does nothing without an image or a graphics context, and swallows drawing errors so that one
     * bad image cannot end the frame.
     */
    public final void drawImage(Image image, int x, int y, int anchor) {
        if(image != null && this.graphics != null) {
            try {
                this.graphics.drawImage(image, x, y, anchor);
            } catch (Throwable ignored) {
                ;
            }

        }
    }

    public final void drawSprite(Sprite item, int transform, int frameIndex, int x, int y, boolean center, int underFrame) {
        if(item != null && this.graphics != null) {
            try {
                // With center set, x and y are the sprite's centre and are moved to its top-left
                // by half its width and height. transform -1 keeps the sprite's current transform.
                if(center) {
                    x -= item.getWidth() >> 1;
                    y -= item.getHeight() >> 1;
                }

                if(transform != -1) {
                    item.setTransform(transform);
                }

                // When underFrame is not -1 it is painted first as a frame under frameIndex, at the
                // same position and transform.
                if(underFrame != -1) {
                    item.setFrame(underFrame);
                    item.setPosition(x, y);
                    item.paint(this.graphics);
                }

                item.setFrame(frameIndex);
                item.setPosition(x, y);
                item.paint(this.graphics);
            } catch (Throwable ignored) {
                ;
            }

        }
    }

    /**
     * Returns whether the canvas was current before the call. With flag true it also makes the
     * canvas current, yet still returns false on that first call.
     */
    public final boolean setDisplayActive(boolean flag) {
        boolean res = IDR.display.getCurrent() == this;
        if(flag && !res) {
            IDR.display.setCurrent(this);
        }

        return res;
    }

    /**
     * Needs backgroundImage to be loaded first; imageHalfWidth rounds down, so a 101-wide image
     * gives 50.
     */
    public final void loadImageMetrics() {
        this.imageHeight = this.backgroundImage.getHeight();
        this.imageWidth = this.backgroundImage.getWidth();
        this.imageHalfWidth = this.imageWidth >> 1;
    }

    /**
     * Re-measures the canvas and rebuilds the layout with the stored view size. If the overlay is
     * the active screen, it is replaced at once; otherwise pendingRedraw defers the replacement to
     * applyScreen.
     */
    public static void restartGame() {
        instance.offscreen = instance.initCanvas();
        instance.initLayout(instance.viewWidth, instance.viewHeight, instance.cellSize, instance.rowSpacing);
        if(instance.overlay != null) {
            if(instance.overlay == instance.getActiveScreen()) {
                instance.setScreen(new TileMapScreen());
            } else {
                instance.overlay.pendingRedraw = true;
            }
        }

    }

    private Image initCanvas() {
        Graphics g = this.getGraphics();
        this.screenWidth = this.getWidth();
        // Uses the larger of the canvas size and the clip size for each dimension.
        if(g.getClipWidth() > this.screenWidth) {
            this.screenWidth = g.getClipWidth();
        }

        this.screenHeight = this.getHeight();
        if(g.getClipHeight() > this.screenHeight) {
            this.screenHeight = g.getClipHeight();
        }

        // Replace the height reported on Nokia devices with a fixed full-screen height
        if(this.isNokia()) {
            // For example, a reported height of 144 or 156 becomes 208; 234, 248 or 250 becomes
            // 320; 288 becomes 416; and 96 becomes 160. Other heights stay as measured.
            if(this.screenHeight != 144 && this.screenHeight != 156) {
                if(this.screenHeight != 234 && this.screenHeight != 248 && this.screenHeight != 250) {
                    if(this.screenHeight == 288) {
                        this.screenHeight = 416;
                    } else if(this.screenHeight == 96) {
                        this.screenHeight = 160;
                    }
                } else {
                    this.screenHeight = 320;
                }
            } else {
                this.screenHeight = 208;
            }
        }

        this.centerX = this.screenWidth >> 1;
        this.centerY = this.screenHeight >> 1;
        Image buf = null;
        // Without double buffering, all drawing goes to this buffer, which run copies to the
        // screen each frame.
        if(!this.isDoubleBuffered()) {
            buf = Image.createImage(this.screenWidth, this.screenHeight);
            g = buf.getGraphics();
        }

        this.graphics = g;
        // Sets a proportional, plain, small font as the default for the drawing context.
        g.setFont(Font.getFont(64, 0, 8));
        return buf;
    }

    public final void resetState() {
        this.active = false;
        this.initialized = false;
        this.lastMessage = null;
    }

    /**
     * The market panel is applied after battle, so applyScreen weighs it against whatever screen
     * applying battle left shown. isFlagFour() suppresses the panel.
     */
    public final void showBattle(MapScreen battle, boolean withMarket) {
        this.setScreen(battle);
        if(withMarket && !ServerConnection.isFlagFour()) {
            this.setScreen(new MarketPanel(battle, -1, -1));
        }

    }

    /**
     * Picks one of three chat screens, testing isFlagOne() before isFlagTwo(), and applies it with
     * setScreen.
     */
    public static void openScreen(BaseScreen back, boolean force) {
        if(ServerConnection.isFlagOne()) {
            instance.setScreen(new ChatForm(back, force));
        } else if(ServerConnection.isFlagTwo()) {
            instance.setScreen(new MessageScreen2(back, force));
        } else {
            instance.setScreen(new ChatScreen(back, force));
        }
    }

    /**
     * False when the platform property is missing; true when it contains the tested vendor
     * substring.
     */
    public final boolean isNokia() {
        if (this.platform == null || this.platform.indexOf("Nokia") == -1)
            return false;
        else
            return true;
    }

    /**
     * True when the platform property is missing; false only when it contains the tested vendor
     * substring.
     */
    public final boolean isFullScreen() {
        if (this.platform == null || this.platform.indexOf("SonyEricsson") == -1)
            return true;
        else
            return false;
    }
}
