/*
 * Decodes big-endian binary buffers into strings, numbers, images, MIDI players and lists of
 * records, and wraps text into display lines. Most record readers share a ReadCursor whose pos
 * each read advances past the bytes it consumed, so fields must be read in exactly the order they
 * were written. Strings are zero-terminated UTF-8, shorts are two bytes and ints are four. Readers
 * without a count read records until the cursor reaches the end of the buffer. Line wrapping goes
 * through wrapText, which assembles static lines, wrapped main text and wrapped row labels.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class ByteDataReader
{
	
	/**
	 * nextRandom needs at least one instance to have been created first.
	 */
	public ByteDataReader()
	{
		random = new Random();
	}
	
	public static int nextRandom()
	{
		return random.nextInt();
	}

	public static int readUnsignedShort(byte[] data, int offset)
	{
		// Combines two bytes big-endian into 0..65535; e.g. 0x01 0x02 gives 258.
		return (0xFF00 & ((data[offset] & 0xFF) << 8)) | (0xFF & data[offset + 1]);
	}
	
	public static int readInt(byte[] data, int offset)
	{
		// Big-endian and signed: bytes FF FF FF FE give -2.
		return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

	/**
	 * Reads up to the next 0x00 and moves the cursor past it; with no terminator it returns "" and
	 * moves the cursor to the end of the buffer.
	 */
	public static String readString(byte[] data, ReadCursor reader)
	{
		int offset = reader.pos;

		for (int i = offset; i < data.length; i++)
		{
			if (data[i] == 0x00)
			{
				// Two terminators in a row decode to an empty string and advance the cursor by one
				// byte.
				String s = decodeUtf8(data, offset, i - offset);

				reader.pos = (i + 1);
				return s;
			}
		}

		// Without a terminator the rest of the buffer is consumed.
		reader.pos = data.length;
		return "";
	}

	/**
	 * Splits the bytes from offset into every zero-terminated UTF-8 string; bytes after the last
	 * terminator are dropped, so a, zero, b, zero, c yields {a, b}.
	 */
	public static String[] readStrings(byte[] data, int offset)
	{
		int start = offset;
		Vector strings = new Vector();

		for (int i = offset; i < data.length; i++)
		{
			if (data[i] == 0x00)
			{
				strings.addElement(decodeUtf8(data, start, i - start));
				start = (i + 1);
			}
		}

		String[] result = new String[strings.size()];

		strings.copyInto(result);
		return result;
	}

	public static void loadKeyCodes(byte[] data, int offset)
	{
		// Codes are replaced only when the buffer holds exactly one four-byte int per code after
		// offset; e.g. ten codes at offset 2 need a length of 42, and a null buffer or any other
		// length leaves the codes unchanged.
		if ((data == null) || (data.length != offset + (MainCanvas.instance.numericKeyCodes.length << 2)))
		{
			return;
		}

		for (int i = 0; i < MainCanvas.instance.numericKeyCodes.length; i++)
		{
			MainCanvas.instance.numericKeyCodes[i] = readInt(data, offset + (i << 2));
		}
	}

	/**
	 * Returns an empty string for zero length or whenever copying or decoding throws, so it never
	 * returns null.
	 */
	public static String decodeUtf8(byte[] data, int offset, int length)
	{
		String s = null;

		if (length == 0)
		{
			s = "";
		}
		else
		{
			try
			{
				byte[] utf8 = new byte[length];

				System.arraycopy(data, offset, utf8, 0, length);
				s = new String(utf8, "UTF-8");
			}
			catch (Throwable t)
			{
				s = "";
			}
		}
		return s;
	}

	/**
	 * Decodes an image from offset to the end of the buffer; on any failure it logs under a tag
	 * built from the offset and returns the progress screen's placeholder image instead.
	 */
	public static Image createImage(Integer id, byte[] data, int offset)
	{
		Image img = null;

		try
		{
			byte[] imageData = new byte[data.length - offset];

			System.arraycopy(data, offset, imageData, 0, data.length - offset);
			img = Image.createImage(imageData, 0, imageData.length);
		}
		catch (Throwable t)
		{
			img = MainCanvas.instance.progressScreen.placeholderImage;
			ServerConnection.session.logError("CreateImage" + offset, id == null ? null : id.toString(), t, true, false);
		}
		return img;
	}

	/**
	 * Copies length bytes into a MIDI player, realizes it and sets its volume to 100. If player
	 * creation throws the result is null; if a later step throws, the player already created is
	 * still returned. Failures are logged.
	 */
	public static Player createMidiPlayer(Integer id, byte[] data, int offset, int length)
	{
		Player player = null;

		try
		{
			byte[] midiData = new byte[length];

			System.arraycopy(data, offset, midiData, 0, length);
			player = Manager.createPlayer(new ByteArrayInputStream(midiData), "audio/midi");

			player.realize();
			((VolumeControl)((Controllable)player).getControl("VolumeControl")).setLevel(100);
		}
		catch (Throwable t)
		{
			ServerConnection.session.logError("CreateTone", id == null ? null : id.toString(), t, true, false);
		}
		return player;
	}

	/**
	 * Reads one form in a fixed order: four-byte code, optional two-byte icon id, optional title
	 * and label strings, optional column count, main entries, optional pending count, alternative
	 * entries and optional groups. The flags must match how the record was written, since a
	 * mismatch shifts every later field.
	 */
	public static FormDefinition readRecord(byte[] data, ReadCursor reader, boolean hasTag, boolean countedLists, boolean hasCounts, boolean altHasFlag, boolean hasNames, boolean hasGroups, boolean keepEmptyGroups, boolean altLeadingIconId, boolean altLabelIsText, boolean textMode)
	{
		FormDefinition entry = new FormDefinition();

		entry.code = readInt(data, reader.pos);
		reader.pos += 4;

		if (hasTag)
		{
			entry.iconId = new Integer(readUnsignedShort(data, reader.pos));
			reader.pos += 2;
		}
		if (hasNames)
		{
			entry.title = readString(data, reader);
			entry.label = readString(data, reader);
		}
		if (hasCounts)
		{
			entry.columnCount = readUnsignedShort(data, reader.pos);
			reader.pos += 2;
		}

		// Main entries always use an index, a numeric value and keep empty names; only
		// countedLists decides whether the list carries a count.
		entry.entries = readRecords(data, reader, countedLists, false, false, true, false, textMode);

		if (hasCounts)
		{
			entry.pendingCount = readUnsignedShort(data, reader.pos);
			reader.pos += 2;
		}

		entry.altEntries = readRecords(data, reader, countedLists, altHasFlag, altLabelIsText, true, altLeadingIconId, textMode);

		entry.decrementMarked();

		if (hasGroups)
		{
			// Groups are never counted, so this list reads until the end of the buffer and must be
			// the last part of the record.
			entry.groups = readRecords(data, reader, false, false, false, keepEmptyGroups, false, textMode);
		}

		return entry;
	}

	/**
	 * Returns an empty list when the cursor is already at the end. Each entry is a two-byte index
	 * or icon id, an optional name, then either a label string or a four-byte value turned into a
	 * label by refreshLabel, and an optional flag byte where only 1 means selected.
	 */
	public static Vector readRecords(byte[] data, ReadCursor reader, boolean hasCount, boolean hasFlag, boolean labelIsText, boolean keepEmpty, boolean leadingIconId, boolean hasText)
	{
		Vector list = new Vector();
		NumberedEntry entry;

		if (reader.pos < data.length)
		{
			int count;

			if (hasCount)
			{
				// Counted mode reads exactly count entries and keeps them all; keepEmpty applies
				// only to the uncounted mode below.
				count = readUnsignedShort(data, reader.pos);
				reader.pos += 2;

				for (int i = 0; i < count; i++)
				{
					entry = new NumberedEntry();

					if (leadingIconId)
					{
						// leadingIconId stores the leading short as tag rather than index; both advance
						// two bytes.
						entry.iconId = new Integer(readUnsignedShort(data, reader.pos));
					}
					else
					{
						entry.index = readUnsignedShort(data, reader.pos);
					}
					reader.pos += 2;

					if (hasText)
					{
						entry.name = readString(data, reader);
					}
					if (labelIsText)
					{
						entry.label = readString(data, reader);
					}
					else
					{
						entry.setValue(readInt(data, reader.pos));
						reader.pos += 4;
						entry.refreshLabel();
					}
					if (hasFlag)
					{
						entry.selected = data[reader.pos] == 1;
						reader.pos++;
					}

					list.addElement(entry);
				}
			}
			else
			{
				// Uncounted mode reads until the buffer end and ignores leadingIconId, always
				// storing an index.
				while (reader.pos < data.length)
				{
					entry = new NumberedEntry();
					entry.index = readUnsignedShort(data, reader.pos);
					reader.pos += 2;

					if (hasText)
					{
						entry.name = readString(data, reader);
					}
					if (labelIsText)
					{
						entry.label = readString(data, reader);
					}
					else
					{
						entry.setValue(readInt(data, reader.pos));
						reader.pos += 4;
						entry.refreshLabel();
					}
					if (hasFlag)
					{
						entry.selected = data[reader.pos] == 1;
						reader.pos++;
					}
					// Without keepEmpty, entries with empty text are dropped. When hasText is false
					// the text field is whatever NumberedEntry starts with.
					if (keepEmpty || (entry.name.length() > 0))
					{
						list.addElement(entry);
					}
				}
			}
		}

		return list;
	}

	/**
	 * Reads records until the buffer end: a name cut to maxLength characters unless maxLength is
	 * -1, then an optional value, label, selected byte and four-byte index, in that order whatever
	 * the parameter order.
	 */
	public static Vector readTrimmedRecords(byte[] data, ReadCursor reader, int maxLength, boolean hasValue, boolean hasSelected, boolean hasLabel, boolean hasIndex)
	{

		Vector list = new Vector();

		while (reader.pos < data.length)
		{
			NumberedEntry entry = new NumberedEntry();

			entry.name = readString(data, reader);

			if (maxLength != -1)
			{
				try
				{
					// With maxLength 3 the name hello becomes hel; an exception from the cut
					// leaves the name as read.
					if (entry.name.length() > maxLength)
					{
						entry.name = entry.name.substring(0, maxLength);
					}
				}
				catch (Exception e)
				{
				}
			}
			if (hasValue)
			{
				entry.setValue(readInt(data, reader.pos));
				reader.pos += 4;
			}
			if (hasLabel)
			{
				entry.label = readString(data, reader);
			}
			if (hasSelected)
			{
				// Unlike readRecords, a zero byte here means selected.
				entry.selected = data[reader.pos++] == 0;
			}
			if (hasIndex)
			{
				entry.index = readInt(data, reader.pos);
				reader.pos += 4;
			}

			list.addElement(entry);
		}

		return list;
	}

	/**
	 * Reads ListItem records from offset until the buffer end with its own cursor; titleFirst
	 * swaps the order of name and code, and the two-byte icon id after them is always present.
	 */
	public static Vector readEntries(byte[] data, int offset, boolean hasTitle, boolean hasKind, boolean titleFirst, boolean hasItemId, boolean hasCode, boolean hasCount, boolean hasNames)
	{
		Vector list = new Vector();
		ReadCursor reader = new ReadCursor(offset);
		ListItem resource;

		while (reader.pos < data.length)
		{
			resource = new ListItem();

			if (titleFirst)
			{
				if (hasTitle)
				{
					resource.name = readString(data, reader);
				}
				if (hasCode)
				{
					resource.code = readInt(data, reader.pos);
					reader.pos += 4;
				}
			}
			else
			{
				if (hasCode)
				{
					resource.code = readInt(data, reader.pos);
					reader.pos += 4;
				}
				if (hasTitle)
				{
					resource.name = readString(data, reader);
				}
			}

			resource.iconId = new Integer(readUnsignedShort(data, reader.pos));
			reader.pos += 2;

			if (hasKind)
			{
				resource.kind = data[reader.pos];
				reader.pos++;
			}
			if (hasItemId)
			{
				resource.setItemId(readInt(data, reader.pos));
				reader.pos += 4;
			}
			if (hasCount)
			{
				resource.count = readInt(data, reader.pos);
				reader.pos += 4;
			}
			if (hasNames)
			{
				// The names text is split into display lines at the default column width, with no
				// rows and no static lines.
				resource.names = ByteDataReader.wrapText(ByteDataReader.readString(data, reader), null, -1, null);
			}
			
			list.addElement(resource);
		}
		
		return list;
	}

	/**
	 * Each record is consumed by readSimpleRecord with the same flags until the buffer end.
	 */
	public static Vector readEntryList(byte[] data, int offset, boolean hasCode, boolean hasIconId, boolean codeFirst)
	{
		Vector list = new Vector();
		ReadCursor reader = new ReadCursor(offset);

		while (reader.pos < data.length)
		{
			list.addElement(readSimpleRecord(data, reader, hasCode, hasIconId, codeFirst));
		}

		return list;
	}

	/**
	 * The name is always read; codeFirst puts the optional code before it instead of after it.
	 */
	public static ItemData readSimpleRecord(byte[] data, ReadCursor reader, boolean hasCode, boolean hasIconId, boolean codeFirst)
	{
		ItemData entry = new ItemData();

		if (codeFirst)
		{
			if (hasCode)
			{
				entry.code = readInt(data, reader.pos);
				reader.pos += 4;
			}
			entry.name = readString(data, reader);
		}
		else
		{
			entry.name = readString(data, reader);
			if (hasCode)
			{
				entry.code = readInt(data, reader.pos);
				reader.pos += 4;
			}
		}
		// The icon id, when present, always follows both the name and the code.
		if (hasIconId)
		{
			entry.iconId = new Integer(readUnsignedShort(data, reader.pos));
			reader.pos += 2;
		}

		return entry;
	}

	/**
	 * Reads exactly one record laid out as in readSimpleRecord and returns it in a one-element
	 * list; the cursor is left after that record.
	 */
	public static Vector readSimpleRecordList(byte[] data, ReadCursor reader, boolean hasCode, boolean hasIconId, boolean codeFirst)
	{
		Vector list = new Vector();
		ItemData entry = new ItemData();

		if (codeFirst)
		{
			if (hasCode)
			{
				entry.code = readInt(data, reader.pos);
				reader.pos += 4;
			}
			entry.name = readString(data, reader);
		}
		else
		{
			entry.name = readString(data, reader);
			if (hasCode)
			{
				entry.code = readInt(data, reader.pos);
				reader.pos += 4;
			}
		}
		if (hasIconId)
		{
			entry.iconId = new Integer(readUnsignedShort(data, reader.pos));
			reader.pos += 2;
		}

		list.addElement(entry);
		return list;
	}

	// Splits text into lines of at most width characters, breaking at line feeds or the last space.
	private static void wrapLines(String text, int width, Vector output)
	{
		String source = text;
		int cutIndex;

		if (source != null)
		{
			// With width 5 and text ab cdefg, the first five characters ab cd hold no line break,
			// so the cut is the space at 2, giving ab and leaving cdefg for the loop below.
			while (source.length() > width)
			{
				String line = source.substring(0, width);
				int skip = 1;

				cutIndex = line.indexOf("\r\n");

				if (cutIndex == -1)
				{
					cutIndex = line.indexOf("\n");
					if (cutIndex == -1)
					{
						cutIndex = line.lastIndexOf(' ');
					}
				}
				else
				{
					// A lone line feed before the CRLF wins and skips one character; otherwise the
					// CRLF is skipped as two.
					int altIndex = line.indexOf("\n");

					if ((altIndex == -1) || (altIndex >= cutIndex))
					{
						skip = 2;
					}
					else
					{
						cutIndex = altIndex;
					}
				}

				if (cutIndex != -1)
				{
					line = source.substring(0, cutIndex);
					source = source.substring(cutIndex + skip);
				}
				else
				{
					// No break point was found, so the text is cut hard at width and no character
					// is skipped.
					source = source.substring(width);
				}
				// Pieces from this loop are added even when empty, as when a line break is the
				// first character.
				output.addElement(line);
			}
			// The remainder now fits within width and is only split at line breaks, dropping empty
			// pieces.
			cutIndex = 0;

			while (cutIndex != -1)
			{
				int sep = 1;

				cutIndex = source.indexOf("\r\n");
				if (cutIndex == -1)
				{
					cutIndex = source.indexOf("\n");
				}
				else
				{
					sep = 2;
				}

				if (cutIndex != -1)
				{
					String line = source.substring(0, cutIndex);

					if (line.length() > 0)
					{
						output.addElement(line);
					}
					source = source.substring(cutIndex + sep);
				}
				else
				{
					if (source.length() > 0)
					{
						output.addElement(source);
					}
				}
			}
		}
	}

	/**
	 * Width -1 means the canvas's columnCount. Static lines are copied unwrapped first, then the
	 * wrapped main text, then each row's formatLabel(false) wrapped at the same width.
	 */
	public static String[] wrapText(String mainText, Vector rows, int columnWidth, String[] staticText)
	{
		int maxWidth = columnWidth;

		if (maxWidth == -1)
		{
			maxWidth = MainCanvas.instance.columnCount;
		}

		Vector lines = new Vector();

		if (staticText != null)
		{
			for (int i = 0; i < staticText.length; i++)
			{
				lines.addElement(staticText[i]);
			}
		}

		wrapLines(mainText, maxWidth, lines);

		if (rows != null)
		{
			for (int i = 0; i < rows.size(); i++)
			{
				wrapLines(((NumberedEntry)rows.elementAt(i)).formatLabel(false), maxWidth, lines);
			}
		}
		// Guarantees at least one line, so the returned array is never empty.
		if (lines.size() == 0)
		{
			lines.addElement("");
		}

		String[] array = new String[lines.size()];
		lines.copyInto(array);
		return array;
	}

	// Reads a quoted value: the raw buffer gets every character read including the quotes and the
	// character after the closing quote, the value buffer only the characters between the quotes.
	public static void readToken(InputStreamReader source, StringBuffer valueBuffer, StringBuffer rawBuffer) throws IOException
	{
		// The first character read, normally the opening quote, goes only into the raw buffer.
		int c = source.read();

		while (true)
		{
			rawBuffer.append((char)c);
			if ((c = source.read()) == -1 || c == '\"')
			{
				break;
			}
			valueBuffer.append((char)c);
		}
		rawBuffer.append((char)c);
		// The character after the closing quote is read unconditionally and kept only in the raw
		// buffer.
		rawBuffer.append((char)source.read());
	}
	
	/**
	 * Prepends paddingChar until the length reaches width: 7 padded to width 3 with 0 gives 007,
	 * and text already at least width long is returned unchanged.
	 */
	public static String padLeft(String text, int width, char paddingChar)
	{
		String result = text;
		
		for (int i = text.length(); i < width; i++)
		{
			result = new StringBuffer().append(paddingChar).append(result).toString();
		}
		
		return result;
	}
	
	/**
	 * Static and shared, so each new instance replaces the generator that nextRandom draws from.
	 */
	private static Random random;
	
}
