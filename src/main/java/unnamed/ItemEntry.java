/*
 * Pairs a setting index with the index of its label line.
 */
package unnamed;

public final class ItemEntry
{
	public int index;
	public int target;

	public ItemEntry(int index, int target)
	{
		this.index = index;
		this.target = target;
	}
}
