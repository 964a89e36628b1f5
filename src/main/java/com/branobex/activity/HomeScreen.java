/*
 * Runs the main shopping screen. It has a toolbar with reorder and cart action items, a navigation
 * drawer whose selections swap fragments in one container, and a first-run showcase tour. Session
 * values such as the access token, the first-login flag and the showcase flag are read from
 * SharedPrefs, and the drawer, the menu and the tour all branch on them. Two POST requests send
 * the stored token as the Authorization header. One re-adds the last order to the cart and then
 * opens the cart fragment; the other logs out, clears preferences and returns to sign-in.
 * replaceFragment keys the back stack by fragment class name, so choosing a screen already on the
 * stack pops back to it instead of adding a duplicate.
 */
package com.branobex.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.balysv.materialmenu.MaterialMenuDrawable;
import com.branobex.R;
import com.branobex.app.MyApplication;
import com.branobex.drawerinterface.NavigationDrawerCallbacks;
import com.branobex.fragment.CartFragment;
import com.branobex.fragment.NavigationDrawerFragment;
import com.branobex.fragment.OrderHistoryFragment;
import com.branobex.fragment.ProductListFragment;
import com.branobex.fragment.ProfileFragment;
import com.branobex.fragment.ReOrderFragment;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.SnackBar;
import com.branobex.utils.ChangeTypeFace;
import com.branobex.utils.SharedPrefs;
import com.branobex.utils.Utils;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.branobex.view.ViewTargets;
import com.branobex.view.transition.TransitionHelper;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.mikepenz.actionitembadge.library.utils.BadgeStyle;
import com.mikepenz.actionitembadge.library.utils.NumberUtils;
import com.mikepenz.actionitembadge.library.utils.UIUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the drawer's selection callback and as the showcase's click listener, so tour button
 * taps arrive in onClick.
 */
public class HomeScreen extends TransitionHelper.BaseActivity implements NavigationDrawerCallbacks, View.OnClickListener {
    private static final String TAG ="Home Screen" ;
    private Toolbar mToolbar;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private SnackBar mSnackBar;
    /**
     * Set by the first back press at the root screen and cleared by a delayed runnable 2000 ms
     * later.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private SharedPrefs preference;
    private BadgeStyle style;
    /**
     * Last state recorded by animateHomeIcon; it starts null, so the first call with any state
     * returns true.
     */
    private MaterialMenuDrawable.IconState currentIconState;
    private KProgressHUD progressBar;
    /**
     * Read in onCreate only, unlike the flags, which onResume reads again; it is sent as the raw
     * Authorization header value.
     */
    private String accessToken = "";
    private String addressId = "";
    /**
     * Empty means the tour has not been completed; "1" in firstTimeLogin sends home to the product
     * list and blocks reorder.
     */
    private String showIntro = "";
    private String firstTimeLogin = "";
    private ShowcaseView showcaseView;
    /**
     * Tour step index used by onClick: 0, 1 and 2 are steps, and after the last step it becomes 3,
     * which matches no case.
     */
    private int counter = 0;
   /**
    * Both targets are created in onCreateOptionsMenu and look up their menu view only when
    * getPoint is called, because the action views exist only after the menu is inflated.
    */
   private Target reOrderTarget;
    private Target cartTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
        style = ActionItemBadge.BadgeStyles.DARK_GREY.getStyle();
        setContentView(R.layout.activity_main);
        preference = new SharedPrefs(this);
        // Non-cancellable spinner shown for the whole reorder request, so the user cannot act
        // while it runs.
        progressBar = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setCancellable(false);
        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);
        // The default title is hidden because the layout's own toolbar_title TextView, restyled
        // below, shows the title instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false); //for removing title
        TextView toolbar_title = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.fragment_drawer);
        mSnackBar = (SnackBar) findViewById(R.id.main_sn);

        ChangeTypeFace.overrideComfortaaBoldFont(this,toolbar_title);
        // Runs after setSupportActionBar because the drawer is wired to the same toolbar that now
        // acts as the action bar.
        mNavigationDrawerFragment.setup(R.id.fragment_drawer, (DrawerLayout) findViewById(R.id.drawer), mToolbar);

        String userName = preference.readPreferences(HomeScreen.this,"user_name","");
        String userMobile =preference.readPreferences(HomeScreen.this,"user_mobile","");
        accessToken = preference.readPreferences(HomeScreen.this,"access_token","");
        addressId =preference.readPreferences(HomeScreen.this,"user_address","");
        firstTimeLogin = preference.readPreferences(HomeScreen.this,"first_login","");
        showIntro = preference.readPreferences(HomeScreen.this,"pref_showcase","");
        Log.e("First Login-->",""+firstTimeLogin);

        try {
            // Throws MissingViewException when the toolbar's navigation button cannot be found;
            // the catch then leaves showcaseView null and no tour is built.
            ViewTarget navigationButtonViewTarget = ViewTargets.navigationButtonViewTarget(mToolbar);
            // Shows the tour only while pref_showcase is empty; the last tour step saves
            // "showcase", so later launches skip this block.
            if (showIntro.equalsIgnoreCase("")) {
                showcaseView = new ShowcaseView.Builder(this)
                        .withMaterialShowcase()
                        .setStyle(R.style.CustomShowcaseTheme)
                        .setTarget(navigationButtonViewTarget)
                        .setOnClickListener(this)
                        .build();
                showcaseView.setContentTitle("Menu");
                showcaseView.setContentText("Browse the app's extended features for a hassle-free shopping experience");
                showcaseView.setButtonText(getString(R.string.next));
            }
        }catch (ViewTargets.MissingViewException e){
            e.printStackTrace();
        }
        mNavigationDrawerFragment.setUserData(userName,userMobile);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Reads name, mobile and both flags again, so values saved while paused reach the drawer
        // header and the menu and drawer branching; accessToken and addressId are not reloaded
        // here.
        preference = new SharedPrefs(this);
        String userName = preference.readPreferences(HomeScreen.this,"user_name","");
        String userMobile =preference.readPreferences(HomeScreen.this,"user_mobile","");
        firstTimeLogin = preference.readPreferences(HomeScreen.this,"first_login","");
        showIntro = preference.readPreferences(HomeScreen.this, "pref_showcase", "");
        Log.e("Resume First Login-->",""+firstTimeLogin);
        mNavigationDrawerFragment.setUserData(userName,userMobile);
    }

    @Override
    protected void onPause(){
        super.onPause();
        overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
       // Drawer positions: 0 home, 1 product list, 2 reorder into cart, 3 order history, 4
       // profile, 5 logout confirmation.
       switch (position){
           case 0:
               Fragment fragment;
               Log.e("First Login-->",""+firstTimeLogin);
               // A first-login value of "1" shows the product list and anything else shows the
               // reorder screen; each branch breaks, so control never falls into case 1.
               if(firstTimeLogin.equalsIgnoreCase("1")){
                   Log.e("Home Screen1st Login-->",""+firstTimeLogin);
                   // An existing instance found by tag is reused; otherwise a new one is created,
                   // and replaceFragment decides whether to pop or commit.
                   fragment = getFragmentManager().findFragmentByTag("Product List Fragment");
                   if(fragment == null) {
                       fragment = new ProductListFragment();
                   }
                   replaceFragment(fragment);
                   break;
               }else {
                   Log.e("Home Screen2nd First-->",""+firstTimeLogin);
               Fragment reOrderFrag = getFragmentManager().findFragmentByTag("Reorder Fragment");
               if(reOrderFrag == null){
                   reOrderFrag = new ReOrderFragment();
               }
               replaceFragment(reOrderFrag);
               break;
           }
           case 1:
               fragment = getFragmentManager().findFragmentByTag("Product List Fragment");
               if(fragment == null){
                   fragment = new ProductListFragment();
               }
               replaceFragment(fragment);
               break;
           case 2:
               Log.e("Address Id-->",""+addressId);
               // The reorder request is sent only when the first-login flag is not "1"; otherwise
               // the user gets a toast explaining there is no order to repeat.
               if(firstTimeLogin.equalsIgnoreCase("1")){
                   Utils.showToast(HomeScreen.this,"Aw! Snap! That doesn't work that way. Either you have no previous orders or it is still in transit.");
               }else{
                   addProductToCart();
               }
               break;
           case 3:
               fragment = getFragmentManager().findFragmentByTag("Order History Fragment");
               if(fragment == null){
                   fragment = new OrderHistoryFragment();
               }
               replaceFragment(fragment);
               break;
           case 4:
               fragment = getFragmentManager().findFragmentByTag("Profile Screen");
               if(fragment == null){
                   fragment = new ProfileFragment();
               }
               replaceFragment(fragment);
               break;
           case 5:
               showDialog();
               break;
       }
    }

    public void replaceFragment(Fragment fragment){
        // The class name is the back-stack key, for example com.branobex.fragment.CartFragment, so
        // each screen type has at most one entry.
        String backStateName =  fragment.getClass().getName();
        Log.e("Back Stack Name","-->"+backStateName);
        // With flag 0, everything above the named entry is popped and that entry is left on top.
        // With stack [ProductList, Cart, Profile], choosing Cart pops Profile and returns true,
        // and the passed instance goes unused.
        boolean fragmentPopped = getFragmentManager().popBackStackImmediate(backStateName, 0);
        Log.e("Fragment Popped Up", "-->" + fragmentPopped);
        if (!fragmentPopped){ //fragment not in back stack, create it.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Commits only when no entry for this class exists; the named entry is what the pop
            // above looks for next time.
            ft.replace(R.id.container, fragment);
            ft.addToBackStack(backStateName);
            ft.commit();
        }
    }

    /**
     * Reloads the first-login flag that the drawer and menu branch on, for callers outside this
     * class.
     */
    public void refreshPreference(){
        preference = new SharedPrefs(this);
        preference.readPreferences(HomeScreen.this,"user_name","");
        preference.readPreferences(HomeScreen.this,"user_mobile","");
        firstTimeLogin = preference.readPreferences(HomeScreen.this,"first_login","");
        Log.e("Refreshing Prefs","-->"+firstTimeLogin);
    }

    private void logout(){
        RequestQueue queue = MyApplication.getInstance().getRequestQueue();
        // Expects a JSON body with a boolean success. True clears the session via nextScreen,
        // false or a network error shows a toast, and a body that cannot be parsed only prints a
        // stack trace.
        StringRequest sr = new StringRequest(Request.Method.POST,"https://shop.example/index.php?route=rest/logout/logout", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean success = jsonObject.getBoolean("success");
                    if(success){
                       nextScreen();
                    }else{
                        Utils.showToast(HomeScreen.this,"Please try again later");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showToast(HomeScreen.this,"Please try again later");
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("Content-Type","application/json");
                // The token is sent exactly as stored, with no scheme prefix added.
                params.put("Authorization",accessToken);
                return params;
            }
        };
        queue.add(sr);
    }

    private void nextScreen(){
        // Clears saved preferences before starting sign-in; finish removes this activity, so back
        // cannot return to the logged-out screen.
        preference.clearPrefsValue();
        Intent signInActivity = new Intent(this,SignInScreen.class);
        startActivity(signInActivity);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Order of back handling: close an open drawer first, then pop a fragment, and only at the
        // root use the double-tap exit.
        if (mNavigationDrawerFragment.isDrawerOpen())
            mNavigationDrawerFragment.closeDrawer();
        else {
            Log.e("fragmentStack --->", "" + getFragmentManager().getBackStackEntryCount());
            //fragmentStack has at least 2 items
            if (getFragmentManager().getBackStackEntryCount() > 1) {
                Log.e("fragmentStack --->", "Previous List");
                getFragmentManager().popBackStack();
            } else {
                // A second press inside the 2000 ms window calls the default back handling; a
                // later press starts the window again.
                if (doubleBackToExitPressedOnce) {
                    super.onBackPressed();
                    return;
                }
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "Tap back once more to exit.", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean b;
        // Action items are inflated only while the drawer is closed; with it open, the default
        // menu handling applies.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.menu_splash_screen, menu);
            reOrderTarget = new Target() {
                @Override
                public Point getPoint() {
                    return new ViewTarget(mToolbar.findViewById(R.id.reorder)).getPoint();
                }
            };
            cartTarget = new Target() {
                @Override
                public Point getPoint() {
                    return new ViewTarget(mToolbar.findViewById(R.id.item_samplebadge)).getPoint();
                }
            };
            // The cart count is stored as a string defaulting to "0" and parsed here;
            // Integer.parseInt throws NumberFormatException for non-numeric text.
            int count = Integer.parseInt(preference.readPreferences(this, "user_cart_count", "0"));
               if (count == 0) {
                ActionItemBadge.update(this, menu.findItem(R.id.item_samplebadge), ContextCompat.getDrawable(this, R.mipmap.ic_cart_outline), style, NumberUtils.formatNumber(count));
            } else {
                ActionItemBadge.update(this, menu.findItem(R.id.item_samplebadge), ContextCompat.getDrawable(this, R.mipmap.ic_cart_outline), style, NumberUtils.formatNumber(count));
            }
            b = true;
        }else {
            b = super.onCreateOptionsMenu(menu);
        }
        return b;
    }

    public void updateCartIcon() {
        // Invalidating forces onCreateOptionsMenu to run again, which rereads user_cart_count and
        // redraws the badge.
        invalidateOptionsMenu();
    }

    public SnackBar getSnackBar() {
        return mSnackBar;
    }

    public void showDialog() {
        final SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                // logout only queues the request; the dialog is dismissed at once and the result
                // arrives later in its listener.
                logout();
                super.onPositiveActionClicked(fragment);
            }
            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };
        builder.message("Are you sure you want to Logout ?")
                .title("Logout")
                .positiveAction("OK")
                .negativeAction("CANCEL");
        DialogFragment fragment = DialogFragment.newInstance(builder);
        // Dialogs use the support fragment manager, while content fragments and their back stack
        // use getFragmentManager, so the two never share a stack.
        fragment.show(getSupportFragmentManager(), null);
    }

    /**
     * Returns true and records the state only when it differs; calling with the same state twice
     * returns true and then false.
     */
    public boolean animateHomeIcon(MaterialMenuDrawable.IconState iconState) {
        if (currentIconState == iconState)
            return false;
        this.currentIconState = iconState;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.reorder:
                // Both action items do nothing until the tour is finished, so taps on highlighted
                // items during the tour do not navigate.
                if(!showIntro.equalsIgnoreCase("")) {
                    if (firstTimeLogin.equalsIgnoreCase("1")) {
                        Utils.showToast(HomeScreen.this, "Aw! Snap! That doesn't work that way. Either you have no previous orders or it is still in transit.");
                    } else {
                        addProductToCart();

                    }
                }
                break;
            case R.id.item_samplebadge:
                if(!showIntro.equalsIgnoreCase("")) {
                    Fragment fragment = getFragmentManager().findFragmentByTag("Cart Screen");
                    if (fragment == null) {
                        fragment = new CartFragment();
                    }
                    replaceFragment(fragment);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Shows whatever dialog the builder describes and returns an empty string at once; any chosen
     * value must come through the builder's own callbacks.
     */
    public String showCalender1(final Dialog.Builder builder){
        String string = "";
        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getSupportFragmentManager(), null);
        return  string;
    }

    private void addProductToCart(){
        // The HUD is dismissed on every path below: success, failure flag, parse error and network
        // error.
        progressBar.show();
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, "https://shop.example/index.php?route=rest/order/orders",
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.e("Reorder Success --->",""+response.toString());
                            try {
                                // True means the last order was copied into the cart, so the cart
                                // screen opens; false shows the same no-previous-order toast as
                                // the first-login check.
                                boolean success = response.getBoolean("success");
                                if(success){
                                    Utils.showToast(HomeScreen.this,"You have added item to your shopping cart");
                                    Fragment fragment = getFragmentManager().findFragmentByTag("Cart Screen");
                                  if(fragment == null){
                                      fragment = new CartFragment();
                                  }
                                    replaceFragment(fragment);
                                }else{
                                    Utils.showToast(HomeScreen.this,"Aw! Snap! That doesn't work that way. Either you have no previous orders or it is still in transit.");
                                }
                                progressBar.dismiss();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                progressBar.dismiss();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressBar.dismiss();

                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", accessToken);
                    return headers;
                }
            };
            // Uses a 30000 ms timeout with 0 retries and a 1.0 backoff multiplier, so the request
            // is attempted exactly once.
            int socketTimeout = 30000;//30 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
            postRequest.setRetryPolicy(policy);
            MyApplication.getInstance().addToRequestQueue(postRequest);

        }

    @Override
    public void onClick(final View v) {
        // Each tour tap moves one step: 0 highlights reorder, 1 highlights the cart, 2 hides the
        // tour and saves the flag. A tap while the drawer is open only closes it and leaves
        // counter unchanged, so the same step repeats.
        switch (counter){
            case 0:
                if(mNavigationDrawerFragment.isDrawerOpen()) {
                    mNavigationDrawerFragment.closeDrawer();
                    break;
                }
                else {
                    counter++;
                    showcaseView.setShowcase(reOrderTarget,true);
                    showcaseView.setStyle(R.style.CustomShowcaseTheme);
                    showcaseView.setContentTitle("Reorder");
                    showcaseView.setButtonText(getString(R.string.next));
                    showcaseView.setContentText("Save time by proceeding with your last order in just one click!");
                    break;
                }
            case 1:
              if(mNavigationDrawerFragment.isDrawerOpen()) {
                    mNavigationDrawerFragment.closeDrawer();
                    break;
                }
                else {
                    counter++;
                    showcaseView.setShowcase(cartTarget, true);
                    showcaseView.setStyle(R.style.CustomShowcaseTheme);
                    showcaseView.setContentTitle("My Cart");
                    showcaseView.setContentText("Take a look at the items you had added to your cart");
                    showcaseView.setButtonText(getString(R.string.close));
                    break;
                }
                // showIntro is reread after this step even when the tap only closed the drawer; it
                // becomes non-empty only after the hide branch has saved the flag.
                case 2:
                 if(mNavigationDrawerFragment.isDrawerOpen()){
                    mNavigationDrawerFragment.closeDrawer();
                }else {
                    counter++;
                    showcaseView.hide();
                    preference.savePreferences(this, "pref_showcase", "showcase");
                }

                showIntro = preference.readPreferences(HomeScreen.this, "pref_showcase", "");

                break;
        }
    }

}
