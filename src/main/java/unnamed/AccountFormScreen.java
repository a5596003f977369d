/*
 * Builds a form for changing the account password: once the base form has loaded, it adds a login
 * field filled in with the session's user name and three masked password fields. On the confirm
 * command it sends all four values to the server. It returns to the parent screen on cancel, or
 * when the server reports success for that same request.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

public final class AccountFormScreen extends FormScreen
{
    private TextField loginField;
    private TextField oldPasswordField;
    private TextField newPasswordField;
    private TextField repeatField;

    public AccountFormScreen(BaseScreen parent)
    {
        super(36975, parent);
    }

    @Override
    public final boolean isComplete()
    {
        boolean loaded;
        // The null check on loginField makes the fields get created once, so later calls after
        // loading return true without appending duplicates.
        if ((loaded = super.isComplete()) && this.loginField == null)
        {
            this.loginField = new TextField(this.getLine(3), ServerConnection.session.userName, 128, 0);
            this.form.append(this.loginField);
            // 65536 is the PASSWORD constraint, so these three fields mask their input; the login
            // field uses 0, which allows any text.
            this.oldPasswordField = new TextField(this.getLine(4), "", 128, 65536);
            this.form.append(this.oldPasswordField);
            this.newPasswordField = new TextField(this.getLine(5), "", 128, 65536);
            this.form.append(this.newPasswordField);
            this.repeatField = new TextField(this.getLine(6), "", 128, 65536);
            this.form.append(this.repeatField);
        }
        return loaded;
    }

    @Override
    public final void onResourceLoaded(byte status, byte subType, int packetId, byte[] data)
    {
        super.onResourceLoaded(status, subType, packetId, data);
        if (status == 0)
        {
            // Only a zero status for the packet id that the confirm command sends closes the
            // screen, removing the commands first as the cancel path does.
            if (packetId == 61698)
            {
                this.form.removeCommand(this.okCommand);
                this.form.removeCommand(this.backCommand);
                MainCanvas.instance.setScreen(this.parent);
            }
        }
    }

    @Override
    public final void onCommand(int cmd)
    {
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

        String first = this.loginField.getString();
        // Only the login field is validated, and nothing is sent if it fails; the repeated
        // password is sent alongside the others rather than compared here.
        if (!FormScreen.validateInput(this.loginField))
        {
            return;
        }

        String second = this.oldPasswordField.getString();
        String third = this.newPasswordField.getString();
        String fourth = this.repeatField.getString();

        ServerConnection.session.sendStrings(this, 61698, new String[]
        {
                first, second, third, fourth
        }, false);
    }
}
