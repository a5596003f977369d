package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Form that sends server, account and contact fields (request 61954) and shows the image from
 * request 61953.
 */
public final class ProfileEditForm extends FormScreen {
    private TextField serverField;
    private TextField userField;
    private TextField passwordField;
    private TextField emailField;
    private TextField phoneField;
    private TextField noteField;
    private ImageItem imageItem;
    private Image image;

    public ProfileEditForm(BaseScreen basescreen) {
        super(36917, basescreen);
    }

    public final boolean isComplete() {
        boolean flag;
        // The fields are built only once, on the first completion, so they keep their input
        // through later checks.
        if ((flag = super.isComplete()) && serverField == null) {
            serverField = new TextField(getLine(3), ServerConnection.session.userName, 128, 0);
            super.form.append(serverField);
            userField = new TextField(getLine(4), "", 128, TextField.PASSWORD);
            super.form.append(userField);
            passwordField = new TextField(getLine(5), "", 128, TextField.PASSWORD);
            super.form.append(passwordField);
            phoneField = new TextField(getLine(6), "", 128, 0);
            super.form.append(phoneField);
            emailField = new TextField(getLine(7), "", 128, 0);
            super.form.append(emailField);
            noteField = new TextField(getLine(8), "", 128, 0);
            super.form.append(noteField);
            super.form.append(new StringItem(getLine(9), ""));
        }
        boolean flag1;
        // The form counts as complete only after the image has arrived.
        if (flag1 = flag && image != null) {
            if (imageItem == null) {
                imageItem = new ImageItem(null, image, 0, null);
                // The image goes in at index 5, just after the note field.
                super.form.insert(5, imageItem);
            } else {
                imageItem.setImage(image);
            }
        }
        return flag1;
    }

    public final void loadResources() {
        super.loadResources();
        if (image == null) {
            ServerConnection.session.sendEmptyPacket(this, 61953);
        }
    }

    public final void onResourceLoaded(byte byte0, byte byte1, int i, byte abyte0[]) {
        super.onResourceLoaded(byte0, byte1, i, abyte0);
        if (byte0 == 0) {
            if (i == 61954) {
                super.form.removeCommand(super.okCommand);
                super.form.removeCommand(super.backCommand);
                // The login is saved only after the server accepts the form.
                ServerConnection.session.saveString((byte) 1, serverField.getString(), false);
                ServerConnection.session.sendSettings();
                MainCanvas.instance.setScreen(new RemoteListNode(36964, null, null, null));
            } else if (i == 61953) {
                image = ByteDataReader.createImage(null, abyte0, 0);
            }
        }
    }

    public final void onCommand(int i) {
        if (i == 2) {
            super.form.removeCommand(super.okCommand);
            super.form.removeCommand(super.backCommand);
            MainCanvas.instance.setScreen(parent);
        } else if (i == 4) {
            String s = serverField.getString();
            if (!validateInput(serverField)) {
                return;
            }
            String s1 = userField.getString();
            String s2 = passwordField.getString();
            String s3 = noteField.getString();
            String s4 = emailField.getString();
            String s5 = phoneField.getString();
            // Clearing the image makes the form load again before it is shown next time.
            image = null;
            noteField.setString("");
            ServerConnection.session.sendStrings(this, 61954, new String[]{
                s, s1, s2, s3, s4, s5
            }, false);
        }
    }
}
