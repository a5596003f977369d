/*
 * One list-screen class serves many small dialogs, each chosen by the itemId passed to the
 * constructor. The overloaded constructors fill in whatever that dialog needs: a target item, a
 * payload object, a command id, an index range or preset text. loadResources sends the request for
 * the dialog's text while textRows is empty, and onResourceLoaded turns the reply into textRows or
 * leaves the screen. onShow picks the label arguments, and onCommand maps confirm, cancel and
 * other commands to a server request or a screen change. Replies that leave the screen also clear
 * dismissed.
 */
package unnamed;

public final class MenuCommand extends ListScreen {
    private ItemData target;
    private GameObject payload;
    private String label;
    private boolean wirelessAvailable;
    /**
     * First argument to SmsSender.sendText in dialog 36968; the preset-text constructor stores its
     * text here instead, and isComplete clears it once.
     */
    private String primaryAddress;
    private String secondaryAddress;
    /**
     * Its role depends on the dialog: the packet id itself for 36868 and 36946, the index into
     * numericKeyCodes for 37008, and a request parameter elsewhere.
     */
    private int commandId;
    /**
     * Enables the confirm request in dialog 36893 and the InputForm on command 6 in dialog 36913;
     * in 36893 it also changes the labels onShow picks.
     */
    private boolean forceSend;
    /**
     * Range sent with command 62337 by dialogs 36868 and 36946.
     */
    private int firstIndex;
    private int lastIndex;
    /**
     * With itemId 36978, confirm returns straight to the parent instead of opening an InfoScreen,
     * cancel is ignored, and the extra getLine(3) text is not added.
     */
    private boolean autoAdvance;

    public MenuCommand(int itemId, BaseScreen base, ItemData tgt) {
        super(itemId, base);
        target = tgt;
    }

    public MenuCommand(int itemId, BaseScreen base, int cmdId) {
        super(itemId, base);
        commandId = cmdId;
    }

    public MenuCommand(int itemId, BaseScreen base, int cmdId, String text, boolean auto) {
        super(itemId, base);
        commandId = cmdId;
        textRows = ByteDataReader.wrapText(text, null, -1, null);
        primaryAddress = text;
        autoAdvance = auto;
    }

    public MenuCommand(int itemId, int cmdId, BaseScreen base, ItemData tgt, boolean force) {
        super(itemId, base);
        commandId = cmdId;
        target = tgt;
        forceSend = force;
    }

    public MenuCommand(ItemData tgt, String lbl, BaseScreen base) {
        super(36951, base);
        target = tgt;
        label = lbl;
    }

    public MenuCommand(BaseScreen base, GameObject obj) {
        super(36950, base);
        payload = obj;
    }

    /**
     * Dialog 36968 checks whether the wireless messaging API can be loaded; any Throwable from
     * Class.forName, such as a missing class, marks it unavailable and selects the other text.
     */
    public MenuCommand(BaseScreen base, String availableText, String unavailableText, String primary, String secondary) {
        super(36968, base);
        wirelessAvailable = true;
        try {
            if (Class.forName("javax.wireless.messaging.MessageConnection") == null) {
                wirelessAvailable = false;
            }
        } catch (Throwable t) {
            wirelessAvailable = false;
        }
        primaryAddress = primary;
        secondaryAddress = secondary;
        textRows = ByteDataReader.wrapText(wirelessAvailable ? availableText : unavailableText, null, -1, null);
    }

    public MenuCommand(int itemId, int cmdId, BaseScreen base, int first, int last) {
        super(itemId, base);
        commandId = cmdId;
        firstIndex = first;
        lastIndex = last;
    }

    public final void onShow() {
        super.onShow();
        int left;
        int right;
        // Picks the two label arguments for drawLabels according to the dialog; dialog 37008
        // returns before drawing any.
        if (itemId == 36951) {
            left = -1;
            right = 1;
        } else if (itemId == 36966 || itemId == 36969 || itemId == 36970 || itemId == 36868 || itemId == 36946 || itemId == 37009 || itemId == 37010 || itemId == 37033) {
            left = 1;
            right = -1;
        } else if (itemId == 36893 && !forceSend) {
            left = 2;
            right = -1;
        } else if (autoAdvance && itemId == 36978) {
            left = -1;
            right = 4;
        } else {
            if (itemId == 37008) {
                return;
            }
            left = 2;
            right = 1;
        }
        drawLabels(left, right, null, null);
    }

    public final boolean isComplete() {
        boolean done = super.isComplete();
        // Dialog 36951 rebuilds its two header lines from label and getLine(0) once the base
        // screen is complete, and the length check keeps this from running twice.
        if (done && itemId == 36951 && textLines.length != 2) {
            textLines = new String[]{label, getLine(0)};
        } else if (done && itemId == 36978 && primaryAddress != null) {
            // Nulling primaryAddress lets this branch run only on the first complete check;
            // without autoAdvance the current rows are passed to wrapText together with
            // getLine(3).
            primaryAddress = null;
            if (!autoAdvance) {
                textRows = ByteDataReader.wrapText(getLine(3), null, -1, (String[]) textRows);
            }
        }
        return done;
    }

    public final void loadResources() {
        super.loadResources();
        // Requests go out only while textRows is empty, so text set by a constructor suppresses
        // the request.
        if (textRows == null) {
            if (itemId == 36883) {
                ServerConnection.session.sendIntFlag(this, 62433, target.code, true);
            } else if (itemId == 36913) {
                ServerConnection.session.sendIntFlag(this, 62386, target.code, true);
            } else if (itemId == 37033) {
                ServerConnection.session.sendEmptyPacket(this, 62981);
            } else if (itemId == 36903) {
                ServerConnection.session.sendIntFlag(this, 62449, target.code, true);
            } else if (itemId == 36906) {
                ServerConnection.session.sendIntFlag(this, 62465, target.code, true);
            } else if (itemId == 36950) {
                // A payload in layer 4 is requested by type and speed under 61994; other layers go
                // through request 60 with type and layer, and that reply is matched by type.
                if (payload.layer == 4) {
                    ServerConnection.session.sendTwoInts(this, 61994, payload.typeId, payload.speed, false);
                } else {
                    ServerConnection.session.request(this, 60, payload.typeId, payload.layer);
                }
            } else if (itemId == 36951) {
                ServerConnection.session.sendIntFlag(this, 62016, target.code, true);
            } else if (itemId == 36893) {
                ServerConnection.session.sendIntFlag(this, 62353, target.code, true);
            } else if (itemId == 36966) {
                ServerConnection.session.sendIntFlag(this, 62310, target.code, true);
            } else if (itemId == 36969) {
                ServerConnection.session.sendTwoInts(this, 62418, -1, target.code, true);
            } else if (itemId == 36970) {
                ServerConnection.session.sendIntFlag(this, 62420, commandId, true);
            } else if (itemId == 36868 || itemId == 36946) {
                // For dialogs 36868 and 36946 commandId is itself the packet sent: 62341 carries
                // the parent's itemId, 62337 the index range, and any other id goes without a
                // body.
                if (commandId == 62341) {
                    ServerConnection.session.sendIntFlag(this, commandId, parent.itemId, false);
                } else if (commandId == 62337) {
                    ServerConnection.session.sendTwoInts(this, commandId, firstIndex, lastIndex, false);
                } else {
                    ServerConnection.session.sendEmptyPacket(this, commandId);
                }
            } else if (itemId == 37008) {
                ServerConnection.session.sendIntFlag(this, 62752, commandId, true);
            } else if (itemId == 37009 || itemId == 37010 || itemId == 37012 || itemId == 37013) {
                ServerConnection.session.sendIntFlag(this, 62771, commandId, true);
            } else if (itemId == 37015) {
                ServerConnection.session.sendStrings(this, 62784, null, true);
            } else if (itemId == 37034) {
                ServerConnection.session.sendStrings(this, 62687, null, true);
            }
        }
    }

    public final void onResourceLoaded(byte status, byte category, int cmd, byte[] data) {
        super.onResourceLoaded(status, category, cmd, data);
        if (status != 0) {
            return;
        }
        // These replies carry four bytes before the string, so reading starts at offset 4; 62386
        // also clears MainCanvas.showTop.
        if (cmd == 62433 || cmd == 62386 || cmd == 62449 || cmd == 62465 || cmd == 62310
                || cmd == 62418 || cmd == 62420 || cmd == 62353) {
            textRows = ByteDataReader.wrapText(ByteDataReader.readString(data, new ReadCursor(4)), null, -1, null);
            if (cmd == 62386) {
                MainCanvas.instance.showTop = false;
                return;
            }
            return;
        }
        // Because commandId is in this list, any reply to the generic request of loadResources is read
        // as a string from offset 0.
        if (cmd == 62752 || cmd == 62771 || cmd == commandId || cmd == 62784 || cmd == 62981 || cmd == 62687) {
            textRows = ByteDataReader.wrapText(ByteDataReader.readString(data, new ReadCursor(0)), null, -1, null);
            return;
        }
        // Replies to the confirm and cancel requests sent from onCommand return to the parent, by
        // setScreen in this group and by switchScreen in the next.
        if (cmd == 62434 || cmd == 62680 || cmd == 62773 || cmd == 62774) {
            MainCanvas.instance.setScreen(parent);
            dismissed = false;
            return;
        }
        if (cmd == 62075 || cmd == 62436 || cmd == 62076) {
            MainCanvas.instance.switchScreen(parent, false);
            dismissed = false;
            return;
        }
        if (cmd == 62722) {
            if (data[0] == 1) {
                // Like the other answers, this leaves the dialog without the modal check, which
                // the dialog itself would fail.
                MainCanvas.instance.switchScreen(new MapScreen(new TileMapScreen(), false), false);
            } else {
                MainCanvas.instance.switchScreen(parent, false);
            }
            dismissed = false;
            return;
        }
        if (cmd != 62387) {
            if (cmd == 60) {
                int typeId = ByteDataReader.readInt(data, 0);
                // A reply for another type is ignored; the text starts at offset 6, after the
                // four-byte type and two more bytes not read here.
                if (typeId == payload.typeId) {
                    textRows = ByteDataReader.wrapText(ByteDataReader.readString(data, new ReadCursor(6)), null, -1, null);
                }
                return;
            }
            if (cmd == 61994) {
                textRows = ByteDataReader.wrapText(ByteDataReader.readString(data, new ReadCursor(0)), null, -1, null);
                return;
            }
            if (cmd == 62016) {
                // The 62016 reply is a record list from offset 4, wrapped into rows instead of a
                // single string.
                textRows = ByteDataReader.wrapText(null, ByteDataReader.readRecords(data, new ReadCursor(4), false, false, true, true, false, true), -1, null);
                return;
            } else if (cmd == 62354) {
                // The reply to the forced send of dialog 36893 is shown as a message whose return
                // screen is the parent.
                MainCanvas.instance.showMessageFrom(data, parent);
                dismissed = false;
                return;
            }
            return;
        }
        // Reached only for 62387, the answer to confirm in dialog 36913: it resets the parent's
        // selection and clears its two lists, which needs parent to be an ItemListScreen or the
        // cast throws.
        parent.selectedSub = 0;
        parent.subScroll = 0;
        ((ItemListScreen) parent).primaryList = null;
        ((ItemListScreen) parent).secondaryList = null;
        MainCanvas.instance.setScreen(parent);
        dismissed = false;
    }

    public final BaseScreen getChild(int command) {
        // For 62386 the parent gets the same reset as for the 62387 reply; every command returns
        // the parent.
        if (command == 62386) {
            parent.selectedSub = 0;
            parent.subScroll = 0;
            ((ItemListScreen) parent).primaryList = null;
            ((ItemListScreen) parent).secondaryList = null;
        }
        return this.parent;
    }

    public final void onCommand(int cmd) {
        if (itemId == 37008) {
            // Dialog 37008 stores whatever command arrives as the key code at index commandId,
            // saves the table and closes; commandId must be a valid index into numericKeyCodes.
            MainCanvas.instance.numericKeyCodes[commandId] = cmd;
            ServerConnection.session.saveKeyCodes();
            MainCanvas.instance.setScreen(parent);
            return;
        }

        switch (cmd) {
            case 1:
                // On confirm, dialogs that need the server push this screen and send a request,
                // and onResourceLoaded moves on when the reply arrives; the rest change screens
                // directly.
                if (itemId == 36883 || itemId == 36913) {
                    MainCanvas.instance.pushScreen(this);
                    ServerConnection.session.sendIntFlag(this, itemId == 36883 ? 62434 : 62387, target.code, true);
                } else if (itemId == 37012) {
                    MainCanvas.instance.pushScreen(this);
                    ServerConnection.session.sendIntFlag(this, 62773, commandId, true);
                } else if (itemId == 37013) {
                    MainCanvas.instance.pushScreen(this);
                    ServerConnection.session.sendIntFlag(this, 62774, commandId, true);
                } else if (itemId == 36951) {
                    MainCanvas.instance.switchScreen(parent, false);
                } else if (itemId == 36968) {
                    if (wirelessAvailable) {
                        // The message is sent only when the messaging API was found, but the menu
                        // screen opens in either case.
                        new SmsSender();
                        SmsSender.sendText(primaryAddress, secondaryAddress);
                    }
                    MainCanvas.instance.setScreen(new MenuScreen(null));
                } else if (itemId == 36893) {
                    if (forceSend) {
                        MainCanvas.instance.pushScreen(this);
                        ServerConnection.session.sendTwoInts(this, 62354, commandId, target.code, true);
                    }
                } else if (itemId == 36945) {
                    // Confirm sends flag 1 and cancel, further down, sends flag 0 on the same
                    // command, so both answers go through the server.
                    MainCanvas.instance.pushScreen(this);
                    ServerConnection.session.request(this, 62075, commandId, (byte) 1);
                } else if (itemId == 36944) {
                    MainCanvas.instance.pushScreen(this);
                    ServerConnection.session.request(this, 62076, commandId, (byte) 1);
                } else if (itemId == 37045 || itemId == 37046) {
                    MainCanvas.instance.pushScreen(this);
                    ServerConnection.session.request(this, 62436, commandId, (byte) 1);
                } else if (itemId == 36990) {
                    MainCanvas.instance.pushScreen(this);
                    ServerConnection.session.request(this, 62680, commandId, (byte) 1);
                } else if (itemId == 36998) {
                    MainCanvas.instance.pushScreen(this);
                    ServerConnection.session.request(this, 62722, commandId, (byte) 1);
                } else if (itemId == 36978) {
                    MainCanvas.instance.setScreen(autoAdvance ? parent : new InfoScreen(parent, commandId));
                }
                break;
            case 6:
                if (itemId == 36913 && forceSend) {
                    // Command 6 in dialog 36913 with forceSend opens an InputForm on the target
                    // instead of the base action.
                    MainCanvas.instance.setScreen(new InputForm(37006, this, target, this));
                } else {
                    handleAction(cmd, 0, false, false, false);
                }
                break;
            case 8:
                // Dialogs 36868 and 36946 ignore command 8; every other dialog passes it to the
                // base action.
                if (itemId != 36868 && itemId != 36946) {
                    handleAction(cmd, 0, false, false, false);
                }
                break;
            case 0:
                if (itemId == 36945) {
                    MainCanvas.instance.pushScreen(this);
                    ServerConnection.session.request(this, 62075, commandId, (byte) 0);
                } else if (itemId == 36944) {
                    MainCanvas.instance.pushScreen(this);
                    ServerConnection.session.request(this, 62076, commandId, (byte) 0);
                } else if (itemId == 37045 || itemId == 37046) {
                    MainCanvas.instance.pushScreen(this);
                    ServerConnection.session.request(this, 62436, commandId, (byte) 0);
                } else if (itemId == 36990) {
                    MainCanvas.instance.pushScreen(this);
                    ServerConnection.session.request(this, 62680, commandId, (byte) 0);
                } else if (itemId == 36998) {
                    MainCanvas.instance.pushScreen(this);
                    ServerConnection.session.request(this, 62722, commandId, (byte) 0);
                } else if (itemId != 36951 && (!autoAdvance || itemId != 36978)) {
                    handleAction(cmd, 0, false, false, false);
                }
                break;
            default:
                handleAction(cmd, 0, false, false, false);
        }
    }

    /**
     * Only dialog 36893 reports itself enabled.
     */
    public final boolean isEnabled() {
        return itemId == 36893;
    }

    public final boolean showsHelp() {
        return super.showsHelp() && itemId != 37008;
    }

    /**
     * Only the key-code dialog 37008 blocks, matching its lack of labels and help.
     */
    public final boolean isBlocking() {
        return itemId == 37008;
    }

    public final int getKind() {
        // TYPE_FIRST covers dialog 36951 and five of the dialogs that answer confirm and cancel
        // with flagged requests; 36990 is not among them.
        if (itemId == 36951 || itemId == 36944 || itemId == 36998 || itemId == 36945 || itemId == 37045 || itemId == 37046) {
            return TYPE_FIRST;
        }
        return TYPE_NONE;
    }
}
