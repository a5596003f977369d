/*
 * Chat form that shows the newest lines of the session's shared chat log above a text field. The
 * controls are built lazily in isComplete, which also sizes the log. refreshLog rebuilds the log
 * text under the chatLines lock and runs again when chat resources arrive. Command 4 sends the
 * typed text; command 2 returns to the parent. When notifyOnShow is set, an empty packet is sent
 * on creation and another on leaving.
 */
package unnamed;

import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ChatForm extends FormScreen {

	private TextField input;
	private StringItem output;
	/**
	 * Number of newest lines shown: a 320 pixel tall screen gives (320 - 80) / 16 = 15.
	 */
	private int lineCount;
	private boolean notifyOnShow;
	private String padding = "\n";

	public ChatForm(BaseScreen parent, boolean notifyOnShow) {
		super(36916, parent);
		this.notifyOnShow = notifyOnShow;
		if (ChatForm.this.notifyOnShow) {
			ServerConnection.session.sendEmptyPacket(ChatForm.this, 62372);
		}
	}

	private void refreshLog() {
		// The output exists only after isComplete has built the controls.
		if (ChatForm.this.output == null) {
			return;
		}
		synchronized (ServerConnection.session.chatLines) {
			String s = "";
			int index;
			// Starts at the oldest line still in the window: 20 lines and a lineCount of 15 start
			// at index 5.
			for (index = ((ServerConnection.session.chatLines.size() > lineCount) ? (ServerConnection.session.chatLines.size() - lineCount) : 0); index < ServerConnection.session.chatLines.size(); ++index) {
				final ListItem listItem = (ListItem) ServerConnection.session.chatLines.elementAt(index);
				String s2 = new StringBuffer().append(listItem.name).append("\n").toString();
				// Entries with itemId 0 get a prefix from getLine, chosen by code: 62377 uses 5,
				// 62378 uses 4, 62380 uses 6 and any other code uses 3.
				if (listItem.itemId == 0) {
					s2 = new StringBuffer().append(getLine((listItem.code == 62377) ? 5 : (listItem.code == 62378) ? 4 : (listItem.code == 62380) ? 6 : 3)).append(s2).toString();
				}
				s = new StringBuffer().append(s).append(s2).toString();
			}
			// pad short logs so the text stays at the bottom of the screen
			while (index < lineCount) {
				s = new StringBuffer().append(s).append(ChatForm.this.padding).toString();
				++index;
			}
			ChatForm.this.output.setText(s);
		}
	}

	public final boolean isComplete() {
		final boolean complete;
		// The null check on input makes the controls get built only once.
		if ((complete = super.isComplete()) && ChatForm.this.input == null) {
			ChatForm.this.input = new TextField(null, "", 128, 0);
			super.form.append(this.input);
			ChatForm.this.output = new StringItem(null, "");
			// Inserted at index 0 so the log sits above the input field.
			super.form.insert(0, this.output);
			ChatForm.this.lineCount = (MainCanvas.instance.screenHeight - 80) / 16;
			// Adds (screenWidth - 10) / 7 + 1 spaces after the newline: a width of 240 gives 33.
			for (int i = (MainCanvas.instance.screenWidth - 10) / 7; i >= 0; --i) {
				ChatForm.this.padding = new StringBuffer().append(ChatForm.this.padding).append(' ').toString();
			}
			this.refreshLog();
		}
		return complete;
	}

	public final void onResourceLoaded(final byte type, final byte subtype, final int n, final byte[] array) {
		super.onResourceLoaded(type, subtype, n, array);
		if (type == 0 && (n == 62376 || n == 62377 || n == 62378 || n == 62380)) {
			this.refreshLog();
		}
	}

	public final void onCommand(final int n) {
		if (n == 4) {
			FormScreen.validateInput(this.input);
			String s;
			if ((s = this.input.getString()).length() > 0) {
				// keep the addressing prefix of the message in the input field
				String substring = "";
				int n2 = 1;
				int n3;
				// Text beginning with two quotes keeps everything through the next quote-space
				// pair, so ""ab" hi keeps ""ab" followed by its space. A leading quote, # or $
				// keeps text through the first space, so #room hello keeps #room and its space.
				// Without such a space, nothing is kept.
				if (s.startsWith("\"\"")) {
					n2 = 2;
					n3 = s.indexOf("\" ");
				} else {
					n3 = ((s.charAt(0) == '\"' || s.charAt(0) == '#' || s.charAt(0) == '$') ? s.indexOf(' ') : -1);
				}
				if (n3 != -1) {
					substring = s.substring(0, n3 + n2);
				}
				this.input.setString(substring);
				// An empty input sends nothing.
				ServerConnection.session.sendStrings(null, 62379, new String[]{s}, false);
			}
			return;
		}
		// Back hides the bottom area, sends the leave notice when notifyOnShow is set, and returns
		// to the parent.
		if (n == 2) {
			MainCanvas.instance.showBottom = false;
			if (ChatForm.this.notifyOnShow) {
				ServerConnection.session.sendEmptyPacket(null, 62373);
			}
			MainCanvas.instance.setScreen(this.parent);
		}
	}
}
