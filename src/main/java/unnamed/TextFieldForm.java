/*
 * Edits eight strings of a ListItem. Once the base form is complete, a text field is added for
 * each string. Command 4 copies the fields back and sends them with the item's code as request
 * 62743, and a successful reply switches to returnScreen.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

// Form with eight text fields prefilled from an item's strings; on confirm the edited values are stored back and sent to the server.
public final class TextFieldForm extends FormScreen {
    private BaseScreen returnScreen;
    private TextField[] fields;
    private ListItem item;

    public TextFieldForm(BaseScreen parent, ListItem item, BaseScreen returnScreen) {
        super(37004, parent);
        this.item = item;
        this.returnScreen = returnScreen;
    }

    public final boolean isComplete() {
        boolean complete;
        // Fields are built only once, and item.names needs at least eight entries.
        if ((complete = super.isComplete()) && this.fields == null) {
            this.fields = new TextField[8];

            for(int i = 0; i < 7; ++i) {
                // The first seven fields use constraint 2, TextField.NUMERIC, labelled by
                // getLine(3) to getLine(9); the last field uses 0, ANY.
                this.fields[i] = new TextField(this.getLine(3 + i), this.item.names[i], 128, 2);
                this.form.append(this.fields[i]);
            }

            this.fields[7] = new TextField(this.getLine(10), this.item.names[7], 128, 0);
            this.form.append(this.fields[7]);
        }

        return complete;
    }

    public final void onResourceLoaded(byte status, byte extra, int requestId, byte[] data) {
        super.onResourceLoaded(status, extra, requestId, data);
        if (status == 0 && requestId == 62743) {
            MainCanvas.instance.setScreen(this.returnScreen);
            this.dismissed = false;
        }

    }

    public final void onCommand(int command) {
        if (command == 4) {
            // Only the eighth field is validated, and on failure nothing is saved or sent.
            if (FormScreen.validateInput(this.fields[7])) {
                // item.names is overwritten in place before the request is sent.
                for(int i = 0; i < 8; ++i) {
                    this.item.names[i] = this.fields[i].getString();
                }

                ((Displayable)this.form).removeCommand(this.backCommand);
                ((Displayable)this.form).removeCommand(this.okCommand);
                this.dismissed = true;
                MainCanvas.instance.setScreen(this);
                ServerConnection.session.sendIntStrings(this, 62743, this.item.code, this.item.names, false, -1);
            }
        } else if (command == 2) {
            MainCanvas.instance.setScreen(this.parent);
        }

    }
}
