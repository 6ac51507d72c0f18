// Small stand-in for the SearchableSpinner library (com.toptoche.searchablespinner), written for
// this project because no registry here serves it. It covers only the members the app calls:
// a tap opens a dialog that filters the adapter's items (case-insensitive contains on toString)
// and selects the tapped one.
package com.toptoche.searchablespinnerlibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchableSpinner extends android.widget.Spinner {

    private String mTitle;
    private String mPositiveButton;

    // MODE_DIALOG: in dropdown mode a long press or drag would still open the adapter's own popup.
    public SearchableSpinner(Context context) {
        super(context, MODE_DIALOG);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.spinnerStyle, MODE_DIALOG);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setPositiveButton(String text) {
        mPositiveButton = text;
    }

    @Override
    public boolean performClick() {
        final SpinnerAdapter adapter = getAdapter();
        if (adapter == null) return false;
        Context context = getContext();
        final ArrayAdapter<String> shown = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        final List<Integer> positions = new ArrayList<>();   // original adapter position of each shown row

        EditText search = new EditText(context);
        search.setSingleLine(true);
        ListView list = new ListView(context);
        list.setAdapter(shown);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(search);
        layout.addView(list);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(mTitle)
                .setView(layout)
                .setPositiveButton(mPositiveButton, null)
                .create();

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(adapter, s.toString(), shown, positions);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelection(positions.get(position));
                dialog.dismiss();
            }
        });

        filter(adapter, "", shown, positions);
        dialog.show();
        return true;
    }

    private static void filter(SpinnerAdapter adapter, String query, ArrayAdapter<String> shown, List<Integer> positions) {
        String q = query.toLowerCase(Locale.getDefault());
        shown.clear();
        positions.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            String text = String.valueOf(adapter.getItem(i));
            if (text.toLowerCase(Locale.getDefault()).contains(q)) {
                shown.add(text);
                positions.add(i);
            }
        }
    }
}
