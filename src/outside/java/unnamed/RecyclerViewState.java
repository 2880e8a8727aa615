/*
 * Mutable holder for a RecyclerView with its first and last positions, an offset and a ready flag.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

public final class RecyclerViewState {
	public boolean ready;
	public int firstPosition;
	public int lastPosition;
	public int offset;
	public RecyclerView list;
}
