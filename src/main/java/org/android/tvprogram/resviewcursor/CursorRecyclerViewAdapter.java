package org.android.tvprogram.resviewcursor;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor: one item per row, ids from its _id column. Rows are bound with
 * the cursor moved to them, and the list follows the cursor's data changes.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor mCursor;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetChanged();
        }
    };

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        setHasStableIds(true);
        changeCursor(cursor);
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        onBindViewHolder(viewHolder, getItem(position));
    }

    /**
     * The cursor moved to position, or null when there is none or the position is out of it.
     */
    public Cursor getItem(int position) {
        return isValid() && mCursor.moveToPosition(position) ? mCursor : null;
    }

    @Override
    public int getItemCount() {
        return isValid() ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        Cursor c = getItem(position);
        return c == null ? RecyclerView.NO_ID : c.getLong(c.getColumnIndexOrThrow("_id"));
    }

    /**
     * Puts cursor in place of the old one (null empties the list) and closes the old one.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = mCursor;
        if (old == cursor)
            return;
        if (old != null)
            old.unregisterDataSetObserver(mObserver);
        mCursor = cursor;
        if (cursor != null)
            cursor.registerDataSetObserver(mObserver);
        notifyDataSetChanged();
        if (old != null)
            old.close();
    }

    private boolean isValid() {
        return mCursor != null && !mCursor.isClosed();
    }
}
