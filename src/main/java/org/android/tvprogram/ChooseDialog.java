/*
 * Shows a bottom sheet with a title and a single-choice list of the chooser_array strings, and
 * forwards the tapped row's index to a delegate. The caller must supply an arguments bundle
 * holding a "TITLE" string and should call setDelegate before the user taps, since taps with no
 * delegate set are ignored.
 */
package org.android.tvprogram;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class ChooseDialog extends BottomSheetDialogFragment implements AdapterView.OnItemClickListener {

    private DialogInterface.OnClickListener delegate;

    public void setDelegate(DialogInterface.OnClickListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.choose_dialog, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs after onCreateView, so getView returns the inflated choose_dialog layout here.
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        String title = getArguments().getString("TITLE");
        ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
        ListView listView = view.findViewById(R.id.dialog_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(ArrayAdapter.createFromResource(getActivity(),
                R.array.chooser_array, android.R.layout.simple_list_item_1));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (delegate != null) {
            // The position is passed as the which argument, so the first entry of chooser_array
            // arrives as 0.
            delegate.onClick(getDialog(), position);
        }
    }
}
