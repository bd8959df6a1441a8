/*
 * Shows the media share options in a grid backed by MultimediaShareAdapter and keeps the host
 * activity as its OnOptionClickedListener. onAttach requires the activity to implement that
 * interface and stores it in a package-visible field.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

public final class MultimediaShareFragment extends Fragment
{

    OnOptionClickedListener optionListener;

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_multimedia_share, container, false);
        ((GridView)view.findViewById(R.id.multimedia_share_grid_view)).setAdapter(new MultimediaShareAdapter(this, getActivity()));
        return view;
    }

    public final void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // Attaching to an activity that does not implement OnOptionClickedListener fails with
            // a ClassCastException that names the activity.
            optionListener = (OnOptionClickedListener)activity;
            return;
        }
        catch(ClassCastException classcastexception)
        {
            throw new ClassCastException(activity.toString() + " must implement OnOptionClickedListener");
        }
    }

    public final void onStart()
    {
        super.onStart();
    }
}
