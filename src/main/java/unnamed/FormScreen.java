/*
 * Wraps a screen's text lines in an LCDUI Form with optional OK and back commands, and forwards
 * the phone's command presses to onCommand as command type codes. isComplete builds the form once
 * the base data is ready. onShow shows it only while active is set. validateInput serves the
 * forms' text fields.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import ru.beldabex.IDR;

public abstract class FormScreen extends BaseScreen implements CommandListener
{
	public FormScreen(int id, BaseScreen parent)
	{
		super(id, -1, parent);
		// Cleared by the first onShow, so only that call switches the display to the form.
		active = true;
	}

	public final boolean showsHelp()
	{
		return false;
	}

	public final boolean onPointer(int x, int y)
	{
		return false;
	}

	public final void onShow()
	{
		if (!active)
			return;
		active = false;
		IDR.display.setCurrent(form);
		if (okCommand != null)
			form.addCommand(okCommand);
		if (backCommand != null)
			form.addCommand(backCommand);
	}

	public final void commandAction(Command c, Displayable d)
	{
		onCommand(c.getCommandType());
	}

	public Form form;
	public Command okCommand;
	public Command backCommand;

	public boolean isComplete()
	{
		boolean complete = super.isComplete();
		if (complete && form == null)
		{
			form = new Form(getLine(0));
			if (getLine(1).length() > 0)
			{
				okCommand = new Command(getLine(1), Command.OK, 1);
				form.addCommand(okCommand);
			}
			if (getLine(2).length() > 0)
			{
				backCommand = new Command(getLine(2), Command.BACK, 1);
				form.addCommand(backCommand);
			}
			form.setCommandListener(this);
		}
		return complete;
	}

	// Replaces characters the font cannot show with '?'
	public static boolean validateInput(TextField field)
	{
		String intext = field.getString();
		boolean valid = true;
		StringBuffer outtext = new StringBuffer();
		for (int i = 0; i < intext.length(); i++)
		{
			char ch = intext.charAt(i);
			// MainCanvas.instance.lastMessage is the set of allowed characters: "ab#" with no '#'
			// in it becomes "ab?" and returns false.
			if (MainCanvas.instance.lastMessage.indexOf(ch) == -1)
			{
				valid = false;
				ch = '?';
			}
			outtext.append(ch);
		}
		if (!valid)
			field.setString(outtext.toString());
		return valid;
	}
}
