/*
 * Shows, for a chosen day, a list of TV channels with their current show, lets a channel row
 * expand into that day's schedule, and turns a tapped show into a web search or an alarm. The
 * selected moment lives in mcal: doStart prints it and restarts the loader, whose channel cursor
 * feeds MyResViewAdapter, and the adapter calls back through Expandable to fetch each channel's
 * shows on demand. mcal is first set in onResume, before doStart starts the loader, and
 * onCreateLoader, getChildrenCursor and the date buttons all read it. A tapped show is held in
 * mChildClicked and mParentClicked until ChooseDialog reports the choice through onClick.
 */
package org.android.tvprogram;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.android.tvprogram.appreceiver.AppResultsReceiver;
import org.android.tvprogram.fragmentex.UtilFragmentEx;

public class MainListFragment extends Fragment
        implements
        MyResViewAdapter.Expandable,
        DialogInterface.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        AppResultsReceiver.Receiver,
        SwipeRefreshLayout.OnRefreshListener
{
    /**
     * One loader id shared by restartLoader, onCreateLoader, onLoadFinished and onLoaderReset;
     * other ids fall through every switch.
     */
    private static final int MAIN_LOADER = 1;
    private RecyclerView mResListView;
    private CoordinatorLayout mMainCoord;
    private MyResViewAdapter mAdapter;
    /**
     * Selected day and time; reset to now in onResume and by the center button, and its value in
     * seconds bounds both the channel query and the schedule query.
     */
    private Calendar mcal;
    private SharedPreferences mPref;
    private SwipeRefreshLayout mSwipeContainer;
    private AppResultsReceiver mRec;
    /**
     * Theme colour resolved from R.attr.theme_color in onActivityCreated and used for times that
     * are not shown in red.
     */
    public int colorGreen;

    /**
     * Set by onChildClick and read later by onClick, so they must still point at the tapped rows
     * when the dialog answers.
     */
    private Cursor mChildClicked, mParentClicked;
    private View mBottomSheet;
    /**
     * Supplied from outside; each is run only when set, so a null runnable means the step is
     * skipped.
     */
    private Runnable mRefreshRunnable, mNotifyRunnable;

    public SwipeRefreshLayout getSwipe() {
        return mSwipeContainer;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_list, container, false);
    }

    @Override
    public void setScheduleViewText(TextView view, long msTime) {
        // Schedule times are stored in seconds, so 1700000000 becomes 1700000000000 ms before it
        // is compared or formatted.
        msTime *= 1000; // мсек
        if (Commons.getTimeDiff(msTime) < 0L)
            view.setTextColor(Color.RED);
        else
            view.setTextColor(colorGreen);
        Calendar cc = Calendar.getInstance();
        cc.setTimeInMillis(msTime);
        // In Android's DateFormat "kk" counts hours 1 to 24, so a midnight show prints as 24:00.
        view.setText(DateFormat.format("kk:mm",cc));
    }

    /**
     * Compares only year, month and day with the current date, so any time on today's date counts
     * as today.
     */
    private boolean isCurrentDateSet() {
        Calendar nowcal = Calendar.getInstance();
        return mcal.get(Calendar.YEAR) == nowcal.get(Calendar.YEAR) && mcal.get(Calendar.MONTH) == nowcal.get(Calendar.MONTH)
                && mcal.get(Calendar.DAY_OF_MONTH) == nowcal.get(Calendar.DAY_OF_MONTH);
    }

    // Expandable
    @Override
    public Cursor getChildrenCursor(Cursor c) {
        // Arguments are collected in the same order as the placeholders appended to the selection
        // below.
        List<String> args = new ArrayList<>();
        // Builds the yyyy-MM-dd string SQLite's DATE() returns; Calendar months start at 0, so
        // month 2 plus 1 is padded to "03".
        String fmtdate = mcal.get(Calendar.YEAR) + "-" + new DecimalFormat("00").format(mcal.get(Calendar.MONTH) + 1)
                + "-" + new DecimalFormat("00").format(mcal.get(Calendar.DAY_OF_MONTH));
        args.add(Long.toString(c.getLong(c.getColumnIndex("_id"))));
        args.add(fmtdate);
        StringBuilder selection = new StringBuilder("CHANNEL_ID" + "=?" + " AND ");
        selection.append("DATE(").append(TvTables.ScheduleTable.TIME).append(",'unixepoch','localtime'");
        // With shift_mode on, two hours are taken off before the date is taken, so a show at 01:00
        // local time is listed under the previous day.
        if (mPref.getBoolean("shift_mode", false))
            selection.append(",'-2 hours'");
        selection.append(")=?");	// date('xxxxx','unixepoch','localtime')=
        // Only for today and with list mode off: keeps shows whose start plus two hours is at or
        // after mcal, so a show that began up to two hours ago is still listed.
        if (isCurrentDateSet() && !mPref.getBoolean(getString(R.string.pref_list_mode), false)) {
            // вывод событий с текущим локальным временем
            selection.append(" AND ");
            selection.append("strftime('%s',").append(TvTables.ScheduleTable.TIME).append(",'unixepoch','+2 hours'").append(") >= ?");
            args.add(mcal.getTimeInMillis() / 1000 + "");
        }

        String[] selArgs = args.toArray(new String[args.size()]);
        CursorLoader cs = new CursorLoader(getActivity(), TvTables.ScheduleTable.SCHEDULES_CONTENT_URI, new String[]{TvTables.ScheduleTable._ID, TvTables.ScheduleTable.NAME, TvTables.ScheduleTable.TIME}, selection.toString(), selArgs, null);
        // loadInBackground runs the query directly on the calling thread, here the adapter's click
        // handler; the caller owns the returned cursor and either hands it to the child list or
        // closes it.
        return cs.loadInBackground();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mMainCoord = requireView().findViewById(R.id.root_coord_id);

        mSwipeContainer = mMainCoord.findViewById(R.id.swipeContainer);
        // The same swipe setting can later be changed at runtime through onReceiveResult.
        if (!mPref.getBoolean("swipe_mode_off", false))
            mSwipeContainer.setOnRefreshListener(this);
        else
            mSwipeContainer.setEnabled(false);

        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.theme_color, typedValue, true);
        colorGreen = typedValue.data;

        // Starts with no cursor; rows appear once onLoadFinished hands over the loader's data.
        mAdapter = new MyResViewAdapter(getActivity(), null, this);
        mResListView = mMainCoord.findViewById(R.id.main_schedule_list);
        mResListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mResListView.setHasFixedSize(false);
        mResListView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        mResListView.setAdapter(mAdapter);
        mBottomSheet = mMainCoord.findViewById(R.id.bottom_sheet);

        // Each date button changes mcal and then calls doStart, which updates the header and
        // reloads the list.
        mMainCoord.findViewById(R.id.forward).setOnClickListener(v -> {
            mcal.roll(Calendar.DAY_OF_WEEK, true);
            doStart();
        });
        mMainCoord.findViewById(R.id.back).setOnClickListener(v -> {
            mcal.roll(Calendar.DAY_OF_WEEK, false);
            doStart();
        });
        mMainCoord.findViewById(R.id.center).setOnClickListener(v -> {
            mcal = Calendar.getInstance();
            doStart();
        });

        BottomSheetBehavior behavior = BottomSheetBehavior.from(mBottomSheet);
        FloatingActionButton fab = mMainCoord.findViewById(R.id.fab);
        // From hidden the button only raises the sheet to collapsed; from any other state it
        // expands it.
        fab.setOnClickListener(v -> {
            behavior.setState(behavior.getState() == BottomSheetBehavior.STATE_HIDDEN ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED);
        });
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // The button is hidden while the sheet is fully expanded; onResume repeats this
                // check for a sheet restored in that state.
                fab.setVisibility(newState == BottomSheetBehavior.STATE_EXPANDED ? View.GONE : View.VISIBLE);
                // The sheet settles before its state changes: hand the new state on to AnimationLayout.
                mMainCoord.dispatchDependentViewsChanged(bottomSheet);
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // Fades the button as the sheet rises, for example an offset of 0.25 gives alpha
                // 0.75.
                fab.animate().alpha(1 - slideOffset).setDuration(0).start();
            }
        });
    }

    @Override
    public void onRefresh() {
        // The swipe gesture only delegates; with no runnable set, nothing is reloaded.
        if (mRefreshRunnable != null)
            mRefreshRunnable.run();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle headerData) {
        switch (loaderId) {
            case MAIN_LOADER:
                // Schedule times are in seconds, so mcal's milliseconds are divided by 1000 to
                // match them.
                long mcalTimestamp = mcal.getTimeInMillis() / 1000;
                String[] selArgs = new String[]{Long.toString(mcalTimestamp)};
                // Limits the joined schedule rows to those timed at or before the selected moment.
                String selection = TvProvider.SCHEDULES_TABLE_NAME + "." + TvTables.ScheduleTable.TIME + " <= ?";
                String sortOrder = null;
                return new CursorLoader(getActivity(), TvTables.ChannelTable.CHANNELS_CONTENT_URI,
                        new String[]{TvTables.ChannelTable._ID, TvTables.ChannelTable.NAME,
                                TvTables.ChannelTable.IMAGE, TvProvider.SCHEDULES_ALIAS, TvProvider.TIME_ALIAS},
                        selection,
                        selArgs,
                        sortOrder);
        }
        // Unknown loader ids get no loader.
        return null;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case MAIN_LOADER:
                mAdapter.changeCursor(data);
                // An empty result runs the refresh runnable so new data can be fetched.
                if (data.getCount() == 0 && mRefreshRunnable != null)
                    mRefreshRunnable.run();
                break;
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        switch (loader.getId()) {
            case MAIN_LOADER:
                // Drops the adapter's cursor so it no longer holds the loader's data once the
                // loader resets.
                mAdapter.changeCursor(null);
                break;
        }
    }

    public void setRefreshRunnable(Runnable refreshRunnable) {
        this.mRefreshRunnable = refreshRunnable;
    }

    private void updateInterface() {
        // restartLoader discards the previous query so the new value of mcal takes effect.
        getLoaderManager().restartLoader(MAIN_LOADER, null, this);
    }

    private void doStart() {
        final TextView cldr = mMainCoord.findViewById(R.id.calend_view);
        cldr.setText(DateFormat.format("EEEE, dd MMMM yyyy, kk:mm", mcal));
        updateInterface();
    }

    @Override
    public void onChildClick(Cursor parentCursor, Cursor childCursor) {
        // The parent cursor is kept as well because onClick reads the channel image from it.
        mChildClicked = childCursor;
        mParentClicked = parentCursor;
        // A null child opens no dialog.
        if (mChildClicked != null)
            showBottomSheetDialog(mChildClicked.getString(mChildClicked.getColumnIndex("name")));
    }

    private void showBottomSheetDialog(String title) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Bundle bargs = new Bundle();
        bargs.putString("TITLE", title);
        // The show name is passed as TITLE, and this fragment becomes the delegate so the user's
        // choice returns to onClick.
        ChooseDialog dfrag = UtilFragmentEx.instance(getActivity(), ChooseDialog.class, fm, bargs);
        dfrag.setCancelable(true);
        dfrag.setDelegate(this);
        dfrag.show(fm, "DIALOG");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume, so results arrive only while the fragment is
        // resumed.
        mRec.removeReceiver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity must be TvProgram, whose shared result receiver delivers the settings
        // changes.
        mRec = ((TvProgram) getActivity()).getAppResReceiver();
        mRec.addReceiver(this);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(mBottomSheet);
        FloatingActionButton fab = mMainCoord.findViewById(R.id.fab);
        if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
            fab.setVisibility(View.GONE);
        mcal = Calendar.getInstance();
        doStart();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the chosen item: 0 searches the web for the show name, 1 sets an alarm for it.
        switch (which) {
            case 0:
                String sname = mChildClicked.getString(mChildClicked.getColumnIndex("name"));
                String query = null;
                Intent intent = null;

                // The setting is a numeric string: 1 sends a web-search intent, 2 opens a fixed
                // search address with the encoded name, and any other value, including the default
                // "0", does nothing.
                switch (Integer.parseInt(mPref.getString(getString(R.string.pref_internet_mode), "0"))) {
                    case 1:
                        intent = new Intent(Intent.ACTION_WEB_SEARCH)
                                .putExtra("query", sname);
                        break;
                    case 2:
                        query = "http://yandex.ru/yandsearch?text=" + Uri.encode(sname);
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(query));
                        break;
                }
                if (intent != null)
                    startActivity(intent);
                break;
            case 1:
                // Seconds from the schedule row become milliseconds for both the time check and
                // the alarm.
                long ms = mChildClicked.getLong(mChildClicked.getColumnIndex("time")) * 1000;
                if (Commons.getTimeDiff(ms) < 0L)
                    Snackbar.make(mMainCoord, getString(R.string.cannot_set), Snackbar.LENGTH_LONG).show();
                else {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(ms);
                    String name = mChildClicked.getString(mChildClicked.getColumnIndex("name"));
                    String picname = mParentClicked.getString(mParentClicked.getColumnIndex("image"));
                    int sched_id = mChildClicked.getInt(mChildClicked.getColumnIndex("_id"));

                    PendingIntent pIntent = makePending(name, cal, sched_id, 0);
                    AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                    // From API 23 on, setAndAllowWhileIdle lets the alarm fire in Doze; older
                    // versions use plain set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) mgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            cal.getTimeInMillis(), pIntent);
                    else mgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pIntent);
                    // Keyed by schedule id, so setting an alarm for the same show again replaces
                    // its entry.
                    Commons.getEventList().put(sched_id, new ScheduleTable.ScheduleItem(picname, cal.getTimeInMillis(), name));
                    getActivity().sendBroadcast(new Intent(TvProgram.INTENT_CHANGE_ALARM).putExtra("alarmSet", true));
                    Snackbar.make(mMainCoord, getString(R.string.str_alarm_set), Snackbar.LENGTH_SHORT).show();
                    if (mNotifyRunnable != null)
                        mNotifyRunnable.run();
                }
                break;
        }
        // The dialog is dismissed for every choice, including an alarm that could not be set.
        dialog.dismiss();
    }

    public void setNotifyRunnable(Runnable notifyRunnable) {
        this.mNotifyRunnable = notifyRunnable;
    }

    /**
     * Builds the alarm broadcast for AlarmReceiver with the show name, its time as kk:mm and its
     * schedule id.
     */
    public PendingIntent makePending(String name, Calendar cal, int sched_id, int flag) {
        Intent intent = new Intent(getActivity(), AlarmReceiver.class)
                .putExtra(TvProgram.CH_NAME, name)
                .putExtra(TvProgram.TIME_STAMP, DateFormat.format("kk:mm", cal));
        // PendingIntent matching ignores extras but compares data, so using the intent's own URI,
        // which holds the name and time, as its data keeps different shows apart; sched_id is
        // added afterwards and also serves as the request code.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        intent.putExtra(TvProgram.SCHED_ID, sched_id);
        return PendingIntent.getBroadcast(getActivity(), sched_id, intent, flag);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle bundle) {
        // Only the "setswipe" value from SetPrefsFragment is acted on; it enables or disables the
        // pull-to-refresh gesture at once.
        if (resultCode == Activity.RESULT_OK && bundle != null) {
            boolean swipeOff = bundle.getBoolean("setswipe", false);
            mSwipeContainer.setOnRefreshListener(swipeOff ? null : this);
            mSwipeContainer.setEnabled(!swipeOff);
        }
    }
}
