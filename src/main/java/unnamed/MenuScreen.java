/*
 * Builds and runs a scrolling menu from loaded text lines. Once loading is done, isComplete
 * removes the lobby and room entries when there is nothing to switch to, and records which ones
 * survived. onShow draws a window of visibleRows rows starting at subScroll, and onPointer maps a
 * tap to a row. onCommand acts on selectedSub, reading hasLobbyItem and hasRoomItem because
 * pruning shifts the later entries up.
 */
package unnamed;

import java.util.Vector;

import ru.beldabex.IDR;

public final class MenuScreen extends BaseScreen {
   private int rowGap = 2;
   private final Integer soundId = new Integer(0);
   private int visibleRows;
   private boolean hasLobbyItem;
   private boolean hasRoomItem;
   private boolean menuBuilt;

   public MenuScreen(BaseScreen parent) {
      super(36865, 1, parent);
      this.queueSound(this.soundId);
      // Rows that fit between contentTop and the bottom of the view, less a 5-pixel margin. For
      // example, viewTop 0, viewHeight 200, contentTop 40 and rowSpacing 15 give (200-40-5)/15 =
      // 10.
      this.visibleRows = (MainCanvas.instance.viewTop + MainCanvas.instance.viewHeight - MainCanvas.instance.contentTop - 5) / MainCanvas.instance.rowSpacing;
      if(this.visibleRows <= 0)
         this.visibleRows = 1;

      this.rowGap = MainCanvas.instance.viewHeight < 140?1:2;
   }

   public final void refresh() {
      this.queueSound(this.soundId);
      super.loadResources();
   }

   public final boolean isComplete() {
      boolean complete;
      // menuBuilt makes the pruning run once; a second pass would remove entries by index again.
      if((complete = super.isComplete()) && !this.menuBuilt) {
         this.menuBuilt = true;
         Vector list = new Vector();

         for(int i = 0; i < this.textLines.length; ++i) {
            list.addElement(this.textLines[i]);
         }

         // Drop the entries that have nothing to switch to
         this.hasRoomItem = true;
         // Index 7 is removed before index 6, so the lower removal cannot shift the entry the
         // higher one targets. If both go, every later entry moves up two places.
         if(ServerConnection.session.worlds == null || ServerConnection.session.worlds.size() <= 1) {
            list.removeElementAt(7);
            this.hasRoomItem = false;
         }

         this.hasLobbyItem = true;
         if(ServerConnection.session.servers.size() <= 1) {
            list.removeElementAt(6);
            this.hasLobbyItem = false;
         }

         this.textLines = new String[list.size()];
         list.copyInto(this.textLines);
      }

      // The sound is controlled on every call that reports completion, not only the first.
      if(complete) {
         this.controlSound(this.soundId, false, false);
      }

      return complete;
   }

   public final BaseScreen getChild(int id) {
      return id == '\uf204'?this:null;
   }

   public final boolean onPointer(int x, int y) {
      int index;
      // Rows are anchored to the bottom of the view, with the top at the bottom minus (lines+2)
      // row pitches. With 9 lines, rowSpacing 15 and rowGap 2 that is 11*17 = 187 pixels up. The
      // hit index is relative to the window, so subScroll is added.
      if((index = BaseScreen.indexAt(y, MainCanvas.instance.viewTop + MainCanvas.instance.viewHeight - (this.textLines.length + 2) * (MainCanvas.instance.rowSpacing + this.rowGap), MainCanvas.instance.rowSpacing + this.rowGap, Math.min(this.textLines.length, this.visibleRows))) != -1) {
         this.selectedSub = index + this.subScroll;
         MainCanvas.instance.queueKey(6);
         return true;
      } else {
         return false;
      }
   }

   public final void onShow() {
      int rowY = MainCanvas.instance.viewTop + MainCanvas.instance.viewHeight - (this.textLines.length + 2) * (MainCanvas.instance.rowSpacing + this.rowGap);
      int row = this.subScroll;

      // Slots past the last line draw nothing but still advance rowY, so the layout matches
      // onPointer.
      while(row < this.subScroll + this.visibleRows) {
         if(row < this.textLines.length) {
            BitmapFont font;
            if(row == this.selectedSub) {
               MainCanvas.instance.graphics.setColor(16777181);
               MainCanvas.instance.graphics.fillRect(MainCanvas.instance.viewLeft, rowY - 1, MainCanvas.instance.viewWidth, MainCanvas.instance.rowSpacing);
               font = MainCanvas.instance.textStyle;
            } else {
               font = MainCanvas.instance.rightMenuStyle;
            }

            font.drawString(this.getLine(row), MainCanvas.instance.centerX, rowY, 17);
         }

         ++row;
         rowY += MainCanvas.instance.rowSpacing + this.rowGap;
      }

   }

   public final void onCommand(int command) {
      switch(command) {
      case 1:
      case 6:
         // The third flag is true only when the first row is chosen.
         this.controlSound(this.soundId, true, this.selectedSub == 0);
         switch(this.selectedSub) {
         case 0:
            // The first row goes back to the parent, or opens a login screen when there is no
            // parent.
            if(this.parent == null) {
               MainCanvas.instance.setScreen(new LoginScreen('\u9005', null, null, null));
            } else {
               MainCanvas.instance.setScreen(this.parent);
            }
            break;
         case 1:
            ServerConnection.session.sendEmptyPacket(this, '\uf204');
            break;
         case 2:
            MainCanvas.instance.setScreen(new MenuCommand('\u9052', '\uf384', this, -1, -1));
            break;
         case 3:
            MainCanvas.instance.setScreen(new MenuCommand('\u9004', '\uf383', this, -1, -1));
            break;
         case 4:
            MainCanvas.instance.setScreen(new SettingsScreen(this));
            break;
         case 5:
            MainCanvas.instance.setScreen(new AccountFormScreen(this));
            break;
         // Slot 6 holds the lobby entry if it survived, otherwise the room entry, otherwise the
         // exit entry.
         case 6:
            if(this.hasLobbyItem) {
               MainCanvas.instance.resetState();
               MainCanvas.instance.setScreen(new ChoiceScreen(false));
            } else if(this.hasRoomItem) {
               MainCanvas.instance.resetState();
               MainCanvas.instance.setScreen(new MainScreen(false));
            } else {
               IDR.shutdown();
            }
            break;
         // Selection 7 is the room entry only when it and the lobby entry survived pruning;
         // otherwise the exit entry has moved into this slot.
         case 7:
            if(this.hasLobbyItem && this.hasRoomItem) {
               MainCanvas.instance.resetState();
               MainCanvas.instance.setScreen(new MainScreen(false));
            } else {
               IDR.shutdown();
            }
            break;
         // Slot 8 exists only when neither entry was pruned.
         case 8:
            IDR.shutdown();
         }
         break;
      case 5:
         // Moves the selection down and scrolls once it passes the visible window.
         if(this.selectedSub < this.textLines.length - 1) {
            ++this.selectedSub;
            if(this.selectedSub >= this.visibleRows + this.subScroll) {
               ++this.subScroll;
            }
         }
         break;
	// This command shows the byte counters and returns, skipping handleAction.
	case 9:
		ServerConnection.session.clearStores(false, false);
		MainCanvas.instance.showMessage(MainCanvas.instance.bytesSent + "\n" + MainCanvas.instance.bytesReceived, false, this);
		return;
	}
      
      // Every other command, including the select and down commands, also reaches handleAction.
      this.handleAction(command, 0, true, false, false);
   }

   public final void onResourceLoaded(byte type, byte index, int id, byte[] data) {
      super.onResourceLoaded(type, index, id, data);
      // This matches the request sent for the second row; getChild answers that id with this
      // screen.
      if(type == 0 && id == '\uf204') {
         MainCanvas.instance.setScreen(new ProfileEditForm(this));
      }

   }

   public final boolean isEnabled() {
      return false;
   }

   public final boolean showsHelp() {
      return false;
   }

   public final boolean isFocusable() {
      return false;
   }
}
