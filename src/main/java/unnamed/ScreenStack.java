/*
 * Stacks text messages shown over a parent screen. pushMessage wraps the new text into textRows
 * and pushes any rows already shown onto pending. Command 0 pops the most recent saved rows, or,
 * when none remain, clears textRows and switches back to the parent. Both sides lock on pending.
 */
package unnamed;

import java.util.Vector;

public final class ScreenStack extends ListScreen {
	private Vector pending = new Vector();

	public ScreenStack() {
		super(36967, null);
	}

	public final void pushMessage(String text, BaseScreen screen) {
		synchronized (pending) {
			if (textRows != null) {
				pending.addElement(textRows);
			}

			// Passing this screen keeps the current parent unchanged.
			if (screen != this) {
				parent = screen;
			}

			textRows = ByteDataReader.wrapText(text, null, -1, null);
		}
	}

	public final void onShow() {
		super.onShow();
		drawLabels(1, -1, null, null);
	}

	public final boolean showsHelp() {
		return false;
	}

	public final BaseScreen getChild(int index) {
		return parent != null ? parent.getChild(index) : null;
	}

	public final int getKind() {
		return BaseScreen.TYPE_SECOND;
	}

	public final void onCommand(int command) {
		if (command == 0) {
			subScroll = 0;
			synchronized (pending) {
				if (pending.size() > 0) {
					textRows = (Object[]) (pending
							.elementAt(pending.size() - 1));
					pending.removeElementAt(pending.size() - 1);
				} else {
					textRows = null;
					MainCanvas.instance.switchScreen(parent, false);
				}
			}
		} else if (textRows != null) {
			super.onCommand(command);
		}
	}
}
