package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/*
 * Map screen. Renders terrain tiles and entities (other players, NPCs, objects) around the
 * local player and lets the player walk by moving a cursor over the grid (keys or taps) and
 * confirming it, which runs a breadth-first path search to the cursor cell.
 */
public final class TileMapScreen extends BaseScreen {

    /* Resource keys for the images and the sound used by this screen */
    private final Integer keyCursor    = new Integer(41224);
    private final Integer keyPath      = new Integer(41235);
    private final Integer keyHighlight = new Integer(41238);
    private final Integer keyMarker    = new Integer(41469);
    private final Integer keyMenu      = new Integer(36);

    /* Map grid layout dimensions */
    private final int windowCols;   // columns in one map region (halfCols + 1)
    private final int windowRows;   // rows in one map region (halfRows + 1)
    private final int mapCols;      // visible grid columns (odd number)
    private final int halfCols;     // center column index (mapCols / 2)
    private final int mapRows;      // visible grid rows (odd number)
    private final int halfRows;     // center row index (mapRows / 2)
    private final int topBarHeight; // pixel height reserved above the map area for the title bar

    /* Map display area pixel-offset and size */
    private int originX;    // screen X where the map grid starts
    private int originY;    // screen Y where the map grid starts
    private int boardWidth; // total pixel width of the map grid
    private int boardHeight;// total pixel height of the map grid
    private ScrollGrid mapLayer;        // primary scrollable tile map layer
    private ScrollGrid overlayLayer;    // secondary layer prepared while the player walks a path
    private boolean areaSynced;         // true once the data around the player has arrived

    /* Player and entity collections */
    private WalkerSprite player; // the locally controlled player sprite
    private Vector entities;     // all live game objects (NPCs, items, other players)

    /* Pathfinding state */
    private Vector pathNodes = new Vector();    // map regions whose data has been requested and not yet received
    private int lastPlayerX; // player X position when the map layer was last aligned
    private int lastPlayerY; // player Y position when the map layer was last aligned

    /*
     * Cursor cell in grid coordinates. It rests on the center cell (halfCols, halfRows)
     * and is moved by the direction keys or by tapping a cell.
     */
    private int cursorCol;      // target tile column
    private int cursorRow;      // target tile row
    private boolean cursorMoved; // true if the cursor was moved since the last confirm

    /* Pending movement queued while the player is already walking */
    private int pendingCol = -1;
    private int pendingRow = -1;
    private boolean movePending;

    /* Per-update tile/sprite animation frames */
    private int animFrame;
    private int animTicks;
    private int tileFrame;
    private int tileTicks;
    private String mapName;
    private long frameTime;
    private boolean ready; // false when a walker opened another screen on this tick
    private boolean playerWalking; // true when the player had queued moves (or a pending move was handled) on this tick
    public boolean pendingRedraw = false;
    public ProgressList hud;

    // Reads the screen geometry, sizes the odd-sized map grid around a center cell,
    // creates the map layer and registers this screen as the MainCanvas overlay.
    public TileMapScreen() {
        super(36872, -1, null);
        entities = new Vector();
        queueImage(keyCursor);
        queueImage(keyPath);
        queueImage(keyMarker);
        queueImage(keyHighlight);
        queueSound(keyMenu);
        hud = new ProgressList(this);
        // Calculate how many columns fit on screen. Subtract 1 if the count is even
        // so that mapCols is always odd, giving a single centre column (halfCols).
        int cols = MainCanvas.instance.screenWidth / ServerConnection.session.settings[20];
        // cols - ((cols >> 1) << 1) is cols mod 2 for non-negative cols; e.g. a 240 px wide screen
        // with 16 px cells gives 15 columns (kept), 256 px gives 16, reduced to 15.
        if ((cols - ((cols >> 1) << 1)) == 0) {
            --cols;
        }
        this.mapCols  = cols;
        // With mapCols = 15, halfCols = 7, which is both the centre index and the cursor's resting
        // column.
        this.halfCols = this.mapCols >> 1;
        // boardWidth: total pixel width of the map; used to centre it horizontally on screen.
        this.boardWidth = this.mapCols * ServerConnection.session.settings[20];
        // Reserve space for the title bar above the map.
        int barHeight = ServerConnection.isFlagThree() ? MainCanvas.instance.headerHeight : MainCanvas.instance.rowSpacing + 4;
        this.topBarHeight = barHeight;
        // Same odd-by-construction row count.
        int rows = (MainCanvas.instance.screenHeight - this.topBarHeight) / ServerConnection.session.settings[20];
        // Same parity test as for columns; e.g. (320 - 20) / 16 = 18 rows is reduced to 17, so
        // halfRows = 8.
        if ((rows - ((rows >> 1) << 1)) == 0) {
            --rows;
        }
        this.mapRows  = rows;
        this.halfRows = this.mapRows >> 1;
        // boardHeight: total pixel height of the map grid.
        this.boardHeight = this.mapRows * ServerConnection.session.settings[20];
        // Centre the map grid on screen, but never above the top bar.
        this.originX = MainCanvas.instance.screenWidth - this.boardWidth >> 1;
        this.originY = MainCanvas.instance.screenHeight - this.boardHeight >> 1;
        // Vertical centring can put the grid under the title bar when spare height is small, so
        // the bar height is the lower bound.
        if (this.topBarHeight > this.originY) {
            this.originY = this.topBarHeight;
        }
        // A region is just over half the visible grid on each axis, so three regions across and
        // down (3 * windowCols) always cover the grid; e.g. 15 columns give 8-wide regions and a
        // 24-column span.
        this.windowCols = this.halfCols + 1;
        this.windowRows = this.halfRows + 1;
        // The last argument is the layer's tileBase: the primary layer owns region tags 1-9, the
        // overlay uses 9 so its tags are 10 and up.
        this.mapLayer   = new ScrollGrid(this.windowCols, this.windowRows, this.mapCols, this.mapRows, 0);
        // Registered last, so the canvas only reaches this screen once the grid fields are set.
        MainCanvas.instance.overlay = this;
    }

    // Thin wrapper around entities.elementAt; returns null for out-of-range indices.
    private GameObject getEntity(int index) {
        return index >= 0 && index < this.entities.size() ? (GameObject)this.entities.elementAt(index)
                                                          : null;
    }

    // Returns the last entity in the list whose bounds contain the cursor cell in world
    // coordinates. Entities on layers 6, 98 and 99 are never returned; layer 7 only when
    // includeDecorOnly is true.
    private GameObject findEntityAtCursor(boolean includeDecorOnly) {
        // Locks the screen because packet handlers add and remove entities on another path while
        // this walks the list.
        synchronized(this) {
            GameObject entity = null;
            int targetX       = mapLayer.viewX + cursorCol;
            int targetY       = mapLayer.viewY + cursorRow;

            // Walks from the end so the entity sorted last, the one drawn on top, wins when
            // several cover the cell.
            for (int i = entities.size() - 1; i >= 0; --i) {
                entity = this.getEntity(i);
                // Bounds are half-open: originX/originY inclusive, maxX/maxY exclusive.
                if (entity.originX <= targetX && entity.maxX > targetX
                    && entity.originY <= targetY && entity.maxY > targetY
                    && entity.layer != 6
                    && (includeDecorOnly || entity.layer != 7)
                    && entity.layer != 99
                    && entity.layer != 98) {
                    return entity;
                }
            }
            return null;
        }
    }

    // Transfers all tile/item/scroll state from sourceLayer into targetLayer. Used both to seed
    // the overlay layer with the current map when a path move begins and to promote the overlay
    // back into the primary map layer.
    // After copying to mapLayer also recenters the cursor and resets the region bookkeeping.
    private void copyLayer(ScrollGrid targetLayer, ScrollGrid sourceLayer) {
        if (targetLayer == null || sourceLayer == null) {
            return;
        }

        // The target's region list is replaced wholesale; region arrays are shared, not copied, so
        // both layers refer to the same cell records.
        targetLayer.items.removeAllElements();

        int i;

        for (i = 0; i < sourceLayer.items.size(); ++i) {
            targetLayer.items.addElement(sourceLayer.items.elementAt(i));
        }

        // Copies only the visible mapCols x mapRows cells, not whole regions.
        for (int col = 0; col < this.mapCols; ++col) {
            for (int row = 0; row < this.mapRows; ++row) {
                targetLayer.setCell(col, row, sourceLayer.getCell(col, row));
            }
        }

        targetLayer.originX = sourceLayer.originX;
        targetLayer.originY = sourceLayer.originY;
        targetLayer.viewX   = sourceLayer.viewX;
        targetLayer.viewY   = sourceLayer.viewY;
        // Only promotion into the primary layer resets the cursor and lastPlayer position and
        // drops the overlay; seeding the overlay leaves this screen's state alone.
        if (this.mapLayer == targetLayer) {
            this.cursorCol     = this.halfCols;
            this.cursorRow     = this.halfRows;
            this.lastPlayerX   = this.player.originX;
            this.lastPlayerY   = this.player.originY;
            this.overlayLayer = null;
            // refresh receives the pathNodes list and the entities, so promoting also re-derives
            // which regions are still missing and clears old path markings.
            this.mapLayer.refresh(this.pathNodes, this.entities);
        }
    }

    // Called once all map data and images have arrived. Purges layer 4/98/99 entities that lie
    // outside the loaded regions and rebuilds the image cache from the images still referenced,
    // releasing the rest.
    private void rebuildCache() {
        int layerIndex;
        synchronized(this) {
            // Sprites are cut from cached images, so they are dropped before the image cache is
            // replaced below.
            if (this.sprites != null) {
                this.sprites.clear();
            }

            // bounds of the loaded regions, used to decide which layer 4/98/99 entities stay
            int maxTileX = this.mapLayer.originX + 3 * this.windowCols;
            int maxTileY = this.mapLayer.originY + 3 * this.windowRows;
            int interactiveCount = 0;

            // reverse pass so removal does not skip indices
            for (int i = this.entities.size() - 1; i >= 0; --i) {
                GameObject entity;
                // An entity is purged only if both its start and end edge lie on the same outer
                // side of the loaded span, so one overlapping the edge stays.
                if (((entity = this.getEntity(i)).layer == 4 || entity.layer == 99 || entity.layer == 98)
                    && (entity.maxX < this.mapLayer.originX && entity.originX < this.mapLayer.originX
                        || entity.maxX > maxTileX && entity.originX > maxTileX
                        || entity.maxY < this.mapLayer.originY && entity.originY < this.mapLayer.originY
                        || entity.maxY > maxTileY && entity.originY > maxTileY)) {
                    this.entities.removeElementAt(i);
                } else if (entity.layer == 2) {
                    ++interactiveCount;
                }
            }

            // 2000 ms per layer-2 entity, at least 2000 ms even when there are none; e.g. three
            // entities give 6000 ms.
            WalkerSprite.highlightTime = interactiveCount * 2000L;
            if (WalkerSprite.highlightTime < 2000L) {
                WalkerSprite.highlightTime = 2000L;
            }

            // Holds the pending-image lock so a loader cannot add to the old table while it is
            // being swapped out.
            synchronized(this.pendingImageIds) {
                // preserve old image cache so images that are still needed can be reused
                Hashtable oldCache = this.images;

                // fresh cache to fill with only referenced images
                this.images = new Hashtable();

                Integer id;
                Object cached;

                // re-adds every tile image of the nine loaded regions to the new cache
                for (layerIndex = 0; layerIndex < 9; ++layerIndex) {
                    BitfieldRecord[][] region;
                    // Region slots are read from index 1, matching tags 1-9 minus a tileBase of 0;
                    // a null slot is a region not yet received and is skipped.
                    if ((region = (BitfieldRecord[][])this.mapLayer.items.elementAt(layerIndex + 1)) != null) {
                        for (int row = 0; row < this.windowRows; ++row) {
                            for (int col = 0; col < this.windowCols; ++col) {
                                BitfieldRecord tile = region[row][col];
                                // Only ids found in the old cache are carried over; a tile image
                                // never loaded stays absent and will be queued again by later
                                // data.
                                if (tile.lowId != null
                                    && this.images.get(tile.lowId) == null
                                    && (cached = oldCache.get(tile.lowId)) != null) {
                                    this.images.put(tile.lowId, cached);
                                }

                                if (tile.midId != null
                                    && this.images.get(tile.midId) == null
                                    && (cached = oldCache.get(tile.midId)) != null) {
                                    this.images.put(tile.midId, cached);
                                }

                                if (tile.highId != null
                                    && this.images.get(tile.highId) == null
                                    && (cached = oldCache.get(tile.highId)) != null) {
                                    this.images.put(tile.highId, cached);
                                }
                            }
                        }
                    }
                }

                // re-adds entity images (primary and secondary)
                for (layerIndex = 0; layerIndex < this.entities.size(); ++layerIndex) {
                    GameObject entity = this.getEntity(layerIndex);
                    if (entity.imageId != null && this.images.get(entity.imageId) == null) {
                        if ((cached = oldCache.get(entity.imageId)) != null) {
                            this.images.put(entity.imageId, cached);
                        }
                    }

                    // The secondary image is checked on its own, so an entity sharing a primary
                    // id with an earlier one still carries its secondary over.
                    if (entity.secondaryId != null && this.images.get(entity.secondaryId) == null && (cached = oldCache.get(entity.secondaryId)) != null) {
                        this.images.put(entity.secondaryId, cached);
                    }
                }

                // re-adds the screen's own images
                if ((cached = oldCache.get(keyCursor)) != null) {
                    this.images.put(keyCursor, cached);
                }
                if ((cached = oldCache.get(keyPath)) != null) {
                    this.images.put(keyPath, cached);
                }
                if ((cached = oldCache.get(keyHighlight)) != null) {
                    this.images.put(keyHighlight, cached);
                }
                if ((cached = oldCache.get(keyMarker)) != null) {
                    this.images.put(keyMarker, cached);
                }

                Vector hudIds;
                if ((hudIds = this.hud.getIds()) != null) {
                    for (layerIndex = 0; layerIndex < hudIds.size(); ++layerIndex) {
                        id = (Integer)hudIds.elementAt(layerIndex);
                        if ((cached = oldCache.get(id)) != null) {
                            this.images.put(id, cached);
                        }
                    }
                }

                // frees all old images.
                oldCache.clear();
            }
        }
        Runtime.getRuntime().gc();
    }

    // Requests the tile data of every region of the given layer that is still missing
    // (regions are tagged 1-9 relative to the layer's tileBase) and stores each region's
    // world origin in its ListNode so the received data can be placed.
    private void refreshPathNodes(ScrollGrid pathLayer) {
        synchronized(this) {
            // refresh refills pathNodes with the regions this layer still lacks; the loop then
            // fills in their positions and sends the requests.
            pathLayer.refresh(this.pathNodes, this.entities);
            int i;
            if (this.pathNodes.size() > 0) {
                for (i = this.pathNodes.size() - 1; i >= 0; --i) {

                    int neighborOriginX = pathLayer.originX;
                    int neighborOriginY = pathLayer.originY;
                    int neighborIndex;
                    ListNode node;
                    // Tag minus tileBase is the region number 1-9, laid out column by column: 1-3
                    // in the first column from top to bottom, 4-6 in the second, 7-9 in the third.
                    switch(neighborIndex = (node = (ListNode)this.pathNodes.elementAt(i)).tag - pathLayer.tileBase) {
                        case 1:
                            break;
                        case 2:
                            neighborOriginY += this.windowRows;
                            break;
                        case 3:
                            // Shifted left once, a region height doubles; e.g. windowRows 9 puts
                            // region 3 at originY + 18.
                            neighborOriginY += this.windowRows << 1;
                            break;
                        case 4:
                            neighborOriginX += this.windowCols;
                            break;
                        case 5:
                            neighborOriginX += this.windowCols;
                            neighborOriginY += this.windowRows;
                            break;
                        case 6:
                            neighborOriginX += this.windowCols;
                            neighborOriginY += this.windowRows << 1;
                            break;
                        case 7:
                            neighborOriginX += this.windowCols << 1;
                            break;
                        case 8:
                            neighborOriginX += this.windowCols << 1;
                            neighborOriginY += this.windowRows;
                            break;
                        case 9:
                            neighborOriginX += this.windowCols << 1;
                            neighborOriginY += this.windowRows << 1;
                            break;
                        default:
                            // Nodes whose tag is outside 1-9 for this layer are left in the list
                            // with no request sent.
                            continue;
                    }

                    // The region's world origin is kept in the node so the 61969 handler can place
                    // received cells and ask for that region's entities.
                    node.startOffset = neighborOriginX;
                    node.endOffset   = neighborOriginY;
                    // The request carries the region tag so the reply comes back with the same
                    // region byte.
                    ServerConnection.session.sendPosition(null, node.tag, 61969, neighborOriginX, neighborOriginY, this.windowCols, this.windowRows, 0);
                }
            }
        }
    }

    // Adds a newly received entity to the entities list and queues its images, or, when
    // animate is true, moves an already known walker to the received position with a
    // timed step instead of teleporting it.
    private void syncEntity(GameObject incoming, long now, boolean animate) {
        synchronized(this) {
            GameObject walker;
            BitfieldRecord recCell;
            // Entities are matched by typeId; a known one is never added twice.
            if ((walker = findEntityById(incoming.typeId)) != null) {
                // Only a position change triggers the move; the list is re-sorted before the
                // walker's step starts.
                if (animate && (walker.originX != incoming.originX || walker.originY != incoming.originY)) {
                    walker.insertSorted(this.entities, true);
                    if (walker.layer == 1 || walker.layer == 2) {
                        // 50 is the step duration used when the destination cell is off the loaded
                        // grid; otherwise the cell's count sets it.
                        short dur = 50;
                        if ((recCell = this.mapLayer.getCell(incoming.originX - this.mapLayer.viewX, incoming.originY - this.mapLayer.viewY)) != null) {
                            dur = recCell.count;
                            ((WalkerSprite)walker).moveTo(incoming.originX, incoming.originY, dur, now, false);
                        } else {
                            ((WalkerSprite)walker).moveTo(incoming.originX, incoming.originY, dur, now, false);
                        }
                    }
                }
            } else {
                // The start position is set to the received position so isNearPlayer and drawing
                // measure from where the entity appeared.
                incoming.startX = incoming.originX;
                incoming.startY = incoming.originY;
                incoming.insertSorted(this.entities, false);
                // Layer 7 entities are drawn with the cursor image, so none of their own images
                // are queued.
                if (incoming.layer != 7) {
                    if (incoming.layer == 2) {
                        // A new layer-2 entity on a cell the player is about to walk onto stops
                        // the current path.
                        if (this.player != null && this.player.hasQueuedAt(incoming.originX, incoming.originY)) {
                            this.cancelMove(false, true);
                        }

                        if ((recCell = this.mapLayer.getCell(incoming.originX - this.mapLayer.viewX, incoming.originY - this.mapLayer.viewY)) != null) {
                            // Its cell gets state 0 so later path searches treat it as blocked.
                            recCell.kind = 0;
                        }
                    }

                    this.queueImage(incoming.imageId);
                    this.queueImage(incoming.secondaryId);
                }
            }
        }
    }

    // Draws the animated highlight sprite on the cursor cell.
    private void drawSprite(Sprite image) {
        ++this.animTicks;
        // The frame advances once every (server level + 1) calls, so a higher level means a slower
        // animation.
        if (this.animTicks > ServerConnection.getServerLevel()) {
            this.animTicks = 0;
            ++this.animFrame;
            if (this.animFrame >= animFrameCount()) {
                this.animFrame = 0;
            }
        }

        MainCanvas.instance.drawSprite(image, 0, this.animFrame,
                this.originX + this.cursorCol * ServerConnection.session.settings[20] + (ServerConnection.session.settings[20] >> 1),
                this.originY + this.cursorRow * ServerConnection.session.settings[20] + (((Layer)image).getHeight() >> 1),
                true, -1);
    }

    // Draws the destination marker at every queued player step that does not target
    // an entity (refIndex == -1).
    private void drawTargets() {
        WalkerSprite player = this.player;
        ScrollGrid map = this.mapLayer;
        Image marker = this.getImage(keyMarker);

        // Early exit if any required object is missing
        if (player == null || map == null || marker == null) {
            return;
        }

        for (int i = 0; i < player.queueSize(); i++) {
            ListNode node = player.queueAt(i);
            // Steps with an entity target are skipped; only plain walk steps get a marker.
            if (node == null || node.refIndex != -1) {
                continue;
            }

            // Queued steps hold world coordinates, so the view offset is subtracted before scaling
            // to pixels; e.g. step x 105, viewX 98, 16 px cells and originX 0 give 7 * 16 + 8 =
            // 120.
            int screenX = this.originX + (node.startOffset - map.viewX) * ServerConnection.session.settings[20] + (ServerConnection.session.settings[20] >> 1);
            int screenY = this.originY + (node.endOffset - map.viewY) * ServerConnection.session.settings[20] + (ServerConnection.session.settings[20] >> 1);

            MainCanvas.instance.drawImage(marker, screenX, screenY, 3);
        }
    }

    // Number of animation frames of the cursor highlight sprite.
    private static int animFrameCount() {
        return ServerConnection.isNewVersion() ? 8 : 4;
    }

    // Reads an entity record starting at off. The layer byte at offset 20 selects the type:
    //   Layers 1 and 2 -- WalkerSprite (moving characters)
    //   All others     -- GameObject
    private static GameObject readEntity(byte[] bytes, int off) {
        // Offset 20 of each 31-byte record holds the layer; the caller must supply at least off +
        // 21 bytes.
        byte layer = bytes[off + 20];

        if (layer == 1 || layer == 2) {
            return new WalkerSprite(bytes, off);
        } else {
            return new GameObject(bytes, off);
        }
    }

    // Searches the entities list by typeId.  Returns null if not found.
    private GameObject findEntityById(int typeId) {
        synchronized(this) {
            for (int i = 0; i < this.entities.size(); i++) {
                GameObject cur = this.getEntity(i);
                if (cur.typeId == typeId) {
                    return cur;
                }
            }
            return null;
        }
    }

    // Creates a search node for the given grid cell with the given parent; returns null if the
    // cell does not exist. A cell in state 1 is set to 0 so it is not enqueued again.
    private ListNode addPathNode(int tileX, int tileY, ListNode parent) {
        BitfieldRecord cell = this.mapLayer.getCell(tileX, tileY);

        if (cell != null) {
            ListNode node = new ListNode(tileX, tileY, cell.count, parent);
            // Only state 1 is cleared, so a state-2 destination cell stays marked for the search
            // to find.
            if (cell.kind == 1) {
                cell.kind = 0;
            }
            return node;
        }

        return null;
    }

    // Returns true if the cell is missing or in state 0 and must not be enqueued for pathfinding.
    private boolean isCellBlocked(int tileX, int tileY) {
        BitfieldRecord cell = this.mapLayer.getCell(tileX, tileY);
        // Getting no cell means the coordinates are off the grid, so the edge of the visible map
        // limits every path.
        return cell == null || cell.kind == 0;
    }

    // Breadth-first search from the player to the cursor cell on the map layer.
    // Returns true and hands the found path to the player; returns false if the target is
    // unreachable or the cursor is still on the center (player) cell.
    private boolean findPath(boolean useCurrentPosition) {
        // The centre cell is the player's own cell, so there is nothing to walk to.
        if (this.cursorCol == this.halfCols && this.cursorRow == this.halfRows) {
            return false;
        } else {
            int startWorldX = this.player.originX;
            int startWorldY = this.player.originY;

            // When true the current position becomes the new alignment point; the caller passes
            // true for a fresh confirm and false when replaying a pending cursor.
            if (useCurrentPosition) {
                this.lastPlayerX = startWorldX;
                this.lastPlayerY = startWorldY;
            }

            // Mark the destination with state 2, either the cells of the entity under
            // the cursor or the cursor cell itself.
            GameObject cursorEntity = this.findEntityAtCursor(false);
            Vector results;

            // A visible layer-4 entity is treated as empty ground: its cell itself must be
            // walkable.
            if (cursorEntity == null || cursorEntity.layer == 4 && cursorEntity.visible) {
                // The cursor cell must exist and not be in state 0
                BitfieldRecord targetCell = this.mapLayer.getCell(this.cursorCol, this.cursorRow);
                // The path search reads states 1 and 2; the destination is given state 2, which
                // the search recognises on dequeue.
                if ((targetCell == null) || (targetCell.kind == 0)) {
                    return false;
                }

                targetCell.kind = 2;
            } else {
                // Tapping an entity -- mark the entity cells as the destination.
                this.mapLayer.setCellFlags(cursorEntity, (byte)2);
            }

            // Run BFS from the player's current position.
            ListNode startNode = new ListNode(startWorldX - this.mapLayer.viewX,
                    startWorldY - this.mapLayer.viewY,
                    (short)0, null);
            (results = new Vector()).addElement(startNode);

            // BFS queue index: starts at 0, walks forward as nodes are enqueued
            for (int qi = 0; qi < results.size(); ++qi) {
                ListNode curNode = (ListNode)results.elementAt(qi);

                BitfieldRecord curCell = this.mapLayer.getCell(curNode.startOffset, curNode.endOffset);
                if (curCell == null) {
                    // A node off the grid ends the whole search, not just that branch.
                    break;
                }

                // Found the destination: convert the path to world coordinates and hand it to the player.
                if (curCell.kind == 2) {
                    Vector finalPath = new Vector();
                    ListNode destNode = curNode;
                    // Reaching a layer-4 entity tags the final step with its id, which advanceUnit
                    // later uses to open its form.
                    if (curNode != null && cursorEntity != null && cursorEntity.layer == 4) {
                        destNode.refIndex = cursorEntity.typeId;
                    }
                    // Nodes are linked to their parents, so the walk runs from the goal back
                    // toward the start, and the start node, which has no parent, is left out; e.g.
                    // a path start, a, b, goal yields goal, b, a in that order.
                    while (destNode != null && destNode.next != null) {
                        destNode.startOffset += this.mapLayer.viewX;
                        destNode.endOffset   += this.mapLayer.viewY;
                        finalPath.addElement(destNode);
                        destNode = destNode.next;
                    }

                    this.player.appendAll(finalPath);
                    return true;
                }

                // Still exploring: enqueue the neighbours that are not blocked, starting with
                // the one in the direction of the cursor.
                int tx = curNode.startOffset < this.cursorCol ? (curNode.startOffset + 1)  // cursor is east (right)
                        : ((curNode.startOffset == this.cursorCol) ? curNode.startOffset   // cursor is same column
                        :  curNode.startOffset - 1);                                       // cursor is west (left)

                int ty = curNode.endOffset < this.cursorRow ? curNode.endOffset + 1 // cursor is south (down)
                        : ((curNode.endOffset == this.cursorRow) ? curNode.endOffset        // cursor is same row
                        : curNode.endOffset - 1);                                           // cursor is north (up)

                // Try preferred-direction neighbour first
                if (!this.isCellBlocked(tx, ty)) {
                    // addPathNode sets a state-1 cell to 0, so a cell is only enqueued once; it
                    // can still be added twice within one expansion when the preferred neighbour
                    // is also a cardinal or diagonal one, because the check and the add only use
                    // the mapped cell state.
                    results.addElement(this.addPathNode(tx, ty, curNode));
                }

                // Try 4-cardinal neighbours
                if (!this.isCellBlocked(curNode.startOffset, curNode.endOffset - 1)) {        // north
                    results.addElement(this.addPathNode(curNode.startOffset, curNode.endOffset - 1, curNode));
                }
                if (!this.isCellBlocked(curNode.startOffset - 1, curNode.endOffset)) {        // west
                    results.addElement(this.addPathNode(curNode.startOffset - 1, curNode.endOffset, curNode));
                }
                if (!this.isCellBlocked(curNode.startOffset + 1, curNode.endOffset)) {        // east
                    results.addElement(this.addPathNode(curNode.startOffset + 1, curNode.endOffset, curNode));
                }
                if (!this.isCellBlocked(curNode.startOffset, curNode.endOffset + 1)) {        // south
                    results.addElement(this.addPathNode(curNode.startOffset, curNode.endOffset + 1, curNode));
                }

                // Try diagonal neighbours
                if (!this.isCellBlocked(curNode.startOffset - 1, curNode.endOffset - 1)) {    // NW
                    results.addElement(this.addPathNode(curNode.startOffset - 1, curNode.endOffset - 1, curNode));
                }
                if (!this.isCellBlocked(curNode.startOffset + 1, curNode.endOffset - 1)) {    // NE
                    results.addElement(this.addPathNode(curNode.startOffset + 1, curNode.endOffset - 1, curNode));
                }
                if (!this.isCellBlocked(curNode.startOffset - 1, curNode.endOffset + 1)) {    // SW
                    results.addElement(this.addPathNode(curNode.startOffset - 1, curNode.endOffset + 1, curNode));
                }
                if (!this.isCellBlocked(curNode.startOffset + 1, curNode.endOffset + 1)) {    // SE
                    results.addElement(this.addPathNode(curNode.startOffset + 1, curNode.endOffset + 1, curNode));
                }
            }

            // Target not reachable: reset the cell markings and report failure.
            this.mapLayer.refresh(this.pathNodes, this.entities);
            return false;
        }
    }

    // Returns true if the entity lies within 6 cells of the player's start position.
    // Used while painting to discard entities that are far away.
    private boolean isNearPlayer(GameObject obj) {
        // Without a player every entity counts as near, so nothing is pruned before the player
        // record arrives.
        if (this.player == null) {
            return true;
        } else {
            // The range is a 13 x 13 square around the player's start, matching the 13 x 13 entity
            // request made after region loads.
            int minX = this.player.startX - 6;
            int minY = this.player.startY - 6;
            int maxX = this.player.startX + 6;
            int maxY = this.player.startY + 6;
            return minX <= obj.originX && obj.originX <= maxX && minY <= obj.originY && obj.originY <= maxY;
        }
    }

    // Cancels the player's queued movement (if any, or always when clearAll is true), drops the
    // overlay layer and pending region requests, and flags that the map must be realigned.
    public final void cancelMove(boolean resetPosition, boolean clearAll) {
        synchronized(this) {
            // movePending guards against double cancellation; without clearAll an idle player is
            // left alone.
            if (!this.movePending && this.player != null && (clearAll || this.player.queueSize() > 0)) {
                this.movePending = true;
                // Region requests and the overlay are dropped together so a late reply for an
                // overlay region finds no grid.
                this.overlayLayer = null;
                this.player.clearQueue(resetPosition);
                this.pathNodes.removeAllElements();
            }
        }
    }

    public final void update() {
        this.frameTime = System.currentTimeMillis();
        this.ready     = true;

        // Cache player action state
        this.playerWalking = (this.player != null && this.player.hasPending());

        synchronized(this) {
            for (int i = 0; i < this.entities.size(); i++) {
                GameObject cur = this.getEntity(i);
                // state 3: the walker is ready for its next step
                if (cur.advanceAnimation(this.frameTime, true) == 3) {
                    // ready becomes false for the rest of the tick once any walker opened a
                    // screen, and stays false.
                    this.ready = this.advanceUnit((WalkerSprite)cur, this.frameTime, false) != 3 && this.ready;
                }
            }

            // Realign the map once a cancelled move has come to a stop
            if (this.movePending && !this.playerWalking) {
                boolean done = true;

                // Recenter cursor on player grid position
                this.cursorCol = this.halfCols;
                this.cursorRow = this.halfRows;

                // Process queued pathfinding if player moved since the map was last aligned
                if (this.player.originX != this.lastPlayerX || this.player.originY != this.lastPlayerY) {

                    // A pending cursor is only replayed if it differs from the player's current
                    // grid cell; otherwise the map just recenters.
                    if (this.pendingCol != -1 && this.pendingRow != -1 &&
                        (this.pendingCol != this.player.originX - this.mapLayer.viewX || this.pendingRow != this.player.originY - this.mapLayer.viewY)) {

                        this.cursorCol = this.pendingCol;
                        this.cursorRow = this.pendingRow;
                        // A replayed path that fails to start leaves movePending set, so the next
                        // tick retries.
                        done = this.computePath(true);
                    } else {
                        this.recenterOnPlayer();
                    }
                }

                if (done) {
                    this.movePending = false;
                }

                // Marks that this tick handled a pending move; onShow uses it to push the screen
                // again.
                this.playerWalking = true;
            }
        }
    }

    // Shifts the map layer by the player's movement since the last alignment and requests
    // the regions that are still missing.
    private void recenterOnPlayer() {
        // A zero coordinate is taken as never aligned, so the first call only records the position
        // without scrolling.
        if (this.lastPlayerX != 0 && this.lastPlayerY != 0) {
            this.mapLayer.scroll(this.player.originX - this.lastPlayerX, this.player.originY - this.lastPlayerY);
        }

        this.lastPlayerX = this.player.originX;
        this.lastPlayerY = this.player.originY;
        this.refreshPathNodes(this.mapLayer);
    }

    // Pathfinds to the current cursor cell and, if a path is found, starts walking it.
    // For a plain move an overlay layer shifted to the first queued step is prepared and its
    // regions are requested. Plays the menu sound when no path is found.
    private boolean computePath(boolean replay) {
        synchronized(this) {
            byte result;

            // replay true means a replayed pending cursor: the alignment point is kept, not reset
            // to the current position.
            if (this.findPath(!replay)) {
                this.pendingCol = -1;
                this.pendingRow = -1;
                // A result of 1 means the first step could not be taken, so the path is discarded
                // and the grid markings reset.
                if ((result = this.advanceUnit(this.player, System.currentTimeMillis(), true)) == 1) {
                    this.overlayLayer = null;
                    this.mapLayer.refresh(this.pathNodes, this.entities);
                } else {
                    // peekLast gives the step about to be walked; the queue is filled from the
                    // goal backward, so its last element is the first step.
                    ListNode firstStep = this.player.peekLast();

                    if (firstStep == null) {
                        this.cancelMove(false, true);
                        return false;
                    }

                    // Moves toward an entity need no overlay because they do not shift the view.
                    if (firstStep.refIndex == -1) {
                        // Build an overlay layer from the map layer, shifted by the offset from the
                        // player's last aligned position to that step.
                        this.overlayLayer = new ScrollGrid(this.windowCols, this.windowRows,
                                this.mapCols, this.mapRows, 9);
                        this.copyLayer(this.overlayLayer, this.mapLayer);
                        // The overlay is scrolled by the distance from the aligned position to the
                        // first step, so the regions needed after the walk can load meanwhile.
                        this.overlayLayer.scroll(firstStep.startOffset - this.lastPlayerX, firstStep.endOffset - this.lastPlayerY);
                        this.refreshPathNodes(this.overlayLayer);
                    }
                }
            } else {
                // The menu sound signals that no path was found.
                this.controlSound(this.keyMenu, false, false);
                if (replay) {
                    this.cursorCol = this.halfCols;
                    this.cursorRow = this.halfRows;
                    this.recenterOnPlayer();
                }
            }

            // Reports true whenever no early cancel happened, including the no-path case, which
            // lets update clear movePending.
            return true;
        }
    }

    // Pointer handler. Taps on the HUD are handled by it; a tap inside the map moves the
    // cursor to the tapped cell and confirms it; other regions queue screen commands.
    public final boolean onPointer(int screenX, int screenY) {
        if (hud.hitItem(screenX, screenY, 0, topBarHeight)) {
            return true;
        }
        // Strict comparisons mean a tap exactly on the grid's left or top pixel line is not a map
        // tap.
        if (screenX > originX && screenY > originY) {
            int tileCol = (screenX - originX) / ServerConnection.session.settings[20];
            int tileRow = (screenY - originY) / ServerConnection.session.settings[20];

            if (tileCol < mapCols && tileRow < mapRows) {
                synchronized (this) {
                    cursorCol = tileCol;
                    cursorRow = tileRow;
                    cursorMoved = true;
                }
                // Key 6 is the confirm command, so a tap both moves the cursor and confirms it.
                MainCanvas.instance.queueKey(6);
                return true;
            }
        }
        // Key 9 opens another screen via openScreen.
        if (isInside(screenX, screenY)) {
            MainCanvas.instance.queueKey(9);
            return true;
        }
        if(MainCanvas.instance.showTop &&
                inRect(screenX, screenY, MainCanvas.instance.screenWidth - MainCanvas.instance.topImage.getWidth(), 0, MainCanvas.instance.screenWidth, MainCanvas.instance.topImage.getHeight()))
        {
            MainCanvas.instance.queueKey(11);
            return true;

        }
        if(inRect(screenX, screenY, 0, 0,  MainCanvas.instance.screenWidth, MainCanvas.instance.rowSpacing)) {
            MainCanvas.instance.queueKey(7);
            return true;
        }
        return false;
    }

    // Renders a single frame of the map screen.
    // Steps:
    //   1. Fill the top bar, draw the map name and the pointer.
    //   2. Clip rendering to the map display area.
    //   3. For each map cell, draw the low, mid and high tile layers.
    //   4. Draw the cursor highlight sprite (before or after the entities, by version).
    //   5. Draw every entity near the player; far entities are removed from the list.
    //   6. Draw the step markers, reset the clip and draw the HUD.
    //   7. Once everything is loaded and the player has stopped, push this screen again.
    public final void onShow() {
        // The top bar is filled before clipping so it lies outside the map clip region.
        MainCanvas.instance.graphics.setColor(4470310);
        MainCanvas.instance.graphics.fillRect(0, 0, MainCanvas.instance.screenWidth, this.topBarHeight);

        // Map name in the top bar; style and offset depend on the layout flag
        if (ServerConnection.isFlagThree()) {
            MainCanvas.instance.titleStyle.drawString(this.mapName, MainCanvas.instance.centerX, 0, 17);
        } else {
            MainCanvas.instance.rightMenuStyle.drawString(this.mapName, MainCanvas.instance.centerX, 2, 17);
        }

        BaseScreen.drawPointer(0, 0);

        // Restrict all drawing to the map display area
        MainCanvas.instance.graphics.setClip(this.originX, this.originY, this.boardWidth, this.boardHeight);

        Sprite cursorSprite = this.getSprite(keyHighlight, animFrameCount(), 1);

        synchronized(this) {
            // Update the tile animation frame counter; tile frame is shared across all tiles on screen
            ++this.tileTicks;
            // Tiles cycle through six frames at the same rate as the cursor animation.
            if (this.tileTicks > ServerConnection.getServerLevel()) {
                this.tileTicks = 0;
                ++this.tileFrame;
                if (this.tileFrame >= 6) {
                    this.tileFrame = 0;
                }
            }

            int drawX = this.originX;

            int cellX;
            // Draws the three tile layers of every cell. readBits() returns 2 for an animated
            // tile (drawn with tileFrame) and 1 for a tile that is not drawn here.
            for (cellX = 0; cellX < this.mapCols; drawX += ServerConnection.session.settings[20], ++cellX) {
                int drawY = this.originY;

                for (int cellY = 0; cellY < this.mapRows; ++cellY) {
                    BitfieldRecord cell;

                    if ((cell = this.mapLayer.getCell(cellX, cellY)) != null) {
                        byte bits;

                        if (cell.lowId != null) {
                            // The read bit offsets 0, 2 and 4 pick the 2-bit state of the low, mid
                            // and high tile in the flags byte.
                            if ((bits = cell.readBits((byte)0)) == 2) {
                                MainCanvas.instance.drawSprite(this.getSprite(cell.lowId, 6, 1), -1, this.tileFrame, drawX, drawY, false, -1);
                            } else if (bits != 1) {
                                MainCanvas.instance.drawImage(this.getImage(cell.lowId), drawX, drawY, 20);
                            }
                        }

                        if (cell.midId != null) {
                            if ((bits = cell.readBits((byte)2)) == 2) {
                                MainCanvas.instance.drawSprite(this.getSprite(cell.midId, 6, 1), -1, this.tileFrame, drawX, drawY, false, -1);
                            } else if (bits != 1) {
                                MainCanvas.instance.drawImage(this.getImage(cell.midId), drawX, drawY, 20);
                            }
                        }

                        if (cell.highId != null) {
                            if ((bits = cell.readBits((byte)4)) == 2) {
                                MainCanvas.instance.drawSprite(this.getSprite(cell.highId, 6, 1), -1, this.tileFrame, drawX, drawY, false, -1);
                            } else if (bits != 1) {
                                MainCanvas.instance.drawImage(this.getImage(cell.highId), drawX, drawY, 20);
                            }
                        }
                    }

                    drawY += ServerConnection.session.settings[20];
                }
            }

            // On the new version the cursor is drawn under the entities; otherwise it is drawn
            // after them.
            if (ServerConnection.isNewVersion()) {
                this.drawSprite(cursorSprite);
            }

            // maxGridX / maxGridY: world-coordinate boundary of the visible grid, passed to draw().
            int maxGridX = this.mapLayer.viewX + this.mapCols;
            int maxGridY = this.mapLayer.viewY + this.mapRows;

            for (int i = 0; i < this.entities.size(); ++i) {
                GameObject entity;
                // Layers 4, 98 and 99 are never pruned for distance; rebuildCache removes them by
                // region instead.
                if ((entity = (GameObject)this.entities.elementAt(i)).layer != 4
                    && entity.layer != 99
                    && entity.layer != 98
                    && !this.isNearPlayer(entity)) {
                    // Entity is far from the player -- remove it from the live list.
                    this.entities.removeElementAt(i);
                    // The index steps back so the element shifted into this slot is not skipped.
                    --i;
                } else {
                    // alt is the optional secondary sprite; primary is the main image.
                    // Walkers on layers 1 and 2 use a 5-row animated sprite and fall back to the
                    // player's sprite while their own is not loaded.
                    Sprite alt = entity.secondaryId == null ? null : this.getSprite(entity.secondaryId, entity.getFrameCount(), 1);
                    Object primary;
                    if (entity.layer == 7) {
                        primary = this.getImage(keyCursor);
                    } else if ((entity.layer == 1 || entity.layer == 2) && !entity.isBlocking()) {
                        Sprite walkerSprite = this.getSprite(entity.imageId, WalkerSprite.frameCount(), 5);
                        if (walkerSprite == null) {
                            walkerSprite = this.getSprite(this.player.imageId, WalkerSprite.frameCount(), 5);
                        }

                        primary = walkerSprite;
                    } else {
                        // Static image for all other layers
                        primary = this.getImage(entity.imageId);
                    }

                    entity.draw(primary, alt, this.originX, this.originY, this.mapLayer.viewX, this.mapLayer.viewY, maxGridX, maxGridY, this.frameTime);
                }
            }
        }

        if (!ServerConnection.isNewVersion()) {
            this.drawSprite(cursorSprite);
        }

        // movement target markers
        this.drawTargets();

        // Remove clipping for HUD elements
        MainCanvas.instance.graphics.setClip(0, 0, MainCanvas.instance.screenWidth, MainCanvas.instance.screenHeight);

        hud.paint(0, topBarHeight);

        // The player has stopped after a handled move and loading is not complete yet:
        // show this screen again while the data arrives.
        if (ready && playerWalking && !player.hasPending() && !isComplete()) {
            MainCanvas.instance.pushScreen(this);
            // The screen is shown again, so its dismissed flag is reset.
            this.dismissed = false;
        }
    }

    // True once the map name, all requested regions and the needed images are loaded; then
    // promotes the overlay layer (if any) and rebuilds the caches.
    public final boolean isComplete() {
        boolean result;

        synchronized(this) {
            // Two loading modes: mode 0 needs all resources loaded; mode 1 only needs the base
            // ready and the highlight image present.
            if (result = (ServerConnection.session.settings[15] == 0 && super.isComplete()
                    || ServerConnection.session.settings[15] == 1 && super.isReady() && this.getImage(this.keyHighlight) != null)
                    && this.mapName != null && this.pathNodes.size() == 0 && this.areaSynced) {
                if (this.overlayLayer != null) {
                    // The overlay holds the regions loaded for where the player is walking, so it
                    // replaces the primary layer before the cache is rebuilt around it.
                    this.copyLayer(this.mapLayer, this.overlayLayer);
                }

                this.rebuildCache();
            }
        }

        return result;
    }

    // Clears the connection state and loads resources; while no map is loaded yet it also
    // requests the player record and updates the HUD list.
    public final void loadResources() {
        // Connection state is cleared each time, before any request is sent.
        ServerConnection.session.unblock();
        super.loadResources();
        // The player record is only requested until the map name is known.
        if (this.mapName == null) {
            ServerConnection.session.sendEmptyPacket(this, 61980);
            this.hud.updateList();
        }
    }

    // Receiver for map packets: 61980 (player record), 61969 (tile data of one region),
    // 61970 and 61977 (entity records), 61972, 61973, 4096, 61978, 61979 and 62900.
    public final void onResourceLoaded(byte type, byte region, int packetId, byte[] data) {
        super.onResourceLoaded(type, region, packetId, data);
        hud.onData(type, packetId, data);
        if (type == 0) {
            int offset;

            switch(packetId) {
                case 61980:
                    // -- Player record: sets up the map around the local player ----------------
                    int playerId = ByteDataReader.readInt(data, 0);
                    // Only the first record for the session's own player is used; repeats are
                    // ignored.
                    if (ServerConnection.session.sessionId == playerId && this.player == null) {
                        this.player = new WalkerSprite(data, -1);
                        // A byte value of 1 at offset 12 opens a form instead of the map; the map
                        // name is then never set.
                        if (data[12] == 1) {
                            MainCanvas.instance.setScreen(new FormScreen2(ByteDataReader.readInt(data, 15), ByteDataReader.readUnsignedShort(data, 13), null, true));
                            return;
                        }

                        this.mapName = ByteDataReader.readString(data, new ReadCursor(25));
                        this.syncEntity(this.player, System.currentTimeMillis(), false);
                        this.cursorCol = this.halfCols;
                        this.cursorRow = this.halfRows;
                        // The view is placed so the player sits on the centre cell; the layer
                        // origin starts at the view's top-left corner.
                        this.mapLayer.viewX = this.player.originX - this.cursorCol;
                        this.mapLayer.viewY = this.player.originY - this.cursorRow;
                        this.mapLayer.originX = this.mapLayer.viewX;
                        this.mapLayer.originY = this.mapLayer.viewY;
                        this.refreshPathNodes(this.mapLayer);
                        // Cleared so completion waits for the 13 x 13 entity reply requested after
                        // the regions arrive.
                        this.areaSynced = false;
                    }
                    return;
                case 61969:
                    // -- Tile data delivered for one grid region ----------------------------------
                    BitfieldRecord[][] cells = new BitfieldRecord[this.windowRows][this.windowCols];
                    offset = 0;

                    for (int row = 0; row < this.windowRows; ++row) {
                        for (int col = 0; col < this.windowCols; ++col) {
                            // Each cell: three tile ids (65535 = none), a 2-byte count and a flags byte.
                            BitfieldRecord cell = new BitfieldRecord();

                            int lowId = ByteDataReader.readUnsignedShort(data, offset);
                            offset += 2;
                            if (lowId != 65535) {
                                cell.lowId = new Integer(lowId);
                                this.queueImage(cell.lowId);
                            }

                            int midId = ByteDataReader.readUnsignedShort(data, offset);
                            offset += 2;
                            if (midId != 65535) {
                                cell.midId = new Integer(midId);
                                this.queueImage(cell.midId);
                            }

                            int highId = ByteDataReader.readUnsignedShort(data, offset);
                            offset += 2;
                            if (highId != 65535) {
                                cell.highId = new Integer(highId);
                                this.queueImage(cell.highId);
                            }

                            cell.count = (short) ByteDataReader.readUnsignedShort(data, offset);
                            offset += 2;

                            cell.flags = data[offset];
                            ++offset;

                            cells[row][col] = cell;
                        }
                    }

                    if (ServerConnection.session.settings[15] == 0) {
                        super.loadResources();
                    }

                    synchronized(this) {
                        ScrollGrid grid;
                        // Region tags below 10 belong to the primary layer, 10 and up to the
                        // overlay; when no overlay exists the data is dropped.
                        if ((grid = region < 10 ? this.mapLayer : this.overlayLayer) != null) {
                            // Index is tag minus tileBase, so tags 1-9 and 10-18 both map to slots
                            // 1-9.
                            grid.items.setElementAt(cells, region - grid.tileBase);
                        }

                        ListNode request;
                        // Only a region still listed as requested gets its entities requested and
                        // its state-1 tiles turned into entities.
                        if ((request = ScrollGrid.findByKey(this.pathNodes, region)) != null) {
                            ServerConnection.session.sendPosition(null, region, 61970, request.startOffset, request.endOffset, this.windowCols, this.windowRows, 1);

                            // tiles in state 1 become entities on layer 99 (low) or 98 (mid, high)
                            for (int row = 0; row < this.windowRows; ++row) {
                                for (int col = 0; col < this.windowCols; ++col) {
                                    BitfieldRecord cell;
                                    // Tiles in state 1 are skipped by the tile drawing pass and
                                    // are drawn only through these entities.
                                    if ((cell = cells[row][col]).lowId != null && cell.readBits((byte)0) == 1) {
                                        // The entity is placed in world coordinates from the
                                        // stored region origin; the constructor is given the
                                        // entity list.
                                        new GameObject(request.startOffset + col, request.endOffset + row, cell.lowId, this.entities, (byte)99);
                                    }
                                    if (cell.midId != null && cell.readBits((byte)2) == 1) {
                                        new GameObject(request.startOffset + col, request.endOffset + row, cell.midId, this.entities, (byte)98);
                                    }
                                    if (cell.highId != null && cell.readBits((byte)4) == 1) {
                                        new GameObject(request.startOffset + col, request.endOffset + row, cell.highId, this.entities, (byte)98);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 4096:
                case 61978:
                    GameObject owner;
                    if ((owner = findEntityById(ByteDataReader.readInt(data, 0))) != null) {
                        // Packet 61978 selects the secondary image id, 4096 the primary.
                        this.queueImage(owner.readId(data, packetId == 61978));
                        super.loadResources();
                    }
                    break;
                case 61970:
                case 61977:
                    long now = System.currentTimeMillis();
                    // split out each record (31 bytes)
                    for (offset = 0; offset < data.length && offset + 31 <= data.length; offset += 31) {
                        GameObject received;
                        // The local player's own record is skipped; its position is driven only
                        // locally.
                        if ((received = readEntity(data, offset)).typeId != ServerConnection.session.sessionId) {
                            syncEntity(received, now, false);
                        }
                    }

                    if (ServerConnection.session.settings[15] == 0 || packetId == 61977) {
                        super.loadResources();
                    }

                    // 61977 carries entities only and does not complete a region request.
                    if (packetId == 61977) {
                        return;
                    }

                    synchronized(this) {
                        ScrollGrid grid;

                        // Tag 25 is the 13 x 13 area request and always goes to the primary layer;
                        // the grid refreshes only for the last outstanding region or region 0.
                        if ((grid = region >= 10 && region != 25 ? this.overlayLayer : this.mapLayer) != null && (this.pathNodes.size() == 1 || region == 0)) {
                            grid.refresh(this.pathNodes, this.entities);
                            // request the entities in the 13x13 area around the player
                            if (!this.areaSynced && region != 25) {
                                ServerConnection.session.sendPosition(null, (byte) 25, 61970, this.player.originX - 6, this.player.originY - 6, 13, 13, 5);
                            }
                        }

                        for (offset = this.pathNodes.size() - 1; offset >= 0; --offset) {
                            ListNode node;
                            // Only one matching request is removed, even if a tag appears twice.
                            if ((node = (ListNode) this.pathNodes.elementAt(offset)).tag == region) {
                                this.pathNodes.removeElementAt(offset);
                                break;
                            }
                        }
                    }

                    if (region == 25) {
                        this.areaSynced = true;
                    }

                    if (ServerConnection.session.settings[15] != 1) {
                        return;
                    }

                    synchronized(this) {
                        if (this.pathNodes.size() == 0) {
                            super.loadResources();
                        }
                    }
                    break;
                case 61972:
                    GameObject single;
                    // A record on layer 9 is not an entity; its secondary id is stored as a raw
                    // value.
                    if ((single = readEntity(data, 0)).layer == 9) {
                        BaseScreen.rawValue = single.secondaryId;
                        BaseScreen.updateChecksum();
                    } else {
                        if (single.typeId != ServerConnection.session.sessionId) {
                            // Passing true animates an already known entity to the new position.
                            syncEntity(single, System.currentTimeMillis(), true);
                            super.loadResources();
                        }
                    }
                    break;
                case 61973:
                    GameObject target;
                    // The local player is never removed by a server packet.
                    if ((target = findEntityById(ByteDataReader.readInt(data, 0))) == null || target.typeId == ServerConnection.session.sessionId) {
                        break;
                    }

                    synchronized(this) {
                        this.entities.removeElement(target);
                    }
                    break;
                case 62900:
                    GameObject labeled;

                    if ((labeled = findEntityById(ByteDataReader.readInt(data, 0))) != null) {
                        labeled.label = ByteDataReader.readString(data, new ReadCursor(4));
                    }
                    break;
                case 61979:
                    GameObject changed;
                    if ((changed = findEntityById(ByteDataReader.readInt(data, 0))) != null) {
                        changed.extra   = ByteDataReader.readUnsignedShort(data, 4);
                        // Byte 6 sets visibility and mirroring: 0 hidden, 2 visible and mirrored,
                        // any other value visible.
                        changed.visible = data[6] != 0;
                        changed.mirrored = data[6] == 2;
                        changed.setState(data[7]);
                    }
            }
        }
    }

    // Runs only the base class resource loading.
    public final void onResume() {
        super.loadResources();
    }

    // Command dispatcher: cursor movement, confirming a move, entity actions and other screens.
    // While the player is walking only the cursor and confirm commands are accepted.
    public final void onCommand(int cmd) {
        // While the player walks, only confirm and cursor keys pass; nothing is accepted while a
        // cancelled move is still being realigned.
        if (!this.movePending && (this.player == null || !this.player.hasPending() || (cmd == 6 || cmd == 4 || cmd == 5 || cmd == 2 || cmd == 3))) {
            BaseScreen next;
            switch(cmd) {
                case 0:
                    next = new AnimatedSprite(36960, this);
                    break;
                case 1: // actions for the entity under the cursor
                    GameObject targetEnt;
                    if ((targetEnt = this.findEntityAtCursor(true)) != null) {
                        MainCanvas.instance.setScreen(new MenuCommand(this, targetEnt));
                    }
                    return;
                case 2: // move cursor left
                    if (this.cursorCol > 0) {
                        --this.cursorCol;
                        this.cursorMoved = true;
                    }
                    return;
                case 3: // move cursor right
                    if (this.cursorCol < this.mapCols - 1) {
                        ++this.cursorCol;
                        this.cursorMoved = true;
                    }
                    return;
                case 4: // move cursor up
                    if (this.cursorRow > 0) {
                        --this.cursorRow;
                        this.cursorMoved = true;
                    }
                    return;
                case 5: // move cursor down
                    if (this.cursorRow < this.mapRows - 1) {
                        ++this.cursorRow;
                        this.cursorMoved = true;
                    }
                    return;
                case 6: // confirm: walk to the cursor, or stop and remember the cursor while walking
                    // Confirm while walking stops the walk; the cursor is remembered only if it
                    // was moved, and update replays it once the player stops.
                    if (this.player != null && this.player.hasPending()) {
                        this.cancelMove(false, true);
                        if (this.cursorMoved) {
                            this.pendingCol = this.cursorCol;
                            this.pendingRow = this.cursorRow;
                        }
                        this.cursorMoved = false;
                    } else {
                        this.computePath(false);
                        this.cursorMoved = false;
                    }
                    return;
                case 7:
                    next = new PagedListScreen(this, -1, -1, false);
                    break;
                case 8:
                    next = new MenuCommand(36868, 62336, this, -1, -1);
                    break;
                case 9:
                    MainCanvas.openScreen(this, true);
                    return;
                case 10:
                    next = new ItemSlotScreen(this, -1);
                    break;
                case 11:
                    next = new ItemListScreen(this, 1);
                    break;
                default:
                    return;
            }
            MainCanvas.instance.setScreen(next);
        }

    }

    // Places the player at an absolute grid position, cancelling any queued path.
    public final void placePlayerAt(int tileX, int tileY) {
        synchronized(this) {
            if (this.player != null) {
                this.pendingCol = -1;
                this.pendingRow = -1;
                this.cursorCol = this.halfCols;
                this.cursorRow = this.halfRows;
                // Only the start position is set; cancelMove with true lets clearQueue set up the
                // restore, and movePending is cleared first so the cancel is not skipped.
                this.player.startX = tileX;
                this.player.startY = tileY;
                this.movePending = false;
                this.cancelMove(true, true);
                this.recenterOnPlayer();
            }
        }
    }

    // Advances the given WalkerSprite to its next queued step. A step that targets an entity
    // opens a FormScreen2 for that entity instead. For the player, a step onto a cell that is
    // not free cancels the movement.
    // Returns 3 when a screen was opened, 2 when the walker moved and 1 when it stopped.
    private byte advanceUnit(WalkerSprite walker, long time, boolean resetTiming) {
        ListNode step;
        GameObject target;

        if ((step = walker.pollCommand()) != null) {
            if (step.refIndex == -1) {
                target = null;
            } else {
                target = this.findEntityById(step.refIndex);
            }

            if (target != null) {
                // A step with a known entity target opens that entity's form instead of moving; an
                // unknown target is treated as a plain step.
                FormScreen2 form = new FormScreen2(target.typeId, target.speed, null, false);
                MainCanvas.instance.setScreen(form);
                return 3;
            } else {
                // Only the player checks occupancy; other walkers move regardless.
                if (walker == this.player && !this.isCellFree(step.startOffset, step.endOffset)) {
                    this.cancelMove(true, true);
                    walker.resetFrame();
                    return 1;
                }

                // The step's kind is the duration, so a cell's count from addPathNode sets each
                // step's length.
                walker.moveTo(step.startOffset, step.endOffset, step.kind, time, resetTiming);
                // Re-sorted after each step so the drawing order follows the new position.
                walker.insertSorted(this.entities, true);
                return 2;
            }
        } else {
            walker.resetFrame();
            return 1;
        }
    }

    // Returns false if more layer-1 entities than allowed already stand on the cell.
    private boolean isCellFree(int tileX, int tileY) {
        synchronized(this) {
            short entityCount = 0;

            for (int i = 0; i < this.entities.size(); ++i) {
                GameObject cur = this.getEntity(i);
                // The count only increases while scanning, so the cell is full as soon as more
                // layer-1 entities than the limit stand on it; e.g. a limit of 2 fails on the
                // third.
                if (cur.layer == 1 && cur.originX == tileX && cur.originY == tileY && ++entityCount > MainCanvas.instance.frameDelay) {
                    return false;
                }
            }

            return true;
        }
    }
}
