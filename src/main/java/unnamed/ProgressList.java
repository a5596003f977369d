package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A column of progress meters.
 */
public final class ProgressList
{
	private Vector items;
	
	private TileMapScreen host;
	
	/**
	 * Create a progress list.
	 * 
	 * @param host the host for the list.
	 */
	public ProgressList( TileMapScreen host )
	{
		this.host = host;
	}
	
	/**
	 * Update the list.
	 */
	public final void updateList()
	{
		// The list exists only while value 26 equals 1. It is requested once per activation, and
		// the request is skipped while sessionId is -1. Any other value drops the list, which
		// makes paint, hitItem and onData no-ops.
		if ( ServerConnection.session.settings[26] == 1 )
		{
			if ( items != null )
			{
				return;
			}
			
			if ( ServerConnection.session.sessionId == -1 )
			{
				return;
			}
			
			items = new Vector();
			
			ServerConnection.session.sendEmptyPacket( null, 61473 );
		}
		else
		{
			synchronized ( this )
			{
				items = null;
			}
		}
	}
	
	/**
	 * Draw the progress list.
	 * 
	 * @param x the left offset
	 * @param y the top offset
	 */
	public final void paint( int x, int y )
	{
		// The field is copied to a local because onData or updateList can replace or clear it
		// while drawing.
		Vector curitems = items;
		if ( curitems == null )
		{
			return;
		}
		// This is the bar width used when an icon is missing: the default cell size minus a
		// 2-pixel border and 1 pixel.
		int range = ServerConnection.session.settings[20] - 2 - 1;
		int offset = y;
		int count = curitems.size();
		for ( int i = 0; i < count; ++ i )
		{
			FormDefinition item;
			if ( ( item = getItem( i ) ) == null )
			{
				return;
			}
			Image icon = host.getImage( item.iconId );
			MainCanvas.instance.drawImage( icon, x, offset, Graphics.LEFT | Graphics.TOP );
			if ( icon != null )
			{
				// An icon's width overrides the bar range for this row and every later row that
				// lacks an icon.
				range = icon.getWidth() - 2 - 1;
				offset += icon.getHeight();
			}
			else
			{
				offset += ServerConnection.session.settings[20];
			}
			offset += 3;
			ItemData data;
			int low;
			if ( ( data = item.findByKey( 26 ) ) != null )
			{
				low = data.code;
			}
			else
			{
				low = 0;
			}
			int high;
			if ( ( data = item.findByKey( 5 ) ) != null )
			{
				high = data.code;
			}
			else
			{
				high = 0;
			}
			// The fill is low scaled into range, clamped to between 1 and range. For example, with
			// low=3, high=10 and range=29, the fill is 87/10 = 8 pixels. A zero high draws a
			// 1-pixel stub instead of dividing by zero.
			int progress = Math.min( ( high == 0 ) ? 1 : ( low * range ) / high, range );
			progress = Math.max( progress, 1 );
			MainCanvas.instance.graphics.setColor( 0x000000 );
			// A dark outline is offset one pixel right and down from a white one, so the bar looks
			// embossed.
			MainCanvas.instance.graphics.drawRect( 1, offset, range + 1, 4 );
			MainCanvas.instance.graphics.setColor( 0xFFFFFF );
			MainCanvas.instance.graphics.drawRect( 0, offset - 1, range + 1, 4 );
			MainCanvas.instance.graphics.setColor( 0xFF0000 );
			MainCanvas.instance.graphics.fillRect( 1, offset, progress, 3 );
			offset += 10;
		}
	}
	
	/**
	 * Get the ids being displayed by this progress bar.
	 * 
	 * @return the ids being displayed by this progress bar.
	 */
	public final Vector getIds()
	{
		synchronized ( this )
		{
			if ( items == null )
			{
				return null;
			}
			Vector result = new Vector();
			for ( int i = 0; i < items.size(); ++i )
			{
				result.addElement( getItem( i ).iconId );
			}
			return result;
		}
	}
	
	/**
	 * Handle a screen touch.
	 * 
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @param localX the left corner of the progress list
	 * @param localY the top corner of the progress list
	 * 
	 * @return Whether this list was focused.
	 */
	public final boolean hitItem( int x, int y, int localX, int localY )
	{
		Vector curitems = items;
		if ( curitems == null )
		{
			return false;
		}
		int offset = localY;
		for ( int i = 0; i < curitems.size(); ++i )
		{
			int width;
			int top = offset;
			FormDefinition item;
			if ( ( item = getItem( i ) ) == null )
			{
				return false;
			}
			Image icon = host.getImage( item.iconId );
			if ( icon != null )
			{
				offset += icon.getHeight();
				width = icon.getWidth();
			}
			else
			{
				offset += ServerConnection.session.settings[20];
				width = ServerConnection.session.settings[20];
			}
			// The 13-pixel step equals the 3-pixel gap plus the 10-pixel bar row in paint, which
			// keeps hit rows aligned with the drawn rows.
			offset += 13;
			// The last argument is the running bottom offset, not a height, so the hit area may
			// reach past this row's own box.
			if ( BaseScreen.inRect( x, y, localX, top, width, offset ) )
			{
				MainCanvas.instance.setScreen( new MarketPanel( host, -1, item.code ) );
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Handle a server command.
	 * 
	 * @param head the data header
	 * @param id   the command id
	 * @param data the command data
	 */
	public final void onData( byte head, int id, byte[] data )
	{
		// Data is ignored unless a list is active, so updates that arrive before the full list are
		// lost.
		if ( items == null )
		{
			return;
		}
		if ( head == 0 )
		{
			switch ( id )
			{
			case 61473:
				{
					ItemData add;
					synchronized ( this )
					{
						if ( items == null )
						{
							return;
						}
						ReadCursor offset = new ReadCursor( 0 );
						int addCount = ByteDataReader.readInt( data, offset.pos );
						offset.pos += 4;
						// A full list replaces the current contents entirely. Each entry's icon is
						// invalidated so that it reloads.
						items.removeAllElements();
						for ( int i = 0; i < addCount; ++i )
						{
							add = ByteDataReader.readRecord( data, offset, true, true, false, false, false, false, true, false, false, false );
							items.addElement( add );
							host.queueImage( add.iconId );
							host.onResume();
						}
					}
				}
				break;
			case 62896:
				{
					ReadCursor offset = new ReadCursor( 0 );
					FormDefinition add = new FormDefinition();
					add.code = ByteDataReader.readInt( data, offset.pos );
					offset.pos += 4;
					// Each pass replaces entries, so only the last record group read is kept.
					while ( offset.pos < data.length )
					{
						add.entries = ByteDataReader.readRecords( data, offset, false, false, false, true, false, false );
					}
					updateItem( add );
				}
				break;
			case 62897:
				{
					removeById( ByteDataReader.readInt( data, 0 ) );
				}
				break;
			case 62898:
				{
					addItem( ByteDataReader.readRecord( data, new ReadCursor( 0 ), true, true, false, false, false, false, true, false, false, false ) );
				}
				break;
			}
		}
	}
	
	/**
	 * Remove an item by id.
	 * 
	 * @param id the id to remove.
	 */
	private void removeById( int id )
	{
		// The index is looked up outside the lock, so it can be stale by the time the removal runs
		// if the list changes in between.
		int index = indexOf( id );
		if ( index != -1 )	
		{
			synchronized ( this )
			{
				if ( items == null )
				{
					return;
				}
				items.removeElementAt( index );
			}
		}
	}
	
	/**
	 * Add an item unless one with the same id is already listed.
	 * 
	 * @param newItem the item to add
	 */
	private void addItem( FormDefinition newItem )
	{
		// Duplicate codes are dropped, which keeps codes unique within the list.
		if ( findItem( newItem.code ) == null )
		{
			synchronized ( this )
			{
				if ( items == null )
				{
					return;
				}
				items.addElement( newItem );
				host.queueImage( newItem.iconId );
				host.onResume();
			}
		}
	}
	
	/**
	 * Update an item.
	 * 
	 * @param newItem the item to update
	 */
	private void updateItem( FormDefinition newItem )
	{
		synchronized ( this )
		{
			if ( items == null )
			{
				return;
			}
			FormDefinition oldItem;
			if ( ( oldItem = findItem( newItem.code ) ) != null )
			{
				oldItem.merge( newItem.entries );
				host.queueImage( oldItem.iconId );
				host.onResume();
			}
		}
	}
	
	/**
	 * Get the item at the given index.
	 * 
	 * @param index the index to fetch.
	 * 
	 * @return The item at the given index.
	 */
	private FormDefinition getItem( int index )
	{
		synchronized ( this )
		{
			if ( items == null )
			{
				return  null;
			}
			if ( index >= 0 && index < items.size() )
			{
				return ( FormDefinition ) items.elementAt( index );
			}
			return null;
		}
	}
	
	/**
	 * Find an item by id.
	 * 
	 * @param itemId the id to find.
	 * 
	 * @return The item with the given id or null if the item is not found.
	 */
	private FormDefinition findItem( int itemId )
	{
		synchronized ( this )
		{
			if ( items == null )
			{
				return null;
			}
			for ( int i = 0; i < items.size(); ++i )
			{
				FormDefinition item;
				// getItem re-enters the same monitor, which is allowed because Java locks are
				// reentrant.
				if ( ( item = getItem( i ) ).code == itemId )
				{
					return item;
				}
			}
			return null;
		}
	}
	
	/**
	 * Find the index of an item.
	 * 
	 * @param itemId the id to find.
	 * 
	 * @return The index of the item.
	 */
	private int indexOf( int itemId )
	{
		synchronized ( this )
		{
			if ( items == null )
			{
				return -1;
			}
			for ( int i = 0; i < items.size(); ++i )
			{
				FormDefinition item;
				if ( ( item = getItem( i ) ).code == itemId )
				{
					return i;
				}
			}
			return -1;
		}
	}
}
