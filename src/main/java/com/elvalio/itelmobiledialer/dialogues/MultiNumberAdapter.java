/*
 * Shows a list of phone numbers as rows with a checkbox each. The checked state lives in the
 * owning ConfirmDialogue's checkedStates list, indexed by row position. The constructor sizes that
 * list, and getView reads it back.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.List;

final class MultiNumberAdapter extends ArrayAdapter {
    final ConfirmDialogue dialogue;

    public MultiNumberAdapter(ConfirmDialogue dialogue, Context context, List numbers) {
        super(context, R.layout.multiple_number_row, numbers);
        this.dialogue = dialogue;
        // Appends one false per number, so checkedStates.get(position) in getView has an entry for
        // every row.
        for (int i = 0; i < numbers.size(); i++)
            dialogue.checkedStates.add(false);

    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        View row = view;
        NumberRowHolder holder;
        if (view == null) {
            row = dialogue.getLayoutInflater().inflate(R.layout.multiple_number_row, parent, false);
            holder = new NumberRowHolder();
            holder.numberText = (TextView) row.findViewById(R.id.phone_number);
            holder.selectBox = (CheckBox) row.findViewById(R.id.item_select);
            row.setTag(holder);
        } else {
            holder = (NumberRowHolder) row.getTag();
        }
        holder.numberText.setText((CharSequence) getItem(position));
        // Keeps only the digits, so "(12) 345-67" becomes "1234567".
        holder.number = ((String) getItem(position)).replaceAll("\\D", "");
        // The listener for this position is attached before setChecked. Any callback from
        // restoring the state therefore reaches this row, not the position the recycled view last
        // showed.
        holder.selectBox.setOnCheckedChangeListener(new NumberCheckedListener(this, position));
        holder.selectBox.setChecked(dialogue.checkedStates.get(position));
        return row;
    }
}
