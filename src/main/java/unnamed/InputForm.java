/*
 * Single text-field form whose itemId chooses the field's label, initial text and length limit,
 * and which request is sent on OK. Server replies reach onResourceLoaded, which decides where to
 * go next. For itemId 37019 the item is requested in loadResources when none was given. The reply
 * is parsed into a NumberedEntry, and isComplete waits for it before building the field.
 */
package unnamed;

import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class InputForm extends FormScreen {

	public TextField input;
	/**
	 * For itemId 37019 this may arrive later from a server reply; other ids use the constructor
	 * value.
	 */
	private ItemData item;
	private BaseScreen returnScreen;

	public InputForm(final int n, final BaseScreen baseScreen, final ItemData item, final BaseScreen returnScreen) {
		super(n, baseScreen);
		this.item = item;
		this.returnScreen = returnScreen;
	}

	public final boolean isComplete() {
		boolean b = super.isComplete();
		if (super.itemId == 37019) {
			b = (b && this.item != null);
		}
		if (b && this.input == null) {
			switch (super.itemId) {
				case 37019:
					// Adds a label item, then falls through to share the field setup of 36992,
					// 36984 and 36948, prefilled with item.name.
					this.form.append(new StringItem(((NumberedEntry) this.item).label, ""));
				case 36992:
				case 36984:
				case 36948: {
					this.input = new TextField(this.getLine(3), this.item.name, 199, 0);
					break;
				}
				case 36938: {
					this.input = new TextField(this.getLine(3), "", 199, 0);
					break;
				}
				case 36916: {
					this.input = new TextField(this.getLine(7), this.item.name, 2048, 0);
					break;
				}
				case 36989:
				case 37006:
				case 36914: {
					this.input = new TextField(this.getLine(3), "", 2048, 0);
					break;
				}
			}
			// After this, input is non-null, so the field is added once.
			this.form.append(this.input);
		}
		return b;
	}

	public final void loadResources() {
		super.loadResources();
		// Asks for the item only when none was supplied.
		if (super.itemId == 37019 && this.item == null) {
			ServerConnection.session.sendEmptyPacket(this, 62832);
		}
	}

	public final void onResourceLoaded(final byte b, final byte b2, final int n, final byte[] array) {
		super.onResourceLoaded(b, b2, n, array);
		if (b == 0) {
			final boolean dismissed;
			if (n == 62148) {
				// The stored name is updated from the field before returning, as it also is for
				// reply 62579.
				this.item.name = this.input.getString();
				MainCanvas.instance.setScreen(this.parent);
				dismissed = false;
			} else if (n != 62401 && n != 62403 && n != 62677 && n != 62684 && n != 62404 && n != 62833) {
				if (n == 62579) {
					this.item.name = this.input.getString();
					MainCanvas.instance.setScreen(new RemoteListNode(36985, (ListItem) this.item, this, this.returnScreen));
					dismissed = false;
				} else {
					if (n == 62832) {
						// Reads two strings from offset 0, the name then the label, and returns
						// without touching dismissed so that isComplete can build the form.
						final NumberedEntry entry = new NumberedEntry();
						final ReadCursor cursor = new ReadCursor(0);
						entry.name = ByteDataReader.readString(array, cursor);
						entry.label = ByteDataReader.readString(array, cursor);
						this.item = entry;
						return;
					}
					if (n == 62379) {
						MainCanvas.instance.setScreen(this.parent);
						dismissed = false;
					} else {
						// Chat codes are passed on to a non-null parent and leave the flag true;
						// any other code is ignored.
						if (n != 62376 && n != 62377 && n != 62378 && n != 62380) {
							return;
						}
						if (super.parent == null) {
							return;
						}
						super.parent.onResourceLoaded(b, b2, n, array);
						dismissed = true;
					}
				}
			} else {
				MainCanvas.instance.setScreen(this.parent);
				dismissed = false;
			}
			super.dismissed = dismissed;
		}
	}

	public final void onCommand(final int n) {
		if (n == 4) {
			// Input that fails validation sends nothing.
			if (!FormScreen.validateInput(this.input)) {
				return;
			}
			final String s;
			if ((s = this.input.getString()).length() > 0) {
				// Sets the flag and removes both commands, so the same text cannot be submitted
				// twice while its reply is pending.
				super.dismissed = true;
				this.form.removeCommand(super.backCommand);
				this.form.removeCommand(super.okCommand);
				MainCanvas.instance.setScreen(this);
				// A ChatScreen parent may reject the text; the form then returns to it without
				// sending anything.
				if (super.parent instanceof ChatScreen && !((ChatScreen) super.parent).applyArgument(s)) {
					MainCanvas.instance.setScreen(super.parent);
					return;
				}
				// Each itemId sends one request with this form as receiver: 36948 and 37006 add
				// item.code, 36914 sends item.name before the text, and 36984 adds an empty
				// string.
				if (super.itemId == 36948) {
					ServerConnection.session.sendIntString(this, 62148, this.item.code, s);
					return;
				}
				if (super.itemId == 36938) {
					ServerConnection.session.sendStrings(this, 62401, new String[] { s }, false);
					return;
				}
				if (super.itemId == 36914) {
					ServerConnection.session.sendStrings(this, 62403, new String[] { this.item.name, s }, false);
					return;
				}
				if (super.itemId == 36984) {
					ServerConnection.session.sendStrings(this, 62579, new String[] { s, "" }, false);
					return;
				}
				if (super.itemId == 36992) {
					ServerConnection.session.sendStrings(this, 62684, new String[] { s }, false);
					return;
				}
				if (super.itemId == 36989) {
					ServerConnection.session.sendStrings(this, 62677, new String[] { s }, false);
					return;
				}
				if (super.itemId == 37006) {
					ServerConnection.session.sendIntStrings(this, 62404, this.item.code, new String[] { s }, false, -1);
					return;
				}
				if (super.itemId == 37019) {
					ServerConnection.session.sendStrings(this, 62833, new String[] { s }, false);
					return;
				}
				if (super.itemId == 36916) {
					ServerConnection.session.sendStrings(this, 62379, new String[] { s }, false);
					return;
				}
			}
			return;
		}
		if (n == 2) {
			// Back removes both commands and returns to the parent without sending anything.
			this.form.removeCommand(super.okCommand);
			this.form.removeCommand(super.backCommand);
			MainCanvas.instance.setScreen(super.parent);
		}
	}
}
