/*
 * Cursor-backed RecyclerView adapter for channel rows, each of which can expand into a ListView of
 * that channel's shows. Row fields are read by column position from the fragment's channel
 * projection, while the shows are fetched only when a row is tapped, through the Expandable
 * callbacks. Taps on a show go back out through the same interface. mParentView is set in
 * onAttachedToRecyclerView and is used for scrolling and for touch interception, so expanding a
 * row needs the adapter to be attached.
 */
package org.android.tvprogram;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

import org.android.tvprogram.resviewcursor.CursorRecyclerViewAdapter;

public class MyResViewAdapter extends CursorRecyclerViewAdapter<MyResViewAdapter.MyViewHolder> {

	/**
	 * When null, rows get no child adapter and taps on them do nothing.
	 */
	private Expandable expandable;
	private RecyclerView mParentView;
    private final LinearSmoothScroller mSmoothScroller;

	public void setExpandable(Expandable exp) {
		expandable = exp;
	}

	public MyResViewAdapter(Context context, Cursor cs, Expandable exp) {
		super(context, cs);
		expandable = exp;
        // Snaps to start, so an expanded row is scrolled to the top of the list.
        mSmoothScroller = new LinearSmoothScroller(context) {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;      // прокрутка к началу
            }
        };
	}
	
	@Override
	public void onBindViewHolder(final MyViewHolder vh, Cursor cs) {
		// Positions follow the fragment's projection: 1 is the channel name, 3 the schedule alias
		// and 4 the time in seconds.
		vh.chanText.setText(cs.getString(1));
		vh.chanAnnounce.setText(cs.getString(3));
        long msTime = cs.getLong(4) * 1000;
        Calendar cldr = Calendar.getInstance();
        cldr.setTimeInMillis(msTime);
		vh.chanTime.setText(DateFormat.format("kk:mm", cldr));
		String image = cs.getString(cs.getColumnIndex("image"));
		// The tag records which image this holder is waiting for, so a late bitmap can be checked
		// against a holder that has since been recycled.
		vh.chanText.setTag(image);
		ImageLoader.process(image, (bp) -> {
            // No logo, or the holder was rebound to another channel meanwhile: the row keeps its own.
            if (bp == null || !image.equals(vh.chanText.getTag()))
                return;
            BitmapDrawable bdd = new BitmapDrawable(vh.iView.getContext().getResources(), bp);
            bdd.setBounds(0, 0, bp.getWidth(), bp.getHeight());
            vh.chanText.setCompoundDrawables(bdd, null, null, null);
        }, new Handler());

		// A recycled holder may still be expanded from another channel, so it is collapsed before
		// reuse.
		if (vh.childList.getVisibility() == View.VISIBLE)
			vh.closeChild(vh.iView.getLayoutParams());
    }
	
	@NonNull
	@Override
	public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater ll = LayoutInflater.from(parent.getContext());
		View iv = ll.inflate(R.layout.upper, parent, false);
		MyViewHolder vh = new MyViewHolder(iv);
        // create Schedule list
        if (expandable != null) {
            // Maps the child cursor's name and time columns onto the two text views of each
            // schedule row.
            String[] keyNames = {"name", "time"};
            // Sets the ListView's backing data adapter
            vh.childList.setAdapter(new SimpleCursorAdapter(vh.iView.getContext(), R.layout.groups, null,
                    keyNames, new int[]{R.id.desc_text, R.id.time_text}) {
                @Override
                public void setViewText(TextView v, String text) {
                    if (v.getId() == R.id.time_text) {
                        // Time cells hold seconds as text; they are parsed and passed to the
                        // fragment, which colours and formats them.
                        expandable.setScheduleViewText(v, Long.parseLong(text));
                    }
                    else super.setViewText(v, text);
                }
            });
        }
		return vh;
	}

	@Override
	public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		mParentView = recyclerView;
	}

/**
 * 
 * @see link	package org.android.tvprogram.resviewcursor.CursorRecyclerViewAdapter;
 * 
 */
	
	class MyViewHolder extends RecyclerView.ViewHolder
	implements
	View.OnClickListener,
	AdapterView.OnItemClickListener{
		public View iView;
		public TextView chanText, chanAnnounce, chanTime;
		public ListView childList;

		public MyViewHolder(@NonNull View itemView) {
			super(itemView);
			iView = itemView;
			iView.setOnClickListener(this);
			chanText = itemView.findViewById(R.id.chan_text);
			chanAnnounce = itemView.findViewById(R.id.chan_announce);
			chanTime = itemView.findViewById(R.id.curr_time);
			childList = itemView.findViewById(R.id.child_layout);
			childList.setOnItemClickListener(this);
		}

		private void closeChild(ViewGroup.LayoutParams layoutParams) {
			// Undoes what expansion set: the row height returns to wrap_content and the parent may
			// intercept touches again.
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			childList.setVisibility(View.GONE);
			MyResViewAdapter.this.mParentView.requestDisallowInterceptTouchEvent(false);
		}

		@Override
		public void onClick(View view) {
			if (expandable == null)
				return;
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			if (View.GONE == childList.getVisibility()) {
                // Asks the fragment for this channel's shows on the selected day.
                Cursor cc = expandable.getChildrenCursor(getItem(getAdapterPosition()));
                int itemCount = cc.getCount();
                // With no shows, the row stays collapsed and the cursor is closed here, since no
                // adapter takes it.
                if (itemCount > 0) {
					((SimpleCursorAdapter)childList.getAdapter()).changeCursor(cc);
					layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
					// While a finger is on the inner list, the outer RecyclerView is told not to
					// intercept, so the list can scroll; returning false leaves the touch to the
					// list.
					childList.setOnTouchListener((mv, me) -> {
						MyResViewAdapter.this.mParentView.requestDisallowInterceptTouchEvent(true);
						return false;
					});
					childList.setVisibility(View.VISIBLE);
                    // Scroll to the selected position
                    mSmoothScroller.setTargetPosition(this.getAdapterPosition());
                    MyResViewAdapter.this.mParentView.getLayoutManager().startSmoothScroll(mSmoothScroller);
                }
                else cc.close();
			}
			else
				closeChild(layoutParams);
			// The changed height is applied in both branches.
			view.setLayoutParams(layoutParams);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (expandable != null) {
				// The child adapter's item is its cursor moved to the tapped row, and the parent
				// cursor is moved to this holder's position.
				Cursor clickedChild = (Cursor)parent.getAdapter().getItem(position);
				Cursor clickedParent = MyResViewAdapter.this.getItem(this.getAdapterPosition());
				expandable.onChildClick(clickedParent, clickedChild);
			}
		}

    }

	/**
	 * Implemented by MainListFragment: supplies each channel's shows, receives show taps and
	 * colours their times.
	 */
	interface Expandable {
		Cursor getChildrenCursor(Cursor c);
		void onChildClick(Cursor g, Cursor c);
		void setScheduleViewText(TextView view, long ms);
	}

}
