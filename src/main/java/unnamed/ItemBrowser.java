/*
 * Shows a server-backed list screen whose tabs, data source and requests all depend on the screen
 * id stored in itemId. The constructors choose the tab icons, and loadResources asks the server
 * for any list that is still null. onResourceLoaded parses each reply into rootItems, childItems,
 * leafItems or items directly. onShow, onCommand and onScroll then act on the current tab
 * (selectedIndex) and row (selectedSub). For id 36974 the tabs form a root, child and leaf
 * drill-down: storeIndex copies the cursor into rootIndex, selectedSubIndex and each ListItem's
 * code before commands and pointer taps, so later loads can restore it.
 */
package unnamed;

import java.util.Vector;

/**
 * One screen class drives several menus chosen by the screen id (itemId); each id fixes its own
 * tab set in tabIcons, its own list source and its own server requests.
 */
public final class ItemBrowser extends ItemGridScreen {
   /**
    * Meaning depends on the id. For 36895 it is the preselected row from the caller, with -1
    * meaning none. For 36974 it is the chosen position in rootItems. For 36874, 36890 and 36939 it
    * is a value passed on unchanged in requests and new screens.
    */
   private int rootIndex;
   /**
    * Child position under the chosen root for 36974. For 36874 it is sent as the third int of
    * request 62164.
    */
   private int selectedSubIndex;
   /**
    * Only read when tab 2 of screen 36933 opens ItemListScreen2.
    */
   private ItemData item;
   /**
    * True only when the 36895 constructor got a non-empty list. In that case rootItems comes from
    * the caller and loadResources never requests 62064 to 62066.
    */
   public boolean hasChildren;
   /**
    * On 36895, makes command 0 leave for the parent and makes onShow draw label 5.
    */
   public boolean autoOpen;
   public boolean readOnly;
   public Vector rootItems;
   private Vector childItems;
   private Vector leafItems;
   /**
    * Screen shown through showBattle when a 36895 choice completes; it is built once against the
    * parent screen.
    */
   private MapScreen pendingState;
   /**
    * On 36895 it collects records arriving with extraScreenPacket replies. On 36974 it holds the
    * six strings that are spliced into the outgoing message text.
    */
   public Vector labels;

   /**
    * Chooses the tab icons for the ids handled here; for any other id tabIcons keeps whatever
    * value the superclass left. Id 36891 also drops its parent.
    */
   public ItemBrowser(int screenId, BaseScreen parent, ItemData item) {
      super(screenId, parent);
      if(screenId == 36891) {
         this.tabIcons = new Integer[]{new Integer(32789), new Integer(32790), new Integer(32791)};
         this.parent = null;
      } else if(screenId == 36910) {
         this.tabIcons = new Integer[]{new Integer(32818)};
      } else if(screenId == 36933) {
         this.tabIcons = new Integer[]{new Integer(32819), new Integer(32820), new Integer(32821)};
      }

      if(this.itemId == 36974) {
         this.tabIcons = new Integer[]{new Integer(32896), new Integer(32897), new Integer(32898)};
      }

      this.item = item;
   }

   /**
    * Builds screen 36895. With a non-empty list and no preselection (-1), canEdit adds a fourth
    * tab, and that tab shows labels as tab 1. The tab layout decides which tab is the confirm
    * view: tab 2 when labels exist, tab 1 when they do not. onShow and onCommand both test for
    * that position.
    */
   public ItemBrowser(BaseScreen parent, boolean autoOpen, Vector items, int selected, boolean canEdit) {
      super(36895, parent);
      this.rootIndex = selected;
      this.hasChildren = items != null && items.size() > 0;
      this.rootItems = items;
      // Runs before labels is created, so on this first pass a caller-supplied list is always
      // shown from rootItems.
      this.selectActiveList();
      this.autoOpen = autoOpen;
      if(this.rootIndex == -1) {
         if(this.hasChildren) {
            if(canEdit) {
               // Registers this screen as pending so results for the extraScreenPacket response can append
               // to labels; labels is non-null only in this branch.
               MainCanvas.instance.pendingScreen = this;
               this.labels = new Vector();
               this.tabIcons = new Integer[]{new Integer(32792), new Integer(32845), new Integer(32784), new Integer(32770)};
            } else {
               this.tabIcons = new Integer[]{new Integer(32792), new Integer(32784), new Integer(32770)};
            }
         } else {
            this.tabIcons = new Integer[]{new Integer(32792), new Integer(32793), new Integer(32770)};
         }
      } else {
         this.tabIcons = new Integer[]{new Integer(32792), new Integer(32784), new Integer(32770)};
      }

      // Built after super has stored the parent, so the map screen wraps the same parent that
      // cartScreen points to.
      this.pendingState = new MapScreen(this.parent, false);
      MainCanvas.instance.cartScreen = this.parent;
   }

   /**
    * Constructor for menus that carry two indexes instead of an ItemData. rootIndex and subIndex
    * are forwarded later in requests or to sub-screens.
    */
   public ItemBrowser(int screenId, BaseScreen parent, int rootIndex, int subIndex) {
      super(screenId, parent);
      if(screenId == 36874) {
         this.tabIcons = new Integer[]{new Integer(32797), new Integer(32798), new Integer(32799), new Integer(32796)};
      } else if(screenId == 36890) {
         this.tabIcons = new Integer[]{new Integer(32807), new Integer(32808)};
      } else if(screenId == 36939) {
         this.tabIcons = new Integer[]{new Integer(32826), new Integer(32827), new Integer(32828)};
      }

      this.rootIndex = rootIndex;
      this.selectedSubIndex = subIndex;
   }

   /**
    * Points items at the list for the current tab. With caller-supplied data every tab shows
    * rootItems except tab 1 when labels exists. Otherwise tabs 0, 1 and 2 map to the root, child
    * and leaf lists, and any other tab leaves items as it was.
    */
   private void selectActiveList() {
      if(this.hasChildren) {
         if(this.selectedIndex == 1 && this.labels != null) {
            this.items = this.labels;
         } else {
            this.items = this.rootItems;
         }

      } else {
         switch(this.selectedIndex) {
         case 0:
            this.items = this.rootItems;
            return;
         case 1:
            this.items = this.childItems;
            return;
         case 2:
            this.items = this.leafItems;
         default:
         }
      }
   }

   /**
    * Draws the text list for the list-based ids, then picks drawLabels arguments by id and tab.
    * 36890, 36874, 36891 and 36933 offset the second argument by the tab index. 36895 first checks
    * for the confirm view.
    */
   public final void onShow() {
      super.onShow();
      if(this.itemId == 36891 || this.itemId == 36874 || this.itemId == 36910 || this.itemId == 36895 || this.itemId == 36974) {
         this.drawTextList(null, null, this.items, false);
      }

      if(this.itemId == 36890) {
         this.drawLabels(1, 2 + this.selectedIndex, null, null);
      } else if(this.itemId != 36891 && this.itemId != 36933) {
         if(this.itemId == 36874) {
            this.drawLabels(5, 1 + this.selectedIndex, null, null);
         } else if(this.itemId == 36910 || this.itemId == 36974) {
            this.drawLabels(2, 1, null, null);
         } else {
            if(this.itemId != 36939) {
               if(this.itemId != 36895) {
                  return;
               }

               // Same confirm-tab test as in onCommand: tab 2 when labels exist, tab 1 when they
               // do not, and only for a caller-supplied list.
               if(this.hasChildren && (this.selectedIndex == 2 && this.labels != null || this.selectedIndex == 1 && this.labels == null)) {
                  this.drawLabels(7, 8, null, null);
                  return;
               }

               if(this.autoOpen) {
                  this.drawLabels(5, -1, null, null);
               }

               if(this.selectedIndex == 2) {
                  if(this.hasChildren && this.labels != null) {
                     this.drawLabels(-1, 6, null, null);
                     return;
                  }

                  this.drawLabels(-1, 4, null, null);
                  return;
               }
            }

            this.drawLabels(-1, 1 + this.selectedIndex, null, null);
         }
      } else {
         this.drawLabels(4, 1 + this.selectedIndex, null, null);
      }
   }

   /**
    * Reports readiness only once the data that id needs is present. 36895 needs rootItems, plus
    * both child and leaf lists unless the list came from the caller. Ids that set items to null,
    * such as after reply 62164, become incomplete again until a new list arrives.
    */
   public final boolean isComplete() {
      if(this.itemId != 36933 && this.itemId != 36890 && this.itemId != 36939) {
         if(this.itemId == 36895) {
            return super.isComplete() && this.rootItems != null && (this.hasChildren || this.leafItems != null && this.childItems != null);
         } else {
            return super.isComplete() && this.items != null;
         }
      } else {
         return super.isComplete();
      }
   }

   /**
    * Sends a request only for lists still null, so repeated calls do not refetch loaded data. A
    * 36895 screen built with caller data sends nothing.
    */
   public final void loadResources() {
      super.loadResources();
      if(this.itemId == 36895) {
         if(!this.hasChildren && this.rootItems == null) {
            ServerConnection.session.sendEmptyPacket(this, 62064);
         }

         if(!this.hasChildren && this.childItems == null) {
            ServerConnection.session.sendEmptyPacket(this, 62065);
         }

         if(!this.hasChildren && this.leafItems == null) {
            ServerConnection.session.sendEmptyPacket(this, 62066);
         }
      } else if(this.items == null) {
         if(this.itemId == 36891) {
            ServerConnection.session.sendEmptyPacket(this, 62048);
         } else if(this.itemId == 36874) {
            ServerConnection.session.sendEmptyPacket(this, 61443);
         } else if(this.itemId == 36910) {
            ServerConnection.session.sendEmptyPacket(this, 62304);
         } else if(this.itemId == 36974) {
            ServerConnection.session.sendEmptyPacket(this, 62601);
         }
      }

   }

   /**
    * Status 0 dispatches on the packet id in game. Other statuses only handle 62164 (statuses 3, 4
    * and 5) and 62480 (status 3). The branches that return early skip the final reset of
    * dismissed: the plain list loads, the extra-screen packet and unknown ids.
    */
   public final void onResourceLoaded(byte status, byte offset, int game, byte[] data) {
      super.onResourceLoaded(status, offset, game, data);
      if(status == 0) {
         if(game == 62064) {
            this.rootItems = ByteDataReader.readEntryList(data, 0, true, false, false);
            this.selectActiveList();
            return;
         } else if(game == 62065) {
            this.childItems = ByteDataReader.readEntryList(data, 0, true, false, false);
            this.selectActiveList();
            return;
         } else if(game == 62066) {
            this.leafItems = ByteDataReader.readEntryList(data, 0, true, false, false);
            this.selectActiveList();
            return;
         } else if(game == 62048) {
            Vector entries;
            // An empty list moves to a RemoteListNode screen, but items is still set so the old
            // screen is not left with null.
            if((entries = ByteDataReader.readEntryList(data, 0, true, false, false)).size() == 0) {
               MainCanvas.instance.setScreen(new RemoteListNode(36964, null, null, null));
            }

            this.items = entries;
            return;
         } else if(game == 62050) {
            // Removes only the first entry whose code matches the int in the reply, and resets the
            // row and scroll so the cursor cannot point past the shortened list.
            int code = ByteDataReader.readInt(data, 0);

            for(int index = 0; index < this.items.size(); ++index) {
               if(this.getItem(index).code == code) {
                  this.items.removeElementAt(index);
                  this.selectedSub = 0;
                  this.subScroll = 0;
                  break;
               }
            }
         } else if(game == 62049) {
            // The first four bytes become the session id. Byte 4 equal to 1 routes through
            // showBattle; any other value opens the tile map directly.
            ServerConnection.session.setSession(ByteDataReader.readInt(data, 0));
            ServerConnection.session.dialogsEnabled = true;
            if(data[4] == 1) {
               MainCanvas.instance.showBattle(new MapScreen(new TileMapScreen(), true), true);
            } else {
               MainCanvas.instance.setScreen(new TileMapScreen());
            }
         } else if(game == 61443) {
            // Accepts the list only when its leading int matches the current session id; the
            // entries start after that int, at offset 4.
            if(ByteDataReader.readInt(data, 0) == ServerConnection.session.sessionId) {
               this.items = ByteDataReader.readEntryList(data, 4, true, true, false);
            }

            return;
         } else if(game == 62164 || game == 62720) {
            // 62164 also clears the list and cursor so the screen has to reload, while 62720 only
            // shows the message.
            if(game == 62164) {
               this.selectedSub = 0;
               this.items = null;
            }

            MainCanvas.instance.showMessageFrom(data, this);
         } else if(game == 62304) {
            this.items = ByteDataReader.readEntryList(data, 0, true, false, false);
            return;
         } else if(game == 62305) {
            // Keeps the current parent as loadingScreen before opening screen 36933 for the
            // selected entry. Command 0 on 36933 clears loadingScreen again.
            MainCanvas.instance.loadingScreen = this.parent;
            MainCanvas.instance.setScreen(new ItemBrowser(36933, this, this.getItem(this.selectedSub)));
         } else if(game == 62480) {
            MainCanvas.instance.showMessageFrom(data, this.parent);
         } else if(game == 62051) {
            this.items = null;
            MainCanvas.instance.setScreen(new RemoteListNode(36964, null, this, this));
         } else if(game == ServerConnection.extraScreenPacket) {
            // showMessageFrom returns a cursor after the message. The next byte is consumed even
            // when labels is null, and a value of 1 appends the record that follows.
            ReadCursor cursor = MainCanvas.instance.showMessageFrom(data, this);
            if(data[cursor.pos++] == 1 && this.labels != null) {
               this.labels.addElement(ByteDataReader.readSimpleRecord(data, cursor, false, false, false));
            }

            return;
         } else if(game == 62068) {
            // Completion of the 62068 request sent from tab 1: the cart and pending hooks are
            // cleared before pendingState is shown.
            MainCanvas.instance.cartScreen = null;
            MainCanvas.instance.pendingScreen = null;
            MainCanvas.instance.showBattle(this.pendingState, true);
         } else if(game == 62601) {
            // Every string except the last six is read as a (text, name) pair. For example, 10
            // strings give 2 root entries from strings 0 to 3, and labels from strings 4 to 9.
            // rootIndex moves to the pair whose text equals the saved profile's first field, with
            // the last match winning, and the cursor starts there.
            String[] strings = ByteDataReader.readStrings(data, 0);
            this.rootItems = new Vector();
            String[] profile = ServerConnection.session.splitProfile();

            for(int index = 0; index < strings.length - 6; index += 2) {
               ListItem entry = new ListItem();
               if(profile[0] != null && profile[0].compareTo(strings[index]) == 0) {
                  this.rootIndex = index / 2;
               }

               entry.text = strings[index];
               entry.name = strings[index + 1];
               this.rootItems.addElement(entry);
            }

            // the last six strings are the message labels
            this.labels = new Vector();

            for(int index = strings.length - 6; index < strings.length; ++index) {
               this.labels.addElement(strings[index]);
            }

            this.items = this.rootItems;
            this.selectedSub = this.rootIndex;
         } else if(game == 62584) {
            // Children arrive as (text, name) pairs for the root at rootIndex. The saved profile's
            // child name is passed as the preselection only when the profile's root equals this
            // root's text.
            ListItem selected = (ListItem)this.rootItems.elementAt(this.rootIndex);
            String[] strings = ByteDataReader.readStrings(data, 0);
            selected.children = new Vector();

            for(int index = 0; index < strings.length; index += 2) {
               ListItem child = new ListItem();
               child.text = strings[index];
               child.name = strings[index + 1];
               selected.children.addElement(child);
            }

            String[] profile = ServerConnection.session.splitProfile();
            this.setChildItems(selected, profile[0] != null && profile[0].compareTo(selected.text) == 0?profile[1]:null);
         } else if(game == 62585) {
            ListItem selected;
            // Leaves arrive as (name, value, value) triples. Without a known child they are parsed
            // here, and the triple matching profile fields 2 and 3 becomes the cursor: a match
            // starting at string 6 gives row 2. With a child, the raw strings are cached in
            // child.names so later visits skip the request, and setLeafItems does the parsing.
            if((selected = (ListItem)this.rootItems.elementAt(this.rootIndex)) != null) {
               ListItem child = selected.children != null?(ListItem)selected.children.elementAt(this.selectedSubIndex):null;
               String[] profile = ServerConnection.session.splitProfile();
               String[] strings = ByteDataReader.readStrings(data, 0);
               if(child == null) {
                  this.leafItems = new Vector();

                  for(int index = 0; index < strings.length; index += 3) {
                     ListItem leaf;
                     (leaf = new ListItem()).name = strings[index];
                     leaf.names = new String[2];
                     leaf.names[0] = strings[index + 1];
                     leaf.names[1] = strings[index + 2];
                     this.leafItems.addElement(leaf);
                     if(profile[2] != null && profile[3] != null && profile[2].compareTo(strings[index + 1]) == 0 && profile[3].compareTo(strings[index + 2]) == 0) {
                        this.selectedSub = index / 3;
                     }
                  }

                  this.items = this.leafItems;
               } else {
                  child.names = strings;
                  this.setLeafItems(child, profile[0] != null && profile[1] != null && selected.text.compareTo(profile[0]) == 0 && child.text.compareTo(profile[1]) == 0?profile[2]:null, profile[3]);
               }
            }
         } else {
            return;
         }
      } else if(game == 62164) {
         if(status == 3) {
            ItemData selected;
            if((selected = this.getItem(this.selectedSub)) != null) {
               MainCanvas.instance.showMessageFrom(data, new ItemBrowser(36939, this, selected.code, -1));
            }

            this.selectedSub = 0;
            this.items = null;
         } else if(status == 4) {
            // Payload layout: an int at offset 0, an unsigned short at offset 4, then a string
            // from offset 6. Both numbers are handed unchanged to FormScreen2.
            int messageCode = ByteDataReader.readInt(data, 0);
            int messageValue = ByteDataReader.readUnsignedShort(data, 4);
            MainCanvas.instance.showMessage(ByteDataReader.readString(data, new ReadCursor(6)), false, new FormScreen2(messageCode, messageValue, null, false));
         } else if(status == 5) {
            this.selectedSub = 0;
            this.items = null;
            MainCanvas.instance.showMessageFrom(data, this);
         } else {
            return;
         }
      } else {
         // Every other non-zero status is ignored except 62480 with status 3, which uses the same
         // layout as status 4 above.
         if(game != 62480 || status != 3) {
            return;
         }

         int messageCode = ByteDataReader.readInt(data, 0);
         int messageValue = ByteDataReader.readUnsignedShort(data, 4);
         MainCanvas.instance.showMessage(ByteDataReader.readString(data, new ReadCursor(6)), false, new FormScreen2(messageCode, messageValue, null, false));
      }

      this.dismissed = false;
   }

   /**
    * Shows a root's children and stores in item.code the position of the child whose text equals
    * childName, with the last match winning. With no match or a null name, item.code keeps its
    * earlier value, which storeIndex may have set. That value then becomes both the cursor and
    * selectedSubIndex.
    */
   private void setChildItems(ListItem item, String childName) {
      this.childItems = item.children;
      if(item.children != null) {
         for(int childIndex = 0; childIndex < item.children.size(); ++childIndex) {
            ListItem child;
            if((child = (ListItem)item.children.elementAt(childIndex)) != null && childName != null && childName.compareTo(child.text) == 0) {
               item.code = childIndex;
            }
         }
      }

      this.items = this.childItems;
      this.selectedSub = this.selectedSubIndex = item.code;
   }

   /**
    * Expects item.names as (name, value, value) triples, so its length must be a multiple of
    * three. A triple matching both values stores its row in item.code: with 9 strings and a match
    * starting at string 3, code becomes 1. The cursor then starts at item.code.
    */
   private void setLeafItems(ListItem item, String firstValue, String secondValue) {
      this.leafItems = new Vector();
      int index = 0;

      while(index < item.names.length) {
         ListItem child;
         (child = new ListItem()).name = item.names[index];
         child.names = new String[2];
         child.names[0] = item.names[index + 1];
         child.names[1] = item.names[index + 2];
         if(firstValue != null && secondValue != null && firstValue.compareTo(item.names[index + 1]) == 0 && secondValue.compareTo(item.names[index + 2]) == 0) {
            item.code = index / 3;
         }

         index += 3;
         this.leafItems.addElement(child);
      }

      this.items = this.leafItems;
      this.selectedSub = item.code;
   }

   /**
    * For 62164 it clears the list so the screen reloads afterwards; for any id the same screen is
    * returned.
    */
   public final BaseScreen getChild(int id) {
      if(id == 62164) {
         this.selectedSub = 0;
         this.items = null;
      }

      return this;
   }

   /**
    * storeIndex runs first so that any command on 36974 sees the current row recorded. Command 1
    * always ends inside its case. Command 0 ends early for some ids, and everything else reaches
    * handleAction.
    */
   public final void onCommand(int id) {
      this.storeIndex();
      switch(id) {
      case 0:
         if(this.itemId == 36891) {
            MainCanvas.instance.setScreen(new LoginScreen(36869, null, null, null));
            return;
         }

         if(this.itemId == 36933) {
            MainCanvas.instance.loadingScreen = null;
            // Leaving 36933 sends byte 0 on 62306 and clears loadingScreen, which was set when
            // this screen was opened from reply 62305.
            ServerConnection.session.sendByte(null, 62306, (byte)0);
            MainCanvas.instance.setScreen(this.parent);
            return;
         }

         if(this.itemId == 36895) {
            // Confirm view: back sends byte 3 on 62072, and command 1 sends byte 2. Both clear the
            // cart and pending hooks and show pendingState without waiting for a reply.
            if(this.hasChildren && (this.selectedIndex == 2 && this.labels != null || this.selectedIndex == 1 && this.labels == null)) {
               MainCanvas.instance.cartScreen = null;
               MainCanvas.instance.pendingScreen = null;
               MainCanvas.instance.showBattle(this.pendingState, false);
               ServerConnection.session.sendByte(null, 62072, (byte)3);
               return;
            }

            if(this.autoOpen) {
               if(this.hasChildren) {
                  ServerConnection.session.sendByte(null, 62072, (byte)0);
               }

               MainCanvas.instance.cartScreen = null;
               MainCanvas.instance.pendingScreen = null;
               MainCanvas.instance.setScreen(this.parent);
            }

            return;
         }

         if(this.itemId == 36939) {
            return;
         }
         break;
      case 1:
         if(this.itemId == 36891) {
            ItemData selected = this.getItem(this.selectedSub);
            // Tab 0 enters the selected entry through 62049, and tab 1 requests 62051 without
            // needing a selection. Tab 2 opens a LookupForm tagged 62050; onBack with that id then
            // sends the removal request for the selected entry.
            if(this.selectedIndex == 0 && selected != null) {
               MainCanvas.instance.pushScreen(this);
               ServerConnection.session.sendIntFlag(this, 62049, selected.code, true);
            } else if(this.selectedIndex == 1) {
               MainCanvas.instance.pushScreen(this);
               ServerConnection.session.sendEmptyPacket(this, 62051);
            } else if(this.selectedIndex == 2 && selected != null) {
               MainCanvas.instance.setScreen(new LookupForm(36976, this, 62050, selected.name));
            }
         } else if(this.itemId == 36874) {
            ItemData selected;
            if((selected = this.getItem(this.selectedSub)) == null) {
               return;
            }

            // Tab 3 sends only when a root index was given, with the entry code, rootIndex and
            // selectedSubIndex as the three ints.
            if(this.selectedIndex == 3 && this.rootIndex != -1) {
               MainCanvas.instance.pushScreen(this);
               ServerConnection.session.sendThreeInts(this, 62164, selected.code, this.rootIndex, this.selectedSubIndex, false);
            } else if(this.selectedIndex == 0) {
               MainCanvas.instance.setScreen(new ItemEditor(36907, this, selected.code, -1));
            } else if(this.selectedIndex == 1) {
               MainCanvas.instance.setScreen(new ItemEditor(36908, this, selected.code, -1));
            } else if(this.selectedIndex == 2) {
               MainCanvas.instance.setScreen(new ItemEditor(36909, this, selected.code, -1));
            }
         } else if(this.itemId == 36910) {
            ItemData selected;
            if((selected = this.getItem(this.selectedSub)) != null) {
               MainCanvas.instance.pushScreen(this);
               ServerConnection.session.sendIntFlag(this, 62305, selected.code, true);
            }
         } else if(this.itemId == 36933) {
            if(this.selectedIndex == 0) {
               MainCanvas.instance.setScreen(new ItemEditor(36934, this, -1, -1));
            } else if(this.selectedIndex == 1) {
               MainCanvas.instance.setScreen(new ItemEditor(36935, this, -1, -1));
            } else if(this.selectedIndex == 2) {
               MainCanvas.instance.setScreen(new ItemListScreen2(this, this.item));
            }
         } else if(this.itemId == 36890) {
            if(this.selectedIndex == 0) {
               MainCanvas.instance.setScreen(new InventoryPanel(36932, this, this.rootIndex));
            } else if(this.selectedIndex == 1) {
               MainCanvas.instance.setScreen(new InventoryPanel(36931, this, this.rootIndex));
            }
         } else if(this.itemId == 36939) {
            MainCanvas.instance.pushScreen(this);
            // rootIndex here is the entry code that the status-3 path of 62164 passed in, and the
            // tab index is sent as the byte.
            ServerConnection.session.request(this, 62480, this.rootIndex, (byte)this.selectedIndex);
         } else if(this.itemId == 36895) {
            ItemData selected = this.getItem(this.selectedSub);
            if(this.hasChildren && (this.selectedIndex == 2 && this.labels != null || this.selectedIndex == 1 && this.labels == null)) {
               MainCanvas.instance.cartScreen = null;
               MainCanvas.instance.pendingScreen = null;
               MainCanvas.instance.showBattle(this.pendingState, false);
               ServerConnection.session.sendByte(null, 62072, (byte)2);
               return;
            }

            int command;
            // Tab 0 with a caller-supplied list sends byte 1 on 62072. Otherwise it clears all
            // three lists so loadResources refetches them, then requests 62067 for the selected
            // code.
            if(this.selectedIndex == 0 && (this.hasChildren || selected != null)) {
               MainCanvas.instance.cartScreen = null;
               MainCanvas.instance.pendingScreen = null;
               MainCanvas.instance.showBattle(this.pendingState, false);
               if(this.hasChildren) {
                  ServerConnection.session.sendByte(null, 62072, (byte)1);
                  return;
               }

               if(selected == null) {
                  return;
               }

               this.leafItems = null;
               this.rootItems = null;
               this.childItems = null;
               command = 62067;
            } else {
               // The last-tab check comes before the tab 1 checks. With three tabs the last is tab
               // 2, and with the four-tab canEdit set it is tab 3.
               if(this.selectedIndex == this.tabIcons.length - 1) {
                  MainCanvas.instance.setScreen(new ItemSlotScreen(this, -1));
                  return;
               }

               if(this.selectedIndex == 1 && this.labels != null) {
                  MainCanvas.instance.pushScreen(this);
                  ServerConnection.session.sendEmptyPacket(this, 62720);
                  return;
               }

               // Reached only without caller data and without labels, because those cases returned
               // above; tab 1 then needs a selected entry for request 62068.
               if(this.selectedIndex != 1 || selected == null) {
                  return;
               }

               MainCanvas.instance.pushScreen(this);
               this.leafItems = null;
               this.rootItems = null;
               this.childItems = null;
               command = 62068;
            }

            ServerConnection.session.sendIntFlag(this, command, selected.code, true);
         } else if(this.itemId == 36974) {
            // Tabs 0 and 1 move to the next level: command 3 goes through handleAction, and
            // onScroll(3) loads the list for the new tab. Tab 2 on a valid leaf saves root, child
            // and leaf to the profile when a child is known, then opens MenuCommand. The two texts
            // interleave labels 0 to 2 and 3 to 5 with the leaf's two names, and an sms: URI is
            // built from names[0].
            if(this.selectedIndex != 0 && this.selectedIndex != 1) {
               ListItem root;
               if(this.selectedIndex == 2 && this.items != null && this.selectedSub < this.items.size() && (root = (ListItem)this.rootItems.elementAt(this.rootIndex)) != null) {
                  ListItem child = root.children != null?(ListItem)root.children.elementAt(this.selectedSubIndex):null;
                  ListItem leaf;
                  if((leaf = (ListItem)this.leafItems.elementAt(this.selectedSub)) != null && leaf.names != null && leaf.names.length == 2) {
                     if(child != null) {
                        ServerConnection.session.saveProfile(root.text, child.text, leaf.names[0], leaf.names[1]);
                     }

                     MainCanvas.instance.setScreen(new MenuCommand(this, this.labels.elementAt(0) + " " + leaf.names[1] + " " + this.labels.elementAt(1) + " " + leaf.names[0] + " " + this.labels.elementAt(2), this.labels.elementAt(3) + " " + leaf.names[1] + " " + this.labels.elementAt(4) + " " + leaf.names[0] + " " + this.labels.elementAt(5), "sms://" + leaf.names[0], leaf.names[1]));
                  }
               }
            } else {
               this.onCommand(3);
               this.onScroll(3);
            }
         }
         return;
      default:
         break;
      }

      // The tab count and the flag set for 36895 and 36974 let the superclass handle command ids
      // that are not dealt with here.
      this.handleAction(id, this.tabIcons.length, true, this.itemId == 36895 || this.itemId == 36974, false);
   }

   /**
    * Copies the cursor into the drill-down state for 36974. On tab 0 it becomes rootIndex. On tab
    * 1 it becomes selectedSubIndex and the root's code. On later tabs it becomes the current
    * child's code. setChildItems and setLeafItems read those codes back as the starting row.
    */
   private void storeIndex() {
      if(this.itemId == 36974) {
         // Requires rootItems to be loaded and rootIndex in range; elementAt throws
         // otherwise.
         ListItem selected = (ListItem)this.rootItems.elementAt(this.rootIndex);
         ItemData target;
         switch(this.selectedIndex) {
         case 0:
            this.rootIndex = this.selectedSub;
            return;
         case 1:
            this.selectedSubIndex = this.selectedSub;
            if(selected == null) {
               return;
            }

            target = selected;
            break;
         default:
            ItemData child = selected != null && selected.children != null?(ListItem)selected.children.elementAt(this.selectedSubIndex):null;
            if(child == null) {
               return;
            }

            target = child;
         }

         target.code = this.selectedSub;
      }

   }

   /**
    * Returns 0 while a list is still loading or has been cleared.
    */
   public final int getItemCount() {
      return this.items == null?0:this.items.size();
   }

   public final boolean isEnabled() {
      return this.itemId == 36874 || this.itemId == 36910 || this.itemId == 36933;
   }

   /**
    * Directions 2 and 3 re-pick the visible list. For 36895 that is selectActiveList. For 36974 it
    * uses cached children or leaves when present, and otherwise leaves items null while the server
    * request is pending.
    */
   public final void onScroll(int direction) {
      switch(direction) {
      case 2:
      case 3:
         if(this.itemId == 36895) {
            this.selectActiveList();
         }

         if(this.itemId == 36974) {
            ListItem selected;
            switch(this.selectedIndex) {
            case 0:
               this.items = this.rootItems;
               this.selectedSub = this.rootIndex;
               return;
            case 1:
               selected = (ListItem)this.rootItems.elementAt(this.rootIndex);
               this.items = null;
               if(selected.children == null) {
                  // The children of this root are fetched only once; reply 62584 stores them on
                  // the root ListItem for reuse.
                  ServerConnection.session.sendStrings(this, 62584, new String[]{selected.text}, false);
               } else {
                  this.setChildItems(selected, null);
               }
               break;
            case 2:
               this.items = null;
               if((selected = (ListItem)this.rootItems.elementAt(this.rootIndex)) != null) {
                  ListItem child = selected.children != null?(ListItem)selected.children.elementAt(this.selectedSubIndex):null;
                  String profileOffset = null;
                  String[] profile = ServerConnection.session.splitProfile();
                  // Leaves need a child name. Without a cached child, the saved profile's child is
                  // used only when its root matches this one; if neither exists, no request is
                  // sent and the list stays empty.
                  if(child != null) {
                     if(child.names != null) {
                        this.setLeafItems(child, null, null);
                     } else {
                        profileOffset = child.text;
                     }
                  } else if(profile[0] != null && profile[0].compareTo(selected.text) == 0 && profile[1] != null) {
                     profileOffset = profile[1];
                  }

                  if(profileOffset != null) {
                     ServerConnection.session.sendStrings(this, 62585, new String[]{selected.text, profileOffset}, false);
                  }
               }
            }
         }
      }

   }

   /**
    * Id 62050 comes back from the LookupForm opened on tab 2 of 36891. With a selected entry it
    * sends that entry's code; otherwise it falls through to the superclass.
    */
   public final void onBack(int id) {
      if(id == 62050) {
         ItemData selected;
         if((selected = this.getItem(this.selectedSub)) != null) {
            MainCanvas.instance.pushScreen(this);
            ServerConnection.session.sendIntFlag(this, 62050, selected.code, true);
            return;
         }
      }

      super.onBack(id);
   }

   /**
    * On 36974 the cursor is reset to row 0 before the superclass handles the tap, and whatever row
    * results is then stored by storeIndex.
    */
   public final boolean onPointer(int x, int y) {
      if(this.itemId == 36974) {
         this.selectedSub = 0;
      }

      boolean handled = super.onPointer(x, y);
      if(this.itemId == 36974) {
         this.storeIndex();
      }

      return handled;
   }
}
