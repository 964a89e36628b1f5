/*
 * Shows a single reorder button whose tap is handed to HomeScreen, as if the drawer's item at
 * position 2 had been chosen; the fragment does no ordering itself.
 */
package com.branobex.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branobex.R;
import com.branobex.activity.HomeScreen;
import com.branobex.utils.ChangeTypeFace;
import com.branobex.view.transition.TransitionHelper;
import com.rey.material.widget.Button;

/**
 * The returning customer's home: one tap puts the last order back in the cart.
 */
public class ReOrderFragment extends TransitionHelper.BaseFragment implements View.OnClickListener {
    public static final String TAG = "Reorder Fragment";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reorder_fragment, container, false);
        Button reorderBtn = (Button) view.findViewById(R.id.btn_reorder);
        // Applied after inflation so the button and texts inside the inflated view get the bold
        // font.
        ChangeTypeFace.overrideComfortaaBoldFont(getActivity(), view);
        reorderBtn.setOnClickListener(this);
        return view;
    }

    /**
     * The cast ties this fragment to HomeScreen: hosted in any other activity, a tap throws
     * ClassCastException.
     */
    @Override
    public void onClick(View v) {
        // The drawer's Reorder item runs the same reorder.
        ((HomeScreen) getActivity()).onNavigationDrawerItemSelected(2);
    }
}
