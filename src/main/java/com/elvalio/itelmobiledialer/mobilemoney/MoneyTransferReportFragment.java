/*
 * Inflates the report page and wires its new_transfer button to this fragment, whose onClick asks
 * the host MoneyTransferActivity to show the input page.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * The money screen's first page, where each transfer ends: it starts a new transfer.
 */
public final class MoneyTransferReportFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.money_transfer_report_layout, container, false);
        view.findViewById(R.id.new_transfer).setOnClickListener(this);
        return view;
    }

    /**
     * The cast assumes that MoneyTransferActivity hosts this fragment; any other host throws
     * ClassCastException.
     */
    @Override
    public void onClick(View view) {
        ((MoneyTransferActivity) getActivity()).showInputFragment();
    }
}
