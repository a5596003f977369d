/*
 * One form runs three flows chosen by itemId. 0x9005 signs in with the session's stored name and
 * key, and may add an image and a message field. 0x9093 sends two filled fields as 0xf534. 0x9063
 * fetches a record with 0xf472, lets its two texts be edited and sends them as 0xf473. onCommand
 * sends each request and raises dismissed while it is pending. onResourceLoaded handles the
 * replies and picks the next screen, and isComplete grows the form as data arrives.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

public final class LoginScreen extends FormScreen
{
	public LoginScreen(int id, BaseScreen parent, ListItem entry, BaseScreen returnScreen)
	{
		super(id, parent);
		this.entry = entry;
		this.returnScreen = returnScreen;
	}

	private TextField fieldUser;
	private TextField fieldPin;
	private ImageItem avatar;
	private TextField fieldMessage;
	private Image image;
	private boolean displayImage;
	private FormDefinition result;
	private ListItem entry;
	private BaseScreen returnScreen;

	public boolean isComplete()
	{
		boolean complete = super.isComplete();
		// In mode 0x9063 the form waits for the 0xf472 record, because the fields are filled from
		// it.
		if (itemId == 0x9063)
			complete = complete && result != null;
		if (complete && fieldUser == null)
		{
			if (itemId == 0x9005)
			{
				fieldUser = new TextField(getLine(3), ServerConnection.session.userName, 128, 0);
				fieldPin = new TextField(getLine(4), ServerConnection.session.key, 128, TextField.PASSWORD);
			}
			else if (itemId == 0x9093)
			{
				fieldUser = new TextField(getLine(3), "", 199, 0);
				fieldPin = new TextField(getLine(4), "", 128, 0);
			}
			else
			{
				// Texts longer than 199 characters are cut to 198, so they fit the field's maximum
				// size of 199.
				if (result.title.length() > 199)
					result.title = result.title.substring(0, 198);
				if (result.label.length() > 199)
					result.label = result.label.substring(0, 198);
				fieldUser = new TextField(getLine(3), result.title, 199, 0);
				fieldPin = new TextField(getLine(4), result.label, 199, 0);
			}
			form.append(fieldUser);
			form.append(fieldPin);
		}
		// While an image is expected, the form stays incomplete until the 0xf103 reply sets it.
		complete = complete && (!displayImage || (displayImage && image != null));
		if (complete && itemId == 0x9005)
		{
			if (displayImage)
			{
				if (avatar == null)
				{
					avatar = new ImageItem(null, image, 0, null);
					// The user and pin fields sit at indices 0 and 1, so the image goes to index 2
					// and the appended message field ends at 3.
					form.insert(0x02, avatar);
					fieldMessage = new TextField(getLine(5), "", 128, 0);
					form.append(fieldMessage);
				}
				avatar.setImage(image);
			}
			else if (avatar != null)
			{
				// Index 3 is deleted before 2, so the message field's index is still valid when it
				// is removed.
				form.delete(0x03);
				fieldMessage = null;
				form.delete(0x02);
				avatar = null;
			}
		}
		return complete;
	}

	public void loadResources()
	{
		super.loadResources();
		if (itemId == 0x9063 && result == null)
		{
			ServerConnection.session.sendIntFlag(this, 0xf472, entry.code, true);
		}
		if (image == null && displayImage)
			ServerConnection.session.sendEmptyPacket(this, 0xf103);
	}

	private void sendFormData(byte[] data, ReadCursor pos)
	{
		ServerConnection.session.saveString((byte) 0x0001, fieldUser.getString(), false);
		// The pin is stored as value 8 only when setting 0x0d is 1, but setKey always gets
		// it.
		if (ServerConnection.session.settings[0x0d] == 1)
			ServerConnection.session.saveString((byte) 0x0008, fieldPin.getString(), false);
		ServerConnection.session.setKey(fieldPin.getString());
		ServerConnection.session.note = (fieldMessage == null ? "" : fieldMessage.getString());
		ServerConnection.session.sendSettings();
		// The int 8 bytes past the cursor becomes the frame delay when it is positive. The cursor
		// then moves past this 12-byte block, so the caller can read on after it.
		int flags = ByteDataReader.readInt(data, pos.pos + 8);
		pos.pos += 12;
		if (flags > 0)
			MainCanvas.instance.frameDelay = (short) flags;
	}

	public void onResourceLoaded(byte page, byte subtype, int command, byte[] body)
	{
		super.onResourceLoaded(page, subtype, command, body);
		if (page == 0 && command == 0xf472)
		{
			dismissed = true;
			result = ByteDataReader.readRecord(body, new ReadCursor(0), true, true, false, false, true, false, true, false, false, true);
			result.flags = entry.kind;
			dismissed = false;
		}
		else if (page != 0 && command == 0xf100)
		{
            // Page 4 shows the body's message on this form, marks an image as needed and requests
            // it with 0xf103. Page 5 shows the message on a new ItemBrowser and stores the form
            // data from where the message ends.
            if (page == 4)
            {
                displayImage = true;
                image = null;
				MainCanvas.instance.showMessageFrom(body, this);
                loadResources();
            }
            else if (page == 5)
				sendFormData(body, MainCanvas.instance.showMessageFrom(body, new ItemBrowser(0x901b, null, null)));
			dismissed = false;
		}
		else if (page == 0 && command == 0xf100)
		{
			sendFormData(body, new ReadCursor(0));
			MainCanvas.instance.setScreen(parent == null ? new ItemBrowser(0x901b, null, null) : parent);
			dismissed = false;
		}
		else if (page == 0 && command == 0xf473)
		{
			result.title = fieldUser.getString();
			result.label = fieldPin.getString();
			MainCanvas.instance.setScreen(new CharacterScreen(this, result, returnScreen, new byte[] { 0xc, 0xd }));
			dismissed = false;
		}
		else if (page == 0 && command == 0xf534)
		{
			MainCanvas.instance.setScreen(parent);
			dismissed = false;
		}
		else if (page == 0 && command == 0xf103)
			image = ByteDataReader.createImage(null, body, 0);
	}

	public void onCommand(int cmd)
	{
		if (itemId == 0x9063)
		{
			// Command types 4 and 2 are the MIDP OK and BACK types of this form's commands.
			if (cmd == 4)
			{
				boolean userValid = validateInput(fieldUser);
				boolean pinValid = validateInput(fieldPin);
				// A field with unshowable characters now has '?' in their place, and nothing is
				// sent so the entry can be corrected. Empty fields also send nothing.
				if (userValid && pinValid)
				{
					String username;
					String password;
					username = fieldUser.getString();
					password = fieldPin.getString();
                    if (username.length() > 0 && password.length() > 0)
                    {
                        // Both commands are removed, so no second request can be sent while this
                        // one is pending.
                        form.removeCommand(backCommand);
                        form.removeCommand(okCommand);
						dismissed = true;
                        MainCanvas.instance.setScreen(this);
                        ServerConnection.session.sendStrings(this, 0xf473, new String[] { username, password }, false);
                    }
				}
			}
			else if (cmd == 2)
				MainCanvas.instance.setScreen(parent);
		}
		else if (itemId == 0x9005)
		{
			if (cmd == 4)
			{
				if (!validateInput(fieldUser))
					return;
				String username;
				String pin;
				String message;
				username = fieldUser.getString();
				pin = fieldPin.getString();
				message = fieldMessage == null ? "" : fieldMessage.getString();
				form.removeCommand(backCommand);
				form.removeCommand(okCommand);
				// If the typed name and pin match the session's stored ones and a session id
				// exists, the item browser opens without a new login request.
				if (ServerConnection.session.userName != null && ServerConnection.session.key != null && ServerConnection.session.userName.equals(username) && ServerConnection.session.key.equals(pin) && ServerConnection.session.sessionId != -1)
					MainCanvas.instance.setScreen(new ItemBrowser(0x901b, null, null));
				else
				{
					dismissed = true;
					MainCanvas.instance.setScreen(this);
					ServerConnection.session.sendStrings(this, 0xf100, new String[] { username, pin, MainCanvas.instance.platform, message }, false);
				}
			}
			else if (cmd == 2)
				MainCanvas.instance.setScreen(new MenuScreen(this));
		}
		else if (itemId == 0x9093)
		{
			if (cmd == 4)
			{
				String username;
				String pin;
				username = fieldUser.getString();
				pin = fieldPin.getString();
                if (username.length() > 0 && pin.length() > 0)
                {
                    form.removeCommand(backCommand);
                    form.removeCommand(okCommand);
					dismissed = true;
                    MainCanvas.instance.setScreen(this);
                    ServerConnection.session.sendStrings(this, 0xf534, new String[] { username, pin }, false);
				}
			}
			else if (cmd == 2)
				MainCanvas.instance.setScreen(parent);
		}
	}
}
