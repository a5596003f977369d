/*
 * Reconnects after an I/O error and logs the session back in. onError keeps the error. When a
 * session id, user name and key are all known, it shows this screen and starts a single worker
 * thread; otherwise it shows the connection failure text. The worker retries connect every 500 ms
 * until it succeeds, then sends the login data as request 63280. onResourceLoaded handles that
 * reply by opening a map screen. error and worker are shared between the UI calls and the worker
 * thread, and both are changed under this object's monitor in onError and at the end of run.
 */
package unnamed;

import java.io.IOException;

import ru.beldabex.IDR;

public final class RetryScreen extends ListScreen implements Runnable
{
	public IOException error;
	private String[] animFrames =
	{ "|-|-|-|-|", "/\\/\\/\\/\\/", "-|-|-|-|-", "\\/\\/\\/\\/\\" };
	private int animIndex;
	private Thread worker;

	public RetryScreen()
	{
		super(37040, null);
	}

	public final void onError(IOException e)
	{
		synchronized (this)
		{
			error = e;
			// Passing null just stores null, which also makes a running worker loop stop.
			if ((error != null))
			{
				if ((ServerConnection.session.currentSession != -1)
						&& (ServerConnection.session.userName != null)
						&& (ServerConnection.session.key != null))
				{
					MainCanvas.instance.setScreen(this);
					// A worker is started only when none is recorded, so another error during a
					// retry loop only replaces error.
					if (worker == null)
					{
						worker = new Thread(this);
						worker.start();
					}
				} else
				{
					MainCanvas.instance.showMessage(ServerConnection
							.connectFailureText(), true, MainCanvas.instance
							.getActiveScreen());
				}
			}
		}
	}

	public final void onShow()
	{
		super.onShow();
		drawLabels(1, -1, null, null);
		// Pre-increment means the first redraw shows frame 1; after frame 3 the index wraps to 0,
		// giving a four-step spinner.
		if (++animIndex >= animFrames.length)
			animIndex = 0;
		BaseScreen.drawChoice(false, animFrames[animIndex], "");
	}

	public final void onResourceLoaded(byte type, byte status,
			int requestId, byte[] data)
	{
		super.onResourceLoaded(type, status, requestId,
				data);
		if ((type == 0) && (requestId == 63280))
		{
			BaseScreen.rawValue = 0;
			ServerConnection.session.setSession(ServerConnection.session.currentSession);
			int i;
			// data must hold at least one byte. A value of 1 opens a map screen wrapped around a
			// new tile map; any other value opens the tile map directly.
			if ((data[0] == 1))
			{
				i = 1;
			} else
			{
				i = 0;
			}
			if (i != 0)
			{
				MainCanvas.instance.switchScreen(new MapScreen(
						new TileMapScreen(), true), true);
			} else
			{
				MainCanvas.instance.setScreen(new TileMapScreen());
			}
		}
	}

	public final void onCommand(int command)
	{
		switch (command)
		{
			case 0:
				IDR.shutdown();
				break;
			default:
				super.onCommand(command);
		}
	}

	public final boolean showsHelp()
	{
		return false;
	}

	public final boolean isComplete()
	{
		// The third text line is wrapped once, on the first check after textLines is available.
		if ((textLines != null) && (textRows == null))
			textRows = ByteDataReader.wrapText(getLine(2), null, -1, null);
		return super.isComplete();
	}

	public final void run()
	{
		while (error != null)
		{
			try
			{
				Thread.sleep(500L);
				// A failed connect and a thrown exception both lead to another attempt after the
				// next 500 ms sleep.
				if (ServerConnection.session.connect(MainCanvas.instance.serverIndex))
				{
					error = null;
					// The request id 63280 matches the one onResourceLoaded waits for. The strings
					// and ints carry the stored credentials plus the screen size.
					ServerConnection.session.sendStringsAndInts(
							this,
							63280,
							new String[]
							{
									ServerConnection.session.setupText,
									ServerConnection.session.setupVersion,
									ServerConnection.session.userName,
									ServerConnection.session.key,
									MainCanvas.instance.platform,
									ServerConnection.session.note },
							new int[]
							{
									ServerConnection.session.pendingIndex,
									ServerConnection.session.currentSession,
									0,
									MainCanvas.instance.screenWidth,
									MainCanvas.instance.screenHeight },
							ServerConnection.session.settings[19]);
				}
			} catch (Exception e)
			{
			}
		}
		// Clearing worker allows onError to start a new thread later; an error reported while the
		// loop was ending is retried now.
		synchronized (this)
		{
			worker = null;
			if (error != null)
				onError(error);
		}
	}
}
