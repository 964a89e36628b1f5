package com.branobex.drawerinterface;

/**
 * Receives the position of the drawer item the user selected.
 */
public interface NavigationDrawerCallbacks {

    /**
     * Called when an item in the navigation drawer is selected.
     */
    void onNavigationDrawerItemSelected(int position);
}
