/*
 * Navigation drawer fragment that lists the screens from a string array, highlights the tapped
 * row, closes the drawer and reports the position to the hosting activity through
 * NavigationDrawerCallbacks. The host must implement that interface. It must also call setup with
 * its DrawerLayout before any selection runs, because selecting closes the drawer through the
 * layout that setup stores. On a first creation the fragment selects item 0 itself, posted to the
 * main thread's queue.
 */
package com.branobex.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.branobex.R;
import com.branobex.drawerinterface.NavigationDrawerCallbacks;
import com.branobex.utils.ChangeTypeFace;

/**
 * The navigation drawer: the user's name and mobile over the list of screens. A tap on an item
 * closes the drawer and hands its position to the activity.
 */
public class NavigationDrawerFragment extends Fragment {
    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private TextView userNameTv, userMobileTv;
    private ListView drawerList;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException at attach if the host does not implement
        // NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        userNameTv = (TextView) view.findViewById(R.id.drawerUserName);
        userMobileTv = (TextView) view.findViewById(R.id.drawerUserMobile);
        drawerList = (ListView) view.findViewById(R.id.drawerList);
        // Positions passed to the callback are indexes into R.array.drawer_items, so reordering
        // the array changes which screen each position opens.
        drawerList.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.drawer_row, R.id.drawerItemTv,
                getResources().getStringArray(R.array.drawer_items)));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectItem(position);
            }
        });
        ChangeTypeFace.overrideComfortaaBoldFont(getActivity(), view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Posted so that it runs once the activity's onCreate has read the prefs that item 0 depends
        // on, and outside the fragment manager's own transaction.
        if (savedInstanceState == null) {
            // Guarded so that a restored fragment, whose saved state is non-null, does not select
            // item 0 again.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    selectItem(0);
                }
            });
        }
    }

    /**
     * fragmentId is the id of this fragment's container in the activity layout; isDrawerOpen later
     * checks that view.
     */
    public void setup(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // invalidateOptionsMenu makes the activity rebuild its menu for the new drawer
                // state.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(drawerToggle);
        // syncState sets the toolbar icon to match whether the drawer is open right now.
        drawerToggle.syncState();
    }

    private void selectItem(int position) {
        // Checks the row so the list shows it as selected.
        drawerList.setItemChecked(position, true);
        closeDrawer();
        mCallbacks.onNavigationDrawerItemSelected(position);
    }

    /**
     * Needs onCreateView to have run, since it writes to the header text views.
     */
    public void setUserData(String userName, String userMobile) {
        userNameTv.setText(userName);
        userMobileTv.setText(userMobile);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }
}
