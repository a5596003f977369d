/*
 * Builds the account form lazily in isComplete the first time the base screen is ready, then keeps
 * the same fields. loadResources asks for the image with 61953, onResourceLoaded decodes it, and
 * isComplete then places it into the form. Submitting clears the image and the code field and
 * sends all six strings. The 61954 reply saves the login and moves on.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Form that sends login, password, contact and code fields (request 61954) and shows the image from
 * request 61953.
 */
public final class ProfileEditForm extends FormScreen {
    private TextField loginField;
    private TextField passwordField;
    private TextField repeatField;
    private TextField emailField;
    private TextField phoneField;
    private TextField codeField;
    private ImageItem imageItem;
    private Image image;

    public ProfileEditForm(BaseScreen basescreen) {
        super(36917, basescreen);
    }

    public final boolean isComplete() {
        boolean flag;
        // The null check on loginField makes the fields get built only once; the login starts with
        // the session's user name.
        if ((flag = super.isComplete()) && loginField == null) {
            loginField = new TextField(getLine(3), ServerConnection.session.userName, 128, 0);
            super.form.append(loginField);
            // The fields are appended in the order login, password, repeat, phone, email, code,
            // followed by an empty label.
            passwordField = new TextField(getLine(4), "", 128, TextField.PASSWORD);
            super.form.append(passwordField);
            repeatField = new TextField(getLine(5), "", 128, TextField.PASSWORD);
            super.form.append(repeatField);
            phoneField = new TextField(getLine(6), "", 128, 0);
            super.form.append(phoneField);
            emailField = new TextField(getLine(7), "", 128, 0);
            super.form.append(emailField);
            codeField = new TextField(getLine(8), "", 128, 0);
            super.form.append(codeField);
            super.form.append(new StringItem(getLine(9), ""));
        }
        boolean flag1;
        // The form reports complete only once an image has been decoded, so it waits for the 61953
        // reply.
        if (flag1 = flag && image != null) {
            if (imageItem == null) {
                imageItem = new ImageItem(null, image, 0, null);
                // The image goes in at index 5, just above the code field.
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

    public final void onResourceLoaded(byte type, byte subtype, int i, byte data[]) {
        super.onResourceLoaded(type, subtype, i, data);
        if (type == 0) {
            if (i == 61954) {
                // Removing both commands stops a second submit or a back step after the server has
                // accepted the form.
                super.form.removeCommand(super.okCommand);
                super.form.removeCommand(super.backCommand);
                // The login is saved only after the server accepts the form.
                ServerConnection.session.saveString((byte) 1, loginField.getString(), false);
                ServerConnection.session.sendSettings();
                MainCanvas.instance.setScreen(new RemoteListNode(36964, null, null, null));
            } else if (i == 61953) {
                image = ByteDataReader.createImage(null, data, 0);
            }
        }
    }

    public final void onCommand(int i) {
        if (i == 2) {
            super.form.removeCommand(super.okCommand);
            super.form.removeCommand(super.backCommand);
            MainCanvas.instance.setScreen(parent);
        } else if (i == 4) {
            String s = loginField.getString();
            // Only the login is validated here; the other fields are sent as typed.
            if (!validateInput(loginField)) {
                return;
            }
            String s1 = passwordField.getString();
            String s2 = repeatField.getString();
            String s3 = codeField.getString();
            String s4 = emailField.getString();
            String s5 = phoneField.getString();
            // Clearing image makes isComplete false and makes loadResources fetch a fresh image.
            // The strings go out as login, password, repeat, code, email, phone, which is not the
            // form order.
            image = null;
            codeField.setString("");
            ServerConnection.session.sendStrings(this, 61954, new String[]{
                s, s1, s2, s3, s4, s5
            }, false);
        }
    }
}
