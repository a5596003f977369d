/*
 * Runs a chat screen made of a history image above a text field. The constructor queues three font
 * images, picking the large or small set by isFlagThree. Once they load, isComplete builds the
 * fonts, the field and the history item, then draws the history. redrawHistory paints the newest
 * lines of the session's chatLines and runs again whenever a chat resource arrives. Key 2 returns
 * to the parent screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

public final class MessageScreen2 extends FormScreen
{
	/**
	 * Image ids for the small font set. The large set below is used when isFlagThree is true, and
	 * the constructor and isComplete must pick the same set.
	 */
	private final Integer smallLeftId = new Integer(14);
	
	private final Integer smallRightId = new Integer(15);
	
	private final Integer smallCenterId = new Integer(18);
	
	private final Integer largeLeftId = new Integer(22);
	
	private final Integer largeRightId = new Integer(23);
	
	private final Integer largeCenterId = new Integer(25);
	
	/**
	 * These fonts stay null until isComplete runs. The single null check on incomingFont covers
	 * all three.
	 */
	private BitmapFont incomingFont;
	
	private BitmapFont outgoingFont;
	
	private BitmapFont systemFont;
	
	private TextField inputField;
	
	private ImageItem historyItem;
	
	// The mutable history image: an ImageItem may hand back only a snapshot of it.
	private Image historyImage;
	
	/**
	 * Set in isComplete. redrawHistory draws at most this many of the newest lines.
	 */
	private int visibleLines;
	
	/**
	 * When true, packet 62372 is sent on open and 62373 on close.
	 */
	private boolean notifyOnClose;
	
	/**
	 * Create a new message screen.
	 */
	public MessageScreen2( BaseScreen parent, boolean notify )
	{
		super( 36916, parent );
		if ( ServerConnection.isFlagThree() )
		{
			queueImage( largeLeftId );
			queueImage( largeRightId );
			queueImage( largeCenterId );
		}
		else
		{
			queueImage( smallLeftId );
			queueImage( smallRightId );
			queueImage( smallCenterId );
		}
		notifyOnClose = notify;
		if ( notifyOnClose )
		{
			ServerConnection.session.sendEmptyPacket( this, 62372 );
		}
	}
	
	/**
	 * Redraw the message history to the canvas.
	 */
	private void redrawHistory()
	{
		// historyItem is null until isComplete builds the widgets, so earlier resource events draw
		// nothing.
		if ( historyItem != null )
		{
			Image image = historyImage;
			if ( image == null )
			{
				return;
			}
			Graphics g = image.getGraphics();
			if ( g == null )
			{
				return;
			}
			g.setColor( 0x000000 );
			g.fillRect( 0, 0, image.getWidth(), image.getHeight() );
			int y = 0;
			synchronized ( ServerConnection.session.chatLines )
			{
				// only the newest messages that fit into the visible lines are drawn
				for ( int i = ( ServerConnection.session.chatLines.size() > visibleLines ) ? ServerConnection.session.chatLines.size() - visibleLines : 0; i < ServerConnection.session.chatLines.size(); ++i )
				{
					ListItem message = ( ListItem ) ServerConnection.session.chatLines.elementAt( i );
					// Codes 62377, 62378 and 62380 each use one of this screen's fonts. Any other
					// code uses a MainCanvas style chosen by the same size flag.
					if ( message.code == 62377 )
					{
						incomingFont.drawStringTo( g, message.name, 0, y, Graphics.LEFT | Graphics.TOP );
					}
					else if ( message.code == 62378 )
					{
						outgoingFont.drawStringTo( g, message.name, 0, y, Graphics.LEFT | Graphics.TOP );
					}
					else if ( message.code == 62380 )
					{
						systemFont.drawStringTo( g, message.name, 0, y, Graphics.LEFT | Graphics.TOP );
					}
					else
					{
						if ( MainCanvas.instance != null )
						{
							( ( ServerConnection.isFlagThree() ) ? MainCanvas.instance.titleStyle : MainCanvas.instance.rightMenuStyle ).drawStringTo( g, message.name, 0, y, Graphics.LEFT | Graphics.TOP );
						}
					}
					y += ( ( ServerConnection.isFlagThree() ) ? MainCanvas.instance.headerHeight : MainCanvas.instance.rowSpacing );
				}
			}
			historyItem.setImage( image );
		}
	}
	
	/**
	 * Check whether this screen is complete, building its fonts and widgets
	 * the first time it is.
	 * 
	 * @return Whether this screen is complete.
	 */
	public final boolean isComplete()
	{
		if ( super.isComplete() )
		{
			// The fonts are built before the widget block below because the first redrawHistory
			// call draws with them.
			if ( incomingFont == null )
			{
				if ( ServerConnection.isFlagThree() )
				{
					incomingFont = new BitmapFont( getImage( largeLeftId ), MainCanvas.instance.compactCellSize, MainCanvas.instance.headerHeight, MainCanvas.instance.lastMessage, -1 );
					outgoingFont = new BitmapFont( getImage( largeRightId ), MainCanvas.instance.compactCellSize, MainCanvas.instance.headerHeight, MainCanvas.instance.lastMessage, -1 );
					systemFont = new BitmapFont( getImage( largeCenterId ), MainCanvas.instance.compactCellSize, MainCanvas.instance.headerHeight, MainCanvas.instance.lastMessage, -1 );
				}
				else
				{
					incomingFont = new BitmapFont( getImage( smallLeftId ), MainCanvas.instance.cellSize, MainCanvas.instance.rowSpacing - 1, MainCanvas.instance.lastMessage, -1 );
					outgoingFont = new BitmapFont( getImage( smallRightId ), MainCanvas.instance.cellSize, MainCanvas.instance.rowSpacing - 1, MainCanvas.instance.lastMessage, -1 );
					systemFont = new BitmapFont( getImage( smallCenterId ), MainCanvas.instance.cellSize, MainCanvas.instance.rowSpacing - 1, MainCanvas.instance.lastMessage, -1 );
				}
			}
			if ( inputField == null )
			{
				inputField = new TextField( null, "", 128, TextField.ANY );
				form.append( inputField );
				// The history image is full width and 70 pixels shorter than the screen. It is
				// inserted at index 0, above the field.
				historyImage = Image.createImage( MainCanvas.instance.screenWidth, MainCanvas.instance.screenHeight - 70 );
				historyItem = new ImageItem( null, historyImage, 0, null );
				form.insert( 0, historyItem );
				// For example, a 250-pixel image with rowSpacing 12 gives (250 - 10) / 12 = 20
				// lines.
				visibleLines = ( ( ( ServerConnection.isFlagThree() ) ? ( historyImage.getHeight() - 10 ) / MainCanvas.instance.headerHeight :  ( historyImage.getHeight() - 10 ) / MainCanvas.instance.rowSpacing ) );
				redrawHistory();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Handle a resource load.
	 * 
	 * @param category the resource category
	 * @param tag      the resource tag
	 * @param id       the resource id
	 * @param bytes    the resource data
	 */
	public final void onResourceLoaded( byte category, byte tag, int id, byte[] bytes )
	{
		super.onResourceLoaded( category, tag, id, bytes );
		if ( category == 0 )
		{
			switch ( id )
			{
			// The sending id 62379 is not listed, so sending alone triggers no redraw.
			case 62376:
			case 62377:
			case 62378:
			case 62380:
				{
					redrawHistory();
				}
				break;
			}
		}
	}
	
	/**
	 * Handle a key press.
	 * 
	 * @param key the pressed key
	 */
	public final void onCommand( int key )
	{
		// Keys other than 4 and 2 are ignored and not passed to the superclass.
		switch ( key )
		{
		case 4:
			{
				FormScreen.validateInput( inputField );
				// The original text is sent, while the field is set to what parseMarker returns.
				// An empty field sends nothing.
				String message = inputField.getString();
				if ( message.length() > 0 )
				{
					inputField.setString( ChatScreen.parseMarker( message ) );
					ServerConnection.session.sendStrings( null, 62379, new String[]{ message }, false );
				}
			}
			break;
		case 2:
			{
				MainCanvas.instance.showBottom = false;
				if ( notifyOnClose )
				{
					ServerConnection.session.sendEmptyPacket( null, 62373 );
				}
				MainCanvas.instance.setScreen( parent );
			}
			break;
		}
	}
}
