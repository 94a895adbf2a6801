/*
 * Keeps an ordered list of piece adapters and answers every call by walking that list. piece()
 * turns a merged position into a piece and its local index. View types of later pieces are shifted
 * past the type counts of earlier ones. A change or invalidation in any piece is re-announced for
 * the merged list.
 */
package com.dianping.util;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Shows several adapters one after another in one list. View types are numbered per adapter, so
 * all pieces must be added before the list first asks for getViewTypeCount().
 */
public class MergeAdapter extends BaseAdapter {

	private final ArrayList<ListAdapter> pieces = new ArrayList<ListAdapter>();

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
		adapter.registerDataSetObserver(observer);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int n = 0;
		for (ListAdapter a : pieces) {
			n += a.getCount();
		}
		return n;
	}

	/** The piece holding position; position becomes the index inside it in at[0]. */
	private ListAdapter piece(int[] at) {
		for (ListAdapter a : pieces) {
			// With pieces of 3 and 5 items, position 4 fails 4 < 3, becomes 1, then lands on the
			// second piece at index 1.
			if (at[0] < a.getCount()) {
				return a;
			}
			at[0] -= a.getCount();
		}
		// Reached for a position at or past the total count.
		throw new IndexOutOfBoundsException();
	}

	@Override
	public Object getItem(int position) {
		int[] at = { position };
		return piece(at).getItem(at[0]);
	}

	@Override
	public long getItemId(int position) {
		int[] at = { position };
		return piece(at).getItemId(at[0]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = { position };
		return piece(at).getView(at[0], convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		int n = 0;
		for (ListAdapter a : pieces) {
			n += a.getViewTypeCount();
		}
		// Kept at 1 or more, since ListView rejects adapters with fewer than one view type, as
		// with no pieces.
		return Math.max(n, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int[] at = { position };
		ListAdapter a = piece(at);
		int type = a.getItemViewType(at[0]);
		// Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unshifted.
		if (type < 0) {
			return type;
		}
		// For pieces with 2 and 3 types, the second piece's type 1 becomes 3.
		for (ListAdapter b : pieces) {
			if (b == a) {
				break;
			}
			type += b.getViewTypeCount();
		}
		return type;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Pieces may hold disabled rows, so the list must ask isEnabled per position.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] at = { position };
		return piece(at).isEnabled(at[0]);
	}
}
