/*
 * Holds three lists of NumberedEntry objects (entries, groups and altEntries), plus header fields
 * and a pendingCount counter. The find methods look an entry up by the key in its index field, and
 * the positional getters look one up by list position. Any of the lists may be null: the lookups
 * return null and the counts return 0 in that case. merge is the only method that adds to a list.
 * It builds entries from incoming data and, for key 35, sets the inherited iconId instead of
 * adding an entry.
 */
package unnamed;

import java.util.Vector;

/**
 * Item data holding three lists of numbered entries that can be
 * looked up by key or by position.
 */
public final class FormDefinition extends ItemData
{
    public String title;
    public String label;
    public byte flags;
    public String[] values;
    public String[] names;
    public Vector entries;
    public Vector groups;
    public Vector altEntries;
    public int columnCount;
    /**
     * Decremented once for every selected entry in altEntries.
     */
    public int pendingCount;

    /**
     * Scans entries in order and compares each entry's index field with key. It returns the first
     * match, so if a key appears twice the earlier entry wins. It returns null when entries is
     * null or nothing matches. merge uses this to decide between adding an entry and updating one.
     */
    public final NumberedEntry findByKey(int key)
    {
    	if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                NumberedEntry e = (NumberedEntry)
                    entries.elementAt(i);

                if (e.index == key) {
                    return e;
		}
            }
        }

        return null;
    }

    /**
     * Uses the same first-match scan as findByKey, but over groups. It returns null for a null
     * list or a key that is not found.
     */
    public final NumberedEntry findInGroup(int key)
    {
    	if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                NumberedEntry e = (NumberedEntry)
                    groups.elementAt(i);

                if (e.index == key) {
                    return e;
		}
            }
        }

        return null;
    }

    /**
     * Uses the same first-match scan as findByKey, but over altEntries.
     */
    public final NumberedEntry findInAlt(int key)
    {
    	if (altEntries != null) {
            for (int i = 0; i < altEntries.size(); i++) {
                NumberedEntry e = (NumberedEntry)
                    altEntries.elementAt(i);

                if (e.index == key) {
                    return e;
		}
            }
        }

        return null;
    }

    /**
     * Looks up by position, not by key. A null list or an index outside 0 to size - 1 gives null
     * instead of an exception, so index 3 on a three-entry list returns null.
     */
    public final NumberedEntry getEntryAt(int index)
    {
        if (entries == null || index < 0 ||
            index >= entries.size()) {
            return null;
        }

        return (NumberedEntry)
            entries.elementAt(index);
    }

    public final NumberedEntry getAltEntryAt(int index)
    {
        if (altEntries == null || index < 0 ||
            index >= altEntries.size()) {
            return null;
        }

        return (NumberedEntry)
            altEntries.elementAt(index);
    }

    /**
     * Each count treats a null list as empty, so a caller can loop from 0 to count - 1 without
     * checking for null.
     */
    public final int entryCount()
    {
    	return entries != null ? entries.size() : 0;
    }

    public final int groupCount()
    {
    	return groups != null ? groups.size() : 0;
    }

    public final int altCount()
    {
    	return altEntries != null ? altEntries.size() : 0;
    }

    /**
     * Subtracts one from pendingCount for each non-null selected entry, so three selected entries
     * lower it by 3. Nothing here restores the value, so each further call subtracts again.
     */
    public final void decrementMarked()
    {
    	if (altEntries == null) {
            return;
	}

        for (int i = 0; i < altEntries.size(); i++) {
            NumberedEntry e = (NumberedEntry)
                altEntries.elementAt(i);

            if (e == null || !e.selected) {
                continue;
	    }

            pendingCount--;
        }
    }

    /**
     * Only the detail field of each non-null entry is cleared. The entries themselves and their
     * order stay in altEntries.
     */
    public final void clearResults()
    {
    	if (altEntries == null) {
            return;
	}

        for (int i = 0; i < altEntries.size(); i++) {
            NumberedEntry e = (NumberedEntry)
                altEntries.elementAt(i);

            if (e == null) {
                continue;
	    }

            e.detail = null;
        }
    }

    public final void merge(Vector newEntries)
    {
    	// entries is created before the null check on newEntries, so after any call it is
    	// non-null, even when nothing is merged.
    	if (entries == null) {
            entries = new Vector();
	}

        if (newEntries == null) {
            return;
	}

        for (int i = 0; i < newEntries.size(); i++) {
            NumberedEntry newEntry = (NumberedEntry)
                newEntries.elementAt(i);

            // An existing entry keeps its object and position, and only its code is replaced. For
            // example, merging key 7 with code 3 into a list that already has key 7 changes that
            // entry's code to 3 and adds nothing.
            ItemData existing =
                findByKey(newEntry.index);

            // Key 35 carries the icon id rather than a regular entry.
            if (newEntry.index == 35) {
                // Key 35 never enters entries, and a later key-35 entry overwrites the earlier
                // iconId.
                iconId =
                    new Integer(newEntry.code);
            } else if (existing == null) {
                entries.addElement(newEntry);
            } else {
                existing.code = newEntry.code;
            }
        }
    }
}
