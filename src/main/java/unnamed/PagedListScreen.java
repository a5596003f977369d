/*
 * Scrolling menu built from the screen's text lines: every line except the last two is a row, and
 * the page size is derived from the screen height. Choosing a row opens a screen picked by its
 * position. In compact mode the second line is dropped once and the later rows move up by one. The
 * row that sends 62672 opens an OptionsScreen whose id and flags come from the first two bytes of
 * the reply.
 */
package unnamed;

public final class PagedListScreen extends BaseScreen {
    private final boolean compact;
    private final int firstParam;
    private final int secondParam;
    private int rowHeight;
    private int pageSize;
    private boolean built;

    public PagedListScreen(BaseScreen basescreen, int i, int j, boolean flag) {
        super(36936, 4, basescreen);
        firstParam = i;
        secondParam = j;
        compact = flag;
        // The gap between rows is 3 pixels on screens at least 140 tall, otherwise 2. For height
        // 176 and rowSpacing 14, pageSize = 131 / 17 = 7 rows; the clamp keeps at least one.
        rowHeight = MainCanvas.instance.screenHeight >= 140 ? 3 : 2;
        pageSize = (MainCanvas.instance.screenHeight - 45) / (MainCanvas.instance.rowSpacing + rowHeight);
        if (pageSize < 1) {
            pageSize = 1;
        }
    }

    public final boolean onPointer(int i, int j) {
        if (handlePointer(i, j, -1, -1, true, true, -1, false)) {
            return true;
        }
        // Maps a tap's y to a row of the visible page, limited to rows that exist. The tap then
        // selects that row and queues key 6, so it acts like the select command.
        if ((i = indexAt(j, MainCanvas.instance.headerY, MainCanvas.instance.rowSpacing + rowHeight, Math.min(textLines.length - 2, pageSize))) != -1) {
            selectedSub = i + subScroll;
            MainCanvas.instance.queueKey(6);
            return true;
        } else {
            return false;
        }
    }

    public final void onShow() {
        int i = MainCanvas.instance.headerY;
        // Draws one page from subScroll; the highlight bar is drawn under the selected row before
        // its text.
        for (int j = subScroll; j < subScroll + pageSize; j++) {
            if (j == selectedSub) {
                MainCanvas.instance.graphics.setColor(0xffffdd);
                MainCanvas.instance.graphics.fillRect(MainCanvas.instance.viewLeft + MainCanvas.instance.margin, i, MainCanvas.instance.screenWidth - (MainCanvas.instance.margin << 1), MainCanvas.instance.rowSpacing);
            }
            if (j < textLines.length - 2) {
                MainCanvas.instance.textStyle.drawString(getLine(j), MainCanvas.instance.centerX, i + 1, 17);
            }
            i += MainCanvas.instance.rowSpacing + rowHeight;
        }

        if (compact) {
            drawLabels(12, 11, null, null);
        } else {
            drawLabels(13, 12, null, null);
        }
    }

    public final boolean isComplete() {
        boolean flag;
        if ((flag = super.isComplete()) && !built) {
            built = true;
            if (compact) {
                // the compact list leaves out the second line
                int i = 0;
                String as[] = new String[textLines.length - 1];
                for (int j = 0; j < as.length; j++) {
                    if (j == 1) {
                        i++;
                    }
                    as[j] = getLine(j + i);
                }

                textLines = as;
            }
        }
        return flag;
    }

    public final void onResourceLoaded(byte type, byte subtype, int requestId, byte data[]) {
        super.onResourceLoaded(type, subtype, requestId, data);
        if (type == 0 && requestId == 62672) {
            // A first byte of 1 opens the fixed ten-tab OptionsScreen (36987); anything else opens
            // 36988, built from the flags in the second byte.
            MainCanvas.instance.setScreen(new OptionsScreen(data[0] == 1 ? 36987 : 36988, this, data[1]));
            dismissed = false;
        }
    }

    public final void onCommand(int i) {
        switch (i) {
            case 1:
            case 6:
                // Compact row n maps to full row n+1 for n ≥ 1. Full row 1, the ItemBrowser with
                // true, has no compact counterpart.
                if (selectedSub == 0) {
                    MainCanvas.instance.setScreen(new ItemSlotScreen(this, -1));
                } else if (!compact && selectedSub == 1) {
                    MainCanvas.instance.setScreen(new ItemBrowser(this, true, null, -1, false));
                } else if (!compact && selectedSub == 2 || compact && selectedSub == 1) {
                    MainCanvas.instance.setScreen(new ItemBrowser(36910, this, null));
                } else if (!compact && selectedSub == 3 || compact && selectedSub == 2) {
                    MainCanvas.instance.setScreen(new ItemBrowser(36874, this, firstParam, secondParam));
                } else if (!compact && selectedSub == 4 || compact && selectedSub == 3) {
                    MainCanvas.instance.setScreen(new ItemListScreen(this, 0));
                } else if (!compact && selectedSub == 5 || compact && selectedSub == 4) {
                    MainCanvas.instance.setScreen(new AnimatedSprite(36960, this));
                } else if (!compact && selectedSub == 6 || compact && selectedSub == 5) {
                    MainCanvas.instance.setScreen(new AnimatedSprite(36961, this));
                } else if (!compact && selectedSub == 7 || compact && selectedSub == 6) {
                    MainCanvas.instance.setScreen(new MenuScreen(this));
                } else if (!compact && selectedSub == 8 || compact && selectedSub == 7) {
                    MainCanvas.instance.setScreen(new ItemScreen(37014, this));
                } else if (!compact && selectedSub == 9 || compact && selectedSub == 8) {
                    MainCanvas.instance.pushScreen(this);
                    ServerConnection.session.sendEmptyPacket(this, 62672);
                } else if (!compact && selectedSub == 10 || compact && selectedSub == 9) {
                    MainCanvas.instance.setScreen(new ItemScreen(37032, this));
                } else if (!compact && selectedSub == 11 || compact && selectedSub == 10) {
                    MainCanvas.instance.setScreen(new ItemScreen(37041, this));
                }
                break;

            // Command 0 on the root screen, which has no parent, opens the tile map instead of
            // going back.
            case 0:
                if (parent == null) {
                    MainCanvas.instance.setScreen(new TileMapScreen());
                    break;
                }
                handleAction(i, 0, true, false, false);
                break;

            // Moving up from the first row wraps to the last and scrolls it to the page bottom.
            // With 12 rows and pageSize 7, selectedSub becomes 11 and subScroll 5.
            case 4:
                if (selectedSub > 0) {
                    if (--selectedSub < subScroll) {
                        subScroll--;
                    }
                } else {
                    selectedSub = textLines.length - 3;
                    if ((subScroll = selectedSub - pageSize + 1) < 0) {
                        subScroll = 0;
                    }
                }
                break;

            // Moving down from the last row wraps to the top and resets the scroll.
            case 5:
                if (selectedSub < textLines.length - 3) {
                    if (++selectedSub < subScroll + pageSize) {
                        break;
                    }
                    subScroll++;
                } else {
                    subScroll = selectedSub = 0;
                }
                break;

            default:
                handleAction(i, 0, true, false, false);
                break;
        }

    }

    public final boolean isEnabled() {
        return false;
    }

    /**
     * Recomputes the row gap and page size so they follow the current screen height and row
     * spacing.
     */
    public final void reload() {
        rowHeight = MainCanvas.instance.screenHeight >= 140 ? 3 : 2;
        pageSize = (MainCanvas.instance.screenHeight - 45) / (MainCanvas.instance.rowSpacing + rowHeight);
        if (pageSize < 1) {
            pageSize = 1;
        }
        super.reload();
    }
}
