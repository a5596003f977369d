package unnamed;

/**
 * List screen whose entries the server sends for the screen's item id. Written for this project:
 * the class was missing, and its behaviour is worked out from its callers and from the screens
 * that only it can open. One class serves every id; the id decides what choosing an entry does.
 *
 * Request 62992 (0xF610), sent while the list is missing:
 *   Z text, i32 itemId, i32 value, u8 0
 * value and text describe what the list belongs to: the int constructor sends its value (a
 * location's screenId, or -1) and text ""; the String constructor sends -1 and its text; the
 * ListItem constructor sends the item's code and name (-1 and "" without an item).
 * Reply kind 0, 62992: entries to the end of the payload, each
 *   Z name, i32 code, u16 icon (not drawn, send 0), u8 kind
 * (ByteDataReader.readEntries, name first). An empty payload is an empty list.
 *
 * '3' or FIRE on an entry:
 *   36964  LoginScreen 36963 with the entry (it asks 62578 for the entry's code and copies the
 *          entry's kind into the template flags sent with packet 25), then CharacterScreen 36870.
 *   37003  the entry's code is put in the item (whose names hold the 8 strings from 62740) and
 *          TextFieldForm 37004 edits it and sends 62743.
 *   37024, 37029  kind 1: request 62993 for the entry (GameMenuScreen's 62890 request names
 *          nothing, so this tells the server which entry the card is for), and on its reply,
 *          whose content is not read, GameMenuScreen 37027 from 37024 (its '3' opens the list
 *          37029) or 37028 from 37029. Any other kind: ItemEditor 37026 for the entry's code
 *          (62887).
 *   others LookupForm with this item id (text 62342: i32 itemId, Z entry name); its '3' sends
 *          request 62993 for the entry.
 * Request 62993 (0xF611): Z text, i32 itemId, i32 value, i32 entry code, u8 entry kind.
 * Reply kind 0, 62993 (other ids): Z message, may be empty. The message is shown over the return
 * screen when there is one, else over this list, which is then loaded again.
 * A kind 2 reply to 62993 is shown over this list; one to 62992 (a refused list) over the parent,
 * else the return screen, where '1' goes: over the list it would ask again for ever.
 *
 * Text (61440, this item id): line 0 title, line 1 '3' label, line 2 '1' label; the LookupForm
 * uses the same lines. '1' goes to the parent, else to the return screen, else (character
 * creation opened with neither) to the login form, as the character list does.
 */
public final class RemoteListNode extends BaseScreen {
    private ListItem item;
    private int value;
    private String text;
    private BaseScreen returnScreen;

    public RemoteListNode(int itemId, ListItem item, BaseScreen parent, BaseScreen returnScreen) {
        super(itemId, 4, parent);
        this.item = item;
        this.returnScreen = returnScreen;
        // Without an item, value is -1 and text stays null.
        if (item == null) {
            this.value = -1;
        } else {
            this.value = item.code;
            this.text = item.name;
        }
    }

    public RemoteListNode(int itemId, int value, BaseScreen parent) {
        super(itemId, 4, parent);
        this.value = value;
    }

    public RemoteListNode(int itemId, String text, BaseScreen parent) {
        super(itemId, 4, parent);
        this.value = -1;
        this.text = text;
    }

    public final boolean onPointer(int x, int y) {
        return this.handlePointer(x, y, MainCanvas.instance.titleY, MainCanvas.instance.hintY, true, true, -1, false);
    }

    public final void onShow() {
        this.drawTitle();
        this.drawTextList(null, null, this.items, false);
        // The '3' label is drawn only while an entry is selected.
        this.drawLabels(2, this.getItem(this.selectedSub) == null ? -1 : 1, null, null);
    }

    public final boolean isComplete() {
        // The screen counts as loaded only once a 62992 reply has filled items.
        return super.isComplete() && this.items != null;
    }

    public final void loadResources() {
        super.loadResources();
        // The request goes out only while items is null. A list already held is not requested
        // twice, and a 62993 reply that clears items makes the next load ask again.
        if (this.items == null) {
            ServerConnection.session.sendStringsAndInts(this, 62992, new String[]{this.text}, new int[]{this.itemId, this.value}, (byte) 0);
        }
    }

    public final void onResourceLoaded(byte type, byte subtype, int id, byte[] data) {
        super.onResourceLoaded(type, subtype, id, data);
        // Only kind 0 replies carry a list or a choice result; other kinds go no further than the
        // base class.
        if (type != 0) {
            return;
        }

        if (id == 62992) {
            this.items = ByteDataReader.readEntries(data, 0, true, true, true, false, true, false, false);
            // A shorter list after a reload must not leave the selection past its end.
            if (this.selectedSub >= this.items.size()) {
                this.selectedSub = 0;
                this.subScroll = 0;
            }
        } else if (id == 62993) {
            // sendChoice left the screen dismissed while waiting; the reply makes it usable again.
            this.dismissed = false;
            if (this.itemId == 37024 || this.itemId == 37029) {
                // This list is passed as the card's parent, so leaving the card comes back here.
                MainCanvas.instance.setScreen(new GameMenuScreen(this.itemId == 37024 ? 37027 : 37028, this, this.returnScreen));
                return;
            }

            BaseScreen target = this.returnScreen;
            if (target == null) {
                // Without a return screen the list stays and is asked for again.
                this.items = null;
                target = this;
            }

            String message = ByteDataReader.readString(data, new ReadCursor(0));
            if (message.length() > 0) {
                MainCanvas.instance.showMessage(message, false, target);
            } else {
                MainCanvas.instance.setScreen(target);
            }
        }
    }

    public final BaseScreen getChild(int id) {
        // For a refused list the message goes to the parent, else the return screen. With neither,
        // it stays here.
        if (id == 62992 && (this.parent != null || this.returnScreen != null)) {
            return this.parent != null ? this.parent : this.returnScreen;
        }
        return this;
    }

    public final void onCommand(int command) {
        switch (command) {
            case 0:
                if (this.parent != null) {
                    MainCanvas.instance.setScreen(this.parent);
                } else if (this.returnScreen != null) {
                    MainCanvas.instance.setScreen(this.returnScreen);
                } else {
                    // With neither a parent nor a return screen, '1' leads to login form 36869.
                    MainCanvas.instance.setScreen(new LoginScreen(36869, null, null, null));
                }
                return;
            case 1:
            // Commands 1 and 6 both open the selected entry.
            case 6:
                this.openEntry();
                return;
            default:
                // Other commands move the selection over the getItemCount entries.
                this.handleAction(command, this.getItemCount(), true, false, false);
        }
    }

    private void openEntry() {
        ListItem entry = (ListItem) this.getItem(this.selectedSub);
        // With no entry selected (an empty or unloaded list), nothing happens.
        if (entry == null) {
            return;
        }

        switch (this.itemId) {
            case 36964:
                MainCanvas.instance.setScreen(new LoginScreen(36963, this, entry, this.returnScreen));
                return;
            case 37003:
                // Without an item there is nothing to hold the code, so the choice is dropped.
                if (this.item != null) {
                    this.item.code = entry.code;
                    MainCanvas.instance.setScreen(new TextFieldForm(this, this.item, this.returnScreen));
                }
                return;
            case 37024:
            case 37029:
                // Kind 1 entries open a card, the others the amount editor.
                if (entry.kind == 1) {
                    this.sendChoice(entry);
                } else {
                    MainCanvas.instance.setScreen(new ItemEditor(37026, this, entry.code, -1));
                }
                return;
            default:
                MainCanvas.instance.setScreen(new LookupForm(this.itemId, this, 62993, entry.name));
        }
    }

    /**
     * Confirming the LookupForm of an entry hands back 62993, which sends the choice.
     */
    public final void onBack(int id) {
        ListItem entry;
        // Only a 62993 with an entry still selected sends the choice; anything else goes to
        // BaseScreen.
        if (id == 62993 && (entry = (ListItem) this.getItem(this.selectedSub)) != null) {
            this.sendChoice(entry);
            return;
        }

        super.onBack(id);
    }

    // The screen waits, marked dismissed, until the 62993 reply arrives.
    private void sendChoice(ListItem entry) {
        // The screen is pushed before the request goes out, so the reply that clears dismissed
        // comes after pushScreen.
        MainCanvas.instance.pushScreen(this);
        // The ints go in the order itemId, value, entry code; the entry's kind is the trailing
        // byte.
        ServerConnection.session.sendStringsAndInts(this, 62993, new String[]{this.text}, new int[]{this.itemId, this.value, entry.code}, entry.kind);
    }

    public final int getItemCount() {
        // This is 0 until the list arrives, so keys pressed before the reply move nothing.
        return this.items == null ? 0 : this.items.size();
    }

    /**
     * Chat and mail are off for character creation, which runs before a character is chosen.
     */
    public final boolean isEnabled() {
        return this.itemId != 36964;
    }
}
