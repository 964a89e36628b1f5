/*
 * Shows the signed-in user's profile. Name, email and mobile come from shared preferences, and the
 * saved addresses come from an authorized Volley GET, and the screen opens edit screens with what
 * was loaded. onCreateView binds the views, takes the snack bar from the hosting HomeScreen and
 * builds the progress HUD, all before any load starts, because the loaders use them. Response
 * callbacks write the billing and shipping fields and the address ids. onClick reads those fields
 * when it starts an edit screen, so an edit screen gets whatever the most recent response stored.
 * Two more loaders fetch the selected payment address and then the selected shipping address, one
 * after the other.
 */
package com.branobex.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.branobex.R;
import com.branobex.activity.BillingAddressScreen;
import com.branobex.activity.ChangePassword;
import com.branobex.activity.HomeScreen;
import com.branobex.activity.PersonalDetailsScreen;
import com.branobex.app.MyApplication;
import com.rey.material.widget.SnackBar;
import com.branobex.utils.ChangeTypeFace;
import com.branobex.utils.ConnectionDetector;
import com.branobex.utils.SharedPrefs;
import com.branobex.utils.Utils;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description - This is used to display the profile information of the user logged in.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "Profile Screen";
    /**
     * Root of the visible content. It is hidden while offline, shown again once a load response
     * parses, and is the tree whose fonts are overridden.
     */
    private ScrollView totalLayout;
    private TextView changePasswordTv, logoutTv, editPersonalTv, editBillingTv, editShippingTv, generalDetailsTv, billingAddressTv, shippingAddressTv, profileName;
    /**
     * Built in onCreateView before getAddress can call show(). Each end path of a load dismisses
     * it: success, failure, the error listener, or showError.
     */
    private KProgressHUD progressBar;
    /**
     * Belongs to the hosting HomeScreen, so any other screen that uses that activity's snack bar
     * sees the visibility changes made here.
     */
    private SnackBar mSnackBar;
    private SharedPrefs preference;

    private View view;
    private LinearLayout shippingAddressLayout;
    /**
     * accessToken is sent as the Authorization header. address1 and address2 are the ids of the
     * first and second address from getAddress; they are "" when not found and "0" after a failed
     * load.
     */
    private String accessToken = "",  address1 = "",  address2 = "";
    private String paymentAddressId = "", shippingAddressId = "";
    /**
     * Read by onClick as intent extras. Each one stays "" until a response sets it, and later
     * responses overwrite it.
     */
    private String billingFirstName = "", billingOldNo = "", billingNewNo = "", billingStreetName = "", billingArea = "", billingCity = "", billingPostalCode = "", billingApartmentName = "";
    private String shippingFirstName = "", shippingOldNo = "", shippingNewNo = "", shippingStreetName = "", shippingArea = "", shippingCity = "", shippingPostalCode = "", shippingApartmentName = "";

    /**
     * Steps run in a fixed order: views, then preferences and snack bar, then the HUD, then text
     * from preferences, then the network load, because each step uses what the steps before it set
     * up.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.profile_fragment, container, false);
        loadViewComponents();
        loadInfoComponents();

        // Hides a snack bar that an earlier offline message may have left visible on the shared
        // activity.
        mSnackBar.setVisibility(View.GONE);
        // Cancellable, so the user can dismiss the spinner with back while a request is still
        // pending.
        progressBar = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("Please wait").setCancellable(true);

        // Must run before getAddress so that accessToken is filled in when the request headers are
        // built.
        getSharedPrefs();
        ChangeTypeFace.overrideComfortaaRegularFont(getActivity(), totalLayout);

        if (ConnectionDetector.isConnectingToInternet(getActivity())) {
            getAddress();
        } else {
            // Offline: no request is sent, and the content stays hidden behind the snack bar
            // message.
            setLayoutVisible();
        }

        changePasswordTv.setOnClickListener(this);
        editPersonalTv.setOnClickListener(this);
        editBillingTv.setOnClickListener(this);
        editShippingTv.setOnClickListener(this);
        logoutTv.setOnClickListener(this);

        return view;
    }

    //initialize the shared preferences and snack bar from the specified activities
    private void loadInfoComponents() {
        preference = new SharedPrefs(getActivity());
        // The host must be HomeScreen. Any other activity makes this cast throw a
        // ClassCastException.
        mSnackBar = ((HomeScreen) getActivity()).getSnackBar();
    }

    //this is used to set the values to profileName and generalDetailsTv from SharedPreferences...
    private void getSharedPrefs() {
        // A missing preference reads as "", so an unset token goes out as an empty Authorization
        // header.
        accessToken = preference.readPreferences(getActivity(), "access_token", "");
        String name = preference.readPreferences(getActivity(), "user_name", "");
        String lastName = preference.readPreferences(getActivity(), "user_last_name", "");
        String email = preference.readPreferences(getActivity(), "user_email", "");
        String mobile = preference.readPreferences(getActivity(), "user_mobile", "");

        profileName.setText(name);

        // Empty parts are skipped, along with their separators. For example, name "Sam", last name
        // "Lee", email "" and mobile "555" give "Sam Lee\n555". A missing first name with last
        // name "Lee" gives " Lee", with a leading space.
        StringBuilder personalDetails = new StringBuilder(name);
        if (!lastName.equalsIgnoreCase(""))
            personalDetails.append(" " + lastName);
        if (!email.equalsIgnoreCase(""))
            personalDetails.append("\n" + email);
        if (!mobile.equalsIgnoreCase(""))
            personalDetails.append("\n" + mobile);

        generalDetailsTv.setText("" + personalDetails.toString());
    }

    //initialize all the view components in the layout
    private void loadViewComponents() {
        // Each lookup depends on view, so this must run after inflate. A missing id would make the
        // later setters throw.
        totalLayout = (ScrollView) view.findViewById(R.id.totalLayout);
        changePasswordTv = (TextView) view.findViewById(R.id.changePassword);
        logoutTv = (TextView) view.findViewById(R.id.logoutTv);
        editPersonalTv = (TextView) view.findViewById(R.id.editPersonalTv);
        editBillingTv = (TextView) view.findViewById(R.id.editBillingTv);
        editShippingTv = (TextView) view.findViewById(R.id.editShippingTv);
        generalDetailsTv = (TextView) view.findViewById(R.id.generalDetails);
        billingAddressTv = (TextView) view.findViewById(R.id.billingAddress);
        shippingAddressTv = (TextView) view.findViewById(R.id.shippingAddress);
        profileName = (TextView) view.findViewById(R.id.profileName);
        shippingAddressLayout = (LinearLayout) view.findViewById(R.id.shippingAddressLayout);
    }

    //action performed when the user click any of the view component in the layout
    @Override
    public void onClick(View v) {

        // Each case matches one of the ids registered as a click target in onCreateView. Other ids
        // fall through and do nothing.
        switch (v.getId()) {
            case R.id.editPersonalTv:
                //redirecting to personalDetailsScreen where the user can edit his personal information
                Intent personalScreen = new Intent(getActivity(), PersonalDetailsScreen.class);
                startActivity(personalScreen);


                break;
            case R.id.editBillingTv:

                //redirecting to billingAddressScreen where the user can edit his billing address information
                Intent billingScreen = new Intent(getActivity(), BillingAddressScreen.class);
                // Values come from the most recent address response. Before any response arrives,
                // every extra is "".
                billingScreen.putExtra("firstName", billingFirstName);
                billingScreen.putExtra("oldNo", billingOldNo);
                billingScreen.putExtra("newNo", billingNewNo);
                billingScreen.putExtra("streetName", billingStreetName);
                billingScreen.putExtra("areaName", billingArea);
                billingScreen.putExtra("apartmentName", billingApartmentName);

                billingScreen.putExtra("city", billingCity);
                billingScreen.putExtra("postalCode", billingPostalCode);

                //the first address id is passed to update the respective address
                billingScreen.putExtra("addressId", address1);

                //used to mention the intent is from profileScreen
                billingScreen.putExtra("intentValue", "0");
                billingScreen.putExtra("pincodeConfirm", "no");
                startActivity(billingScreen);

                break;
            case R.id.editShippingTv:
                //redirecting to billingAddressScreen where the user can edit his shipping address information
                Intent shippingScreen = new Intent(getActivity(), BillingAddressScreen.class);
                // The same screen and the same extra keys as the billing case. Only the values and
                // the address id differ, so the target screen cannot tell the two cases apart from
                // the keys.
                shippingScreen.putExtra("firstName", shippingFirstName);
                shippingScreen.putExtra("oldNo", shippingOldNo);
                shippingScreen.putExtra("newNo", shippingNewNo);
                shippingScreen.putExtra("streetName", shippingStreetName);
                shippingScreen.putExtra("areaName", shippingArea);
                shippingScreen.putExtra("apartmentName", shippingApartmentName);

                shippingScreen.putExtra("city", shippingCity);
                shippingScreen.putExtra("postalCode", shippingPostalCode);

                //the second address id is passed to update the respective address
                shippingScreen.putExtra("addressId", address2);

                //used to mention the intent is from profileScreen
                shippingScreen.putExtra("intentValue", "0");
                shippingScreen.putExtra("pincodeConfirm", "no");
                startActivity(shippingScreen);

                break;
            case R.id.changePassword:
                //redirecting to ChangePassword screen where the user can change the password
                Intent changePwd = new Intent(getActivity(), ChangePassword.class);
                startActivity(changePwd);

                break;
            case R.id.logoutTv:
                ((HomeScreen) getActivity()).showDialog();

                break;
        }
    }

    /**
     * Description - setting the visibility of the components
     */
    private void setLayoutVisible() {
        // Hides the profile content and shows a single-line notice on the activity's shared snack
        // bar. It is used when offline at creation and when Volley reports NoConnectionError.
        totalLayout.setVisibility(View.GONE);
        mSnackBar.setVisibility(View.VISIBLE);
        mSnackBar.applyStyle(R.style.SnackBarSingleLine).text("Can't connect right now").actionText("CLOSE").duration(0).show();
    }

    /*
     *Description - this method is used to store all the address of the user to the textView's
     */
    private void getAddress() {
        // The spinner stays up until one of the callbacks below dismisses it.
        progressBar.show();
        String url = "https://shop.example/index.php?route=rest/account/address";

        // The response is read as an object where "success" chooses the branch. On success,
        // data.addresses maps keys to address objects. On failure, "error" holds a message.
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The response can arrive after the fragment is detached. Without this check, the
                // toasts and view updates would use a null activity.
                if (getActivity() == null) return;
                Log.e(TAG, "All Address Success -->" + response.toString());

                try {
                    // A missing "success" key throws JSONException, which goes to showError. The
                    // content stays hidden in that case.
                    boolean success = response.getBoolean("success");

                    if (success) {
                        // Cleared, as a failed load before may have left "0" in both.
                        address1 = "";
                        address2 = "";
                        editBillingTv.setText("Edit Details");
                        JSONObject dataObject = response.getJSONObject("data");
                        JSONObject addressJson = dataObject.getJSONObject("addresses");

                        // Keys are visited in the order keys() yields them. The first key fills
                        // the billing section, and every other key fills the shipping section.
                        Iterator<?> iter = addressJson.keys();
                        String key2 = "";
                        while (iter.hasNext()) {
                            String key1 = (String) iter.next();
                            Log.e("Key 1", "-->" + key1);
                            Object value = addressJson.get(key1);
                            Log.e("Value--->", "" + value);

                            //to get the first index value of the addresses list...
                            if (key2.equalsIgnoreCase("")) {
                                // key2 remembers the first key, so later keys take the shipping
                                // branch.
                                key2 = key1;
                                JSONObject valueJson = addressJson.getJSONObject(key1);

                                address1 = valueJson.getString("address_id");

                                billingFirstName = valueJson.getString("firstname");
                                billingOldNo = valueJson.getString("olddoorno");
                                billingNewNo = valueJson.getString("newdoorno");
                                billingStreetName = valueJson.getString("streetname");
                                billingArea = valueJson.getString("area");
                                billingCity = valueJson.getString("city");
                                billingPostalCode = valueJson.getString("postcode");
                                billingApartmentName = valueJson.getString("apartmentname");

                                // Example: firstname "Sam", olddoorno "12", newdoorno "4B", street
                                // "Main St", apartment "", area "North", city "Pune", postcode
                                // "411001" give "Sam\n12 4B\nMain St\nNorth\nPune\n411001". With
                                // olddoorno empty, the second line is "4B". With both door numbers
                                // empty, that line is blank.
                                StringBuilder paymentAddress = new StringBuilder(billingFirstName);
                                if (!billingOldNo.equalsIgnoreCase(""))
                                    paymentAddress.append("\n" + billingOldNo + " ");
                                else
                                    paymentAddress.append("\n");

                                if (!billingNewNo.equalsIgnoreCase(""))
                                    paymentAddress.append(billingNewNo + "");
                                if (!billingStreetName.equalsIgnoreCase(""))
                                    paymentAddress.append("\n" + billingStreetName + "");
                                if (!billingApartmentName.equalsIgnoreCase(""))
                                    paymentAddress.append("\n" + billingApartmentName + "");
                                if (!billingArea.equalsIgnoreCase(""))
                                    paymentAddress.append("\n" + billingArea + "");
                                if (!billingCity.equalsIgnoreCase(""))
                                    paymentAddress.append("\n" + billingCity + "");
                                if (!billingPostalCode.equalsIgnoreCase(""))
                                    paymentAddress.append("\n" + billingPostalCode + "");

                                billingAddressTv.setText("" + paymentAddress);

                                address1 = valueJson.getString("address_id");

                            } else if (!key1.equalsIgnoreCase(key2)) {
                                // Each extra key overwrites the shipping fields and address2. With
                                // three addresses, the shipping section shows the last key
                                // visited.
                                Log.e("Value 2--->", "" + value);

                                JSONObject value2Json = addressJson.getJSONObject(key1);

                                address2 = value2Json.getString("address_id");

                                shippingFirstName = value2Json.getString("firstname");
                                shippingOldNo = value2Json.getString("olddoorno");
                                shippingNewNo = value2Json.getString("newdoorno");
                                shippingStreetName = value2Json.getString("streetname");
                                shippingArea = value2Json.getString("area");
                                shippingCity = value2Json.getString("city");
                                shippingPostalCode = value2Json.getString("postcode");
                                shippingApartmentName = value2Json.getString("apartmentname");

                                StringBuilder shippingAddress = new StringBuilder(shippingFirstName);
                                if (!shippingOldNo.equalsIgnoreCase(""))
                                    shippingAddress.append("\n" + shippingOldNo + " ");
                                else
                                    shippingAddress.append("\n");

                                if (!shippingNewNo.equalsIgnoreCase(""))
                                    shippingAddress.append(shippingNewNo + "");
                                if (!shippingStreetName.equalsIgnoreCase(""))
                                    shippingAddress.append("\n" + shippingStreetName + "");
                                if (!shippingApartmentName.equalsIgnoreCase(""))
                                    shippingAddress.append("\n" + shippingApartmentName + "");
                                if (!shippingArea.equalsIgnoreCase(""))
                                    shippingAddress.append("\n" + shippingArea + "");
                                if (!shippingCity.equalsIgnoreCase(""))
                                    shippingAddress.append("\n" + shippingCity + "");
                                if (!shippingPostalCode.equalsIgnoreCase(""))
                                    shippingAddress.append("\n" + shippingPostalCode + "");

                                shippingAddressTv.setText("" + shippingAddress);
                            }
                        }

                        // address2 stays "" when the map held fewer than two entries. The shipping
                        // slot then offers "Add Address", and the edit screen gets an empty
                        // addressId.
                        if (address2.equalsIgnoreCase("")) {
                            shippingAddressLayout.setVisibility(View.VISIBLE);
                            shippingAddressTv.setText("No Address found");
                            editShippingTv.setText("Add Address");
                        } else {
                            editShippingTv.setText("Edit Details");
                            shippingAddressLayout.setVisibility(View.VISIBLE);
                        }

                        progressBar.dismiss();

                    } else {
                        // On a server-reported failure, the error text takes the billing slot and
                        // both buttons switch to adding. Both ids become "0", so the edit screens
                        // receive "0" as addressId.
                        progressBar.dismiss();
                        String error = response.getString("error");
                        billingAddressTv.setText(error + "");

                        editShippingTv.setText("Add Address");
                        editBillingTv.setText("Add Address");

                        address1 = "0";
                        address2 = "0";
                    }

                    // Shown on both server branches, but not after a JSONException, which leaves
                    // the earlier visibility unchanged.
                    totalLayout.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    e.printStackTrace();
                    showError();

                    Log.e(TAG, "-->" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                // A null networkResponse means no HTTP reply arrived. A timeout shows a toast, no
                // connection shows the offline snack bar, and any other such error is only logged.
                if (error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        // Show timeout error message
                        Utils.showToast(getActivity(), "Connection Timed Out");
                    } else if (error instanceof NoConnectionError)
                        setLayoutVisible();
                } else {
                    // The server answered with an error status, so the user gets a generic retry
                    // message.
                    Utils.showToast(getActivity(), "Something went wrong, Please try again later");
                }

                progressBar.dismiss();

                Log.e(TAG, "-->" + error.toString());

            }
        }) {
            // Volley asks for the headers when it sends the request, so the current accessToken
            // value is used then.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);

                return headers;
            }
        };

        // A 30,000 ms timeout with 0 retries means one attempt. A slow server surfaces as
        // TimeoutError after about 30 seconds.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        postRequest.setRetryPolicy(policy);

        // Queued on the shared application request queue. The callbacks run later on the main
        // thread, after this method has returned.
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Description - This method is used to get payment Address
     */
    private void getBillingAddress() {
        // Fetches the payment address the server has marked as selected. data.address_id names it,
        // and data.addresses is an array searched for the entry with that id.
        String url = "https://shop.example/index.php?route=rest/payment_address/paymentaddress";
        Log.e(TAG, "Payment URL -->" + url);

        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) return;
                Log.e(TAG, "Get Payment Address Success -->" + response.toString());

                try {
                    boolean success = response.getBoolean("success");

                    if (success) {
                        JSONObject dataObject = response.getJSONObject("data");

                        // The selected id. Only the array entry whose address_id matches it,
                        // ignoring case, fills the billing fields. If nothing matches, the fields
                        // and text keep their earlier values.
                        paymentAddressId = dataObject.getString("address_id");

                        JSONArray addresses = dataObject.getJSONArray("addresses");

                        String addressStr = addresses.toString();

                        Log.e("Key Value 1-->", "" + addressStr);

                        for (int i = 0; i < addresses.length(); i++) {
                            JSONObject singleArr = addresses.getJSONObject(i);

                            if (paymentAddressId.equalsIgnoreCase(singleArr.getString("address_id"))) {
                                billingFirstName = singleArr.getString("firstname");
                                billingOldNo = singleArr.getString("olddoorno");
                                billingNewNo = singleArr.getString("newdoorno");
                                billingStreetName = singleArr.getString("streetname");
                                billingArea = singleArr.getString("area");
                                billingCity = singleArr.getString("city");
                                billingPostalCode = singleArr.getString("postcode");
                                billingApartmentName = singleArr.getString("apartmentname");

                                // This layout differs from getAddress. The old number starts a new
                                // line, and the new number follows after a space. With olddoorno
                                // empty, " 4B" joins the name line, giving "Sam 4B".
                                StringBuilder paymentAddress = new StringBuilder(billingFirstName);
                                if (!billingOldNo.equalsIgnoreCase(""))
                                    paymentAddress.append("\n" + billingOldNo);
                                if (!billingNewNo.equalsIgnoreCase(""))
                                    paymentAddress.append(" " + billingNewNo);
                                if (!billingStreetName.equalsIgnoreCase(""))
                                    paymentAddress.append("\n" + billingStreetName);
                                if (!billingApartmentName.equalsIgnoreCase(""))
                                    paymentAddress.append("\n" + billingApartmentName);
                                if (!billingArea.equalsIgnoreCase(""))
                                    paymentAddress.append("\n" + billingArea);
                                if (!billingCity.equalsIgnoreCase(""))
                                    paymentAddress.append("\n" + billingCity);
                                if (!billingPostalCode.equalsIgnoreCase(""))
                                    paymentAddress.append("\n" + billingPostalCode);

                                billingAddressTv.setText("" + paymentAddress);
                            }
                        }

                        // The shipping request starts only after this response is handled, so the
                        // two loads run one after the other. A JSONException or network error here
                        // stops the chain before the shipping request.
                        getDeliveryAddress();
                    } else {
                        // Sets the billing slot to the error text, then goes on to the shipping
                        // request anyway.
                        String error = response.getString("error");
                        billingAddressTv.setText(error + "");

                        editShippingTv.setText("Add Address");

                        getDeliveryAddress();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showError();

                    Log.e(TAG, "-->" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network failure ends the chain here with a generic toast. The spinner is
                // dismissed if it was showing.
                if (getActivity() == null) return;
                showError();

                Log.e(TAG, "-->" + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);

                return headers;
            }
        };

        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        postRequest.setRetryPolicy(policy);

        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Description - This method is used to get shipping address
     */
    private void getDeliveryAddress() {
        // Last step of the payment-then-shipping chain. It searches data.addresses for the entry
        // matching data.address_id, then dismisses the spinner and shows the content.
        String url = "https://shop.example/index.php?route=rest/shipping_address/shippingaddress";
        Log.e(TAG, "Shipping URL-->" + url);

        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() == null) return;
                        try {
                            Log.e(TAG, "Shipping Address-->" + response.toString());

                            boolean success = response.getBoolean("success");
                            if (success) {
                                JSONObject dataObject = response.getJSONObject("data");

                                // If no array entry matches this id, the shipping fields and text
                                // stay as the earlier load left them.
                                shippingAddressId = dataObject.getString("address_id");

                                JSONArray addresses = dataObject.getJSONArray("addresses");

                                for (int i = 0; i < addresses.length(); i++) {
                                    JSONObject singleArr = addresses.getJSONObject(i);

                                    if (shippingAddressId.equalsIgnoreCase(singleArr.getString("address_id"))) {

                                        shippingFirstName = singleArr.getString("firstname");
                                        shippingOldNo = singleArr.getString("olddoorno");
                                        shippingNewNo = singleArr.getString("newdoorno");
                                        shippingStreetName = singleArr.getString("streetname");
                                        shippingArea = singleArr.getString("area");
                                        shippingCity = singleArr.getString("city");
                                        shippingPostalCode = singleArr.getString("postcode");
                                        shippingApartmentName = singleArr.getString("apartmentname");

                                        // Both door numbers go on the name line here. For example,
                                        // "Sam", "12", "4B", "Main St" give "Sam 12 4B\nMain St",
                                        // then area, city and postcode on their own lines when
                                        // present.
                                        StringBuilder paymentAddress = new StringBuilder(shippingFirstName);
                                        if (!shippingOldNo.equalsIgnoreCase(""))
                                            paymentAddress.append(" " + shippingOldNo);
                                        if (!shippingNewNo.equalsIgnoreCase(""))
                                            paymentAddress.append(" " + shippingNewNo);
                                        if (!shippingStreetName.equalsIgnoreCase(""))
                                            paymentAddress.append("\n" + shippingStreetName);
                                        if (!shippingApartmentName.equalsIgnoreCase(""))
                                            paymentAddress.append("\n" + shippingApartmentName);
                                        if (!shippingArea.equalsIgnoreCase(""))
                                            paymentAddress.append("\n" + shippingArea);
                                        if (!shippingCity.equalsIgnoreCase(""))
                                            paymentAddress.append("\n" + shippingCity);
                                        if (!shippingPostalCode.equalsIgnoreCase(""))
                                            paymentAddress.append("\n" + shippingPostalCode);

                                        shippingAddressTv.setText("" + paymentAddress);
                                    }
                                }

                                // Ends the progress shown for the whole chain.
                                progressBar.dismiss();
                            } else {
                                String error = response.getString("error");
                                shippingAddressTv.setText(error + "");
                                editBillingTv.setText("Add Address");

                                progressBar.dismiss();
                            }

                            // Shown on both server branches, but not when parsing throws.
                            totalLayout.setVisibility(View.VISIBLE);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showError();

                            Log.e(TAG, "-->" + e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                Log.e(TAG, "-->" + error.toString());
                showError();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);

                return headers;
            }
        };

        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        postRequest.setRetryPolicy(policy);

        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    //this method is used to show the error message to the user
    private void showError() {
        // Shared failure path for parse errors and chain errors. It ends the spinner and shows a
        // generic toast, and leaves the content visibility as it was.
        progressBar.dismiss();

        Utils.showToast(getActivity(), "Something went wrong, Please try again later");
    }

    //this will be called every time when user revisiting this screen so, that it sets the updated values...
    @Override
    public void onResume() {
        // Runs after onCreateView on first display and again on each return, for example from an
        // edit screen. Unlike onCreateView, it reloads with no connectivity check, so an offline
        // reload ends in the error listener. The preference text is refreshed as well.
        super.onResume();
        getAddress();
        getSharedPrefs();
    }

}
