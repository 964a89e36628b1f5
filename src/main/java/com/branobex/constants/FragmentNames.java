/*
 * Holds shared string constants: preference-style key names, a fragment tag and two prompt texts.
 */
package com.branobex.constants;

public class FragmentNames {

    /**
     * The only non-final field here, so any code can reassign it at runtime and every reader sees
     * the latest value.
     */
    public static String ACTIVITY_BACK = "";
    public static final String PREFS_SHOWCASE = "pref_showcase";

    public static final String FRAGMENT_HOME_ = "fragment_default";

    /**
     * Back-press and logout confirmation texts.
     */
    public static final String BACK_KEY_MSG = "Tap back once more to exit.";
    public static final String LOGOUT = "Are you sure you want to Logout ?";

    /**
     * Key names for sign-in state, session, user profile fields, saved address id, cart count and
     * access token.
     */
    public static final String PREFS_FIRST_LOGIN = "first_login";
    public static final String PREFS_FIRST_SCREEN = "first_screen";
    public static final String PREFS_IS_SIGNED_IN = "sign_in";
    public static final String PREFS_IS_LOADED = "data_loaded";
    public static final String PREFS_SESSION = "session";
    public static final String PREFS_USERNAME = "user_name";
    public static final String PREFS_EMAIL = "user_email";
    public static final String PREFS_USER_LAST_NAME = "user_last_name";
    public static final String PREFS_MOBILE = "user_mobile";
    public static final String PREFS_ADDRESS = "user_address";
    public static final String PREFS_PREVIOUS_ADDRESS_ID = "previous_address_id";
    public static final String PREFS_CART_COUNT = "user_cart_count";
    public static final String PREFS_ACCESS_TOKEN = "access_token";

}
