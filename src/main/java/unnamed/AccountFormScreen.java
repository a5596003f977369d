package unnamed;

import javax.microedition.lcdui.TextField;

public final class AccountFormScreen extends FormScreen
{
    private TextField firstField;
    private TextField secondField;
    private TextField thirdField;
    private TextField fourthField;

    public AccountFormScreen(BaseScreen parent)
    {
        super(36975, parent);
    }

    @Override
    public final boolean isComplete()
    {
        boolean loaded;
        // The fields are built once, on the first call after the base screen has loaded, and later
        // calls reuse them.
        if ((loaded = super.isComplete()) && this.firstField == null)
        {
            // The first field starts with the session's user name. Constraint 0 is ANY.
            this.firstField = new TextField(this.getLine(3), ServerConnection.session.userName, 128, 0);
            this.form.append(this.firstField);
            // 65536 is the TextField PASSWORD flag, so the entry is masked.
            this.secondField = new TextField(this.getLine(4), "", 128, 65536);
            this.form.append(this.secondField);
            this.thirdField = new TextField(this.getLine(5), "", 128, 65536);
            this.form.append(this.thirdField);
            this.fourthField = new TextField(this.getLine(6), "", 128, 65536);
            this.form.append(this.fourthField);
        }
        return loaded;
    }

    @Override
    public final void onResourceLoaded(byte status, byte subType, int packetId, byte[] data)
    {
        super.onResourceLoaded(status, subType, packetId, data);
        if (status == 0)
        {
            if (packetId == 61698)
            {
                // Both commands are removed before going back to the parent, both here and on the
                // back command.
                this.form.removeCommand(this.okCommand);
                this.form.removeCommand(this.backCommand);
                MainCanvas.instance.setScreen(this.parent);
            }
        }
    }

    @Override
    public final void onCommand(int cmd)
    {
        // Command 2 goes back without sending anything. Command 4 submits, and every other command
        // is ignored.
        if (cmd == 2)
        {
            this.form.removeCommand(this.okCommand);
            this.form.removeCommand(this.backCommand);
            MainCanvas.instance.setScreen(this.parent);
            return;
        }

        if (cmd != 4)
        {
            return;
        }

        String first = this.firstField.getString();
        // Only the first field is validated; the other three are sent as they are, even when
        // empty.
        if (!FormScreen.validateInput(this.firstField))
        {
            return;
        }

        String second = this.secondField.getString();
        String third = this.thirdField.getString();
        String fourth = this.fourthField.getString();

        // The four strings are sent in field order. The screen only closes once a successful 61698
        // reply arrives.
        ServerConnection.session.sendStrings(this, 61698, new String[]
        {
                first, second, third, fourth
        }, false);
    }
}
