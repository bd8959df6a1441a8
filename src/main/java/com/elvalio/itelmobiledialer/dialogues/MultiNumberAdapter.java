package com.elvalio.itelmobiledialer.dialogues;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.List;

/**
 * Row adapter for a list of phone numbers, each row with a checkbox whose state lives in the
 * dialogue's checkedStates.
 */
final class MultiNumberAdapter extends ArrayAdapter {
    final ConfirmDialogue dialogue;

    public MultiNumberAdapter(ConfirmDialogue confirmdialogue, Context context, List obj) {
        super(context, R.layout.multiple_number_row, obj);
        dialogue = confirmdialogue;
        // Appends one unchecked state per item without clearing, so position i maps to
        // checkedStates[i] only if the list was empty beforehand.
        for (int i = 0; i < obj.size(); i++)
            confirmdialogue.checkedStates.add(Boolean.valueOf(false));

    }

    @Override
    public final View getView(int i, View view, ViewGroup viewgroup) {
        View view1 = view;
        NumberRowHolder holder;
        if (view == null) {
            view1 = dialogue.getLayoutInflater().inflate(R.layout.multiple_number_row, viewgroup, false);
            holder = new NumberRowHolder();
            holder.numberText = (TextView) view1.findViewById(R.id.phone_number);
            holder.selectBox = (CheckBox) view1.findViewById(R.id.item_select);
            view1.setTag(holder);
        } else {
            holder = (NumberRowHolder) view1.getTag();
        }
        holder.numberText.setText((CharSequence) getItem(i));
        // Keeps digits only, e.g. "+1 (555) 010" becomes "1555010".
        holder.number = ((String) getItem(i)).replaceAll("\\D", "");
        // The listener is replaced before setChecked, so a recycled row reports the change for
        // this position, not for its previous one.
        holder.selectBox.setOnCheckedChangeListener(new NumberCheckedListener(this, i));
        holder.selectBox.setChecked((Boolean) dialogue.checkedStates.get(i));
        return view1;
    }
}
