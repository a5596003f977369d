package unnamed;

/**
 * A list screen whose text is requested by a lookup key and which reports
 * its index back to the parent screen on select.
 */
public final class LookupForm extends ListScreen
{
	/**
	 * Index reported back to the parent screen.
	 */
	private int reportedIndex;
	
	/**
	 * Lookup key sent with the form request.
	 */
	private String lookupKey;

	/**
	 * Create a lookup form.
	 * 
	 * @param commandId the command code to load
	 * @param superScreen the parent screen
	 * @param clickedIndex the index reported back to the parent screen on select
	 * @param context the lookup key sent with the form request
	 */
	public LookupForm( int commandId, BaseScreen superScreen, int clickedIndex, String context )
	{
		super( commandId, superScreen );
		reportedIndex = clickedIndex;
		lookupKey = context;
	}

	/**
	 * Called when the screen is shown.
	 */
	public final void onShow()
	{
		super.onShow();
		// The labels are redrawn every time the screen is shown, after the base setup.
		drawLabels( 2, 1, null, null );
	}

	/**
	 * Load the form.
	 */
	public final void loadResources()
	{
		super.loadResources();
		// The text is requested only once. After textRows is filled by the 62342 response, later
		// loads reuse it.
		if ( textRows == null )
		{
			ServerConnection.session.sendIntStrings( this, 62342, itemId, new String[]{ lookupKey }, false, -1 );
		}
	}

	/**
	 * Parse the form text from the resource bytes.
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
			case 62342:
				{
					ReadCursor offset = new ReadCursor( 0 );
					// The whole response is a single string, wrapped into display lines with the
					// default width settings.
					textRows = ByteDataReader.wrapText( ByteDataReader.readString( bytes, offset ), null, -1, null );
				}
				break;
			}
		}
	}

	/**
	 * Handle a command key.
	 * 
	 * @param key the pressed key
	 */
	public final void onCommand( int key )
	{
		switch ( key )
		{
		// Key 1 hands the stored index back to the parent instead of running the base handling.
		// With no parent, the key does nothing.
		case 1:
			{
				if ( parent != null )
				{
					parent.onBack( reportedIndex );
				}
			}
			break;
		default:
			{
				super.onCommand( key );
			}
			break;
		}
	}

	/**
	 * Check whether this screen has the feature.
	 * 
	 * @return Always false.
	 */
	public final boolean showsHelp()
	{
		return false;
	}
}
