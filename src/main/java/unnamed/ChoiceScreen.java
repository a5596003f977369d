/*
 * Lets the player pick a server from ServerConnection.session.servers, or skips the pick. The
 * constructor queues a connection at once when there is exactly one server, or when autoSelect is
 * set and a saved server index is found; otherwise it preselects a random entry. isComplete builds
 * the exclusive choice list once the form is ready, and onCommand either shuts down or connects to
 * the selected entry through MainCanvas.connectTo.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;

import ru.beldabex.IDR;

public final class ChoiceScreen extends FormScreen {
    private ChoiceGroup choiceGroup;
    private int initialSelection;

    public ChoiceScreen(boolean autoSelect) {
        super(37038, null);
        this.initialSelection = -1;
        this.textLines = new String[]{"", ">", "<"};
        int serverCount;
        if((serverCount = ServerConnection.session.servers.size()) == 1) {
            MainCanvas.instance.connectTo(0);
        } else {
            int savedIndex = ServerConnection.session.findServerIndex();
            if(autoSelect && savedIndex != -1) {
                MainCanvas.instance.connectTo(savedIndex);
            } else {
                // Preselect a random entry of the list
                while(this.initialSelection < 0 || this.initialSelection >= serverCount) {
                    // The mask gives 0 to 15, so only the first 16 servers can be preselected; any
                    // value at or above serverCount is drawn again.
                    this.initialSelection = ByteDataReader.nextRandom() & 15;
                }

            }
        }
    }

    public final boolean isComplete() {
        boolean complete = super.isComplete();
        if(complete && this.choiceGroup == null) {
            this.choiceGroup = new ChoiceGroup("", 1);

            for(int i = 0; i < ServerConnection.session.servers.size(); ++i) {
                this.choiceGroup.append(((NumberedEntry)ServerConnection.session.servers.elementAt(i)).name, null);
            }

            super.form.append(this.choiceGroup);
            if(this.initialSelection >= 0) {
                this.choiceGroup.setSelectedIndex(this.initialSelection, true);
            }
        }

        return complete;
    }

    public final void onCommand(int command) {
        if(command == 2) {
            IDR.shutdown();
        } else if(command == 4) {
            MainCanvas.instance.connectTo(this.choiceGroup.getSelectedIndex());
        }

    }
}
