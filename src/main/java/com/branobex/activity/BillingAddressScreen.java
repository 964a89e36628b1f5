/*
 * Edits or adds a billing address, prefilling the form from the launching intent and checking
 * service availability for the entered pin code against a REST endpoint. onCreate wires the views
 * and a text watcher; when the pin code reaches six characters, getAreaAvailability posts it and
 * records the answer in addressAvail. The update button runs validation, which stops at the first
 * bad field and calls updateProfileDetails only when the device is online and addressAvail is
 * true. updateProfileDetails sends PUT for a known address id and POST otherwise, then either
 * finishes quietly or returns a result to the caller.
 */
package com.branobex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.branobex.R;
import com.branobex.app.MyApplication;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;
import com.branobex.utils.ChangeTypeFace;
import com.branobex.utils.ConnectionDetector;
import com.branobex.utils.SharedPrefs;
import com.branobex.utils.Utils;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for adding or editing the billing address
 */
public class BillingAddressScreen extends AppCompatActivity implements View.OnClickListener{

    private static final String TAG = "Billing Address";
    private Toolbar mToolBar;
    private RelativeLayout totalLayout;
    /**
     * lastNameEdt is filled with "Mr" and hidden in onCreate, so the last-name check in validation
     * passes and "Mr" is sent as the last name.
     */
    private EditText  nameEdt, lastNameEdt, oldDoorNoEdt, newDoorNoEdt,streetNameEdt, areaNameEdt, apartmentNameEdt, locationEdt, postCodeEdt;
    private KProgressHUD progressBar;
    private Button updateBtn;
    private SharedPrefs preference;
    /**
     * accessToken is read from preferences and sent as the Authorization header; addressId and
     * intentValue end up holding the launching intent's extras.
     */
    private String accessToken = "", addressId = "", intentValue ="";
    /**
     * Gate read by validation before saving: true from onCreate on, and changed only by the
     * outcome of the last pin code availability check.
     */
    private boolean addressAvail = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        setContentView(R.layout.activity_billing_address);

        loadViewComponents();
        loadInitialComponents();
        setToolBar();
        // Starts true, so an unchanged prefilled pin code can be saved without a fresh
        // availability check.
        addressAvail = true;
        accessToken = preference.readPreferences(BillingAddressScreen.this, "access_token", "");
        String name = preference.readPreferences(BillingAddressScreen.this, "user_name", "");
        addressId = preference.readPreferences(BillingAddressScreen.this, "user_address", "");
        Log.e("Address Id--->", ""+addressId);

        Intent intent = getIntent();
        lastNameEdt.setText("Mr");
        lastNameEdt.setVisibility(View.GONE);
        String nameStr = intent.getStringExtra("firstName");
        String oldNo = intent.getStringExtra("oldNo");
        String newNo = intent.getStringExtra("newNo");
        String streetName = intent.getStringExtra("streetName");
        String areaName = intent.getStringExtra("areaName");
        String apartmentName = intent.getStringExtra("apartmentName");
        String city = intent.getStringExtra("city");
        String postalCode = intent.getStringExtra("postalCode");
        intentValue = intent.getStringExtra("intentValue");
        addressId = intent.getStringExtra("addressId");
        String pinCodeConfirm = intent.getStringExtra("pincodeConfirm");
        Log.e("Address Id-->", "" + addressId);
        // A non-empty "firstName" extra wins; otherwise the stored user name is shown.
        if(nameStr != null && !nameStr.equalsIgnoreCase("")) {
            nameEdt.setText(nameStr);
        } else {
            nameEdt.setText(name);
        }

        // The caller must supply "pincodeConfirm", because equalsIgnoreCase is called on it
        // directly. "yes" (any case) locks the pin code field so the confirmed code can't change.
        if(pinCodeConfirm.equalsIgnoreCase("yes")){
            postCodeEdt.setEnabled(false);
            addressAvail = true;
        } else {
            postCodeEdt.setEnabled(true);
        }

        oldDoorNoEdt.setText(oldNo);
        newDoorNoEdt.setText(newNo);
        streetNameEdt.setText(streetName);
        areaNameEdt.setText(areaName);
        apartmentNameEdt.setText(apartmentName);
        locationEdt.setText(city);
        postCodeEdt.setText(postalCode);

        // Only afterTextChanged does any work; the other two callbacks are empty but required by
        // TextWatcher.
        postCodeEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A complete pin code has 6 digits
                if (postCodeEdt.getText().toString().length() == 6 ) {
                    getAreaAvailability();
                }
            }
        });
        updateBtn.setOnClickListener(this);
        ChangeTypeFace.overrideComfortaaBoldFont(BillingAddressScreen.this, totalLayout);
    }

    /**
     * Check whether the service is available for the entered pin code
     */
    private void getAreaAvailability(){
        // The progress HUD is not cancellable, so it blocks the screen until a response or error
        // listener dismisses it.
        progressBar.show();
        String url = "https://shop.example/index.php?route=rest/availability/pincode";
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("pincode", postCodeEdt.getText().toString());

        Log.e("Json Params-->", "" + new JSONObject(jsonParams));
        JsonObjectRequest postRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, new JSONObject(jsonParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e(TAG,"Pin Code Success-->" + response.toString());
                        try {
                            // A missing or non-boolean "success" key throws JSONException and is
                            // handled like an unavailable area. Either way, the field error shows
                            // or clears the message beside the pin code.
                            boolean success = response.getBoolean("success");
                            if (success){
                                progressBar.dismiss();
                                addressAvail = true;
                                postCodeEdt.setError(null);
                            } else {
                                addressAvail = false;
                                postCodeEdt.setError("Service not available in your area");
                            }
                            progressBar.dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            postCodeEdt.setError("Service not available in your area");
                            addressAvail = false;
                            progressBar.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A timeout with no HTTP response shows a timeout toast, any other failure without
                // a response shows nothing, and a server response with an error status shows the
                // generic toast. In every case saving is blocked.
                if (error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        Utils.showToast(BillingAddressScreen.this, "Connection Timed Out");
                    }
                } else {
                    Utils.showToast(BillingAddressScreen.this, "Something went wrong, Please try again later");
                }
                progressBar.dismiss();
                addressAvail = false;
                Log.e(TAG, "Pincode -->" + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                // The token is sent exactly as stored, with no scheme prefix added here.
                headers.put("Authorization", accessToken);
                return headers;
            }

        };
        int socketTimeout = 30000;//30 seconds
        // 30 s socket timeout, 0 retries and a backoff multiplier of 1, so each request is tried
        // exactly once.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        postRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Set the tool bar name
     */
    private void setToolBar(){
        // The toolbar must be the support action bar before the home-as-up button and title can be
        // set on it.
        setSupportActionBar(mToolBar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolBar.setNavigationIcon(R.mipmap.ic_window_close);
        mToolBar.setTitleTextColor(getResources().getColor(R.color.white));
        getSupportActionBar().setTitle("Edit Address");
    }

    /**
     * Load initial components
     */
    private void loadInitialComponents(){
        // A single KProgressHUD is built here and reused by both network calls, with show and
        // dismiss.
        preference =  new SharedPrefs(this);
        progressBar = KProgressHUD.create(BillingAddressScreen.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setCancellable(false);
    }

    /**
     * Load view components
     */
    private void loadViewComponents(){
        mToolBar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        totalLayout = (RelativeLayout) findViewById(R.id.totalLayout);
        updateBtn = (Button) findViewById(R.id.btn_update);
        nameEdt = (EditText)findViewById(R.id.nameEdt);
        locationEdt = (EditText)findViewById(R.id.locationEdt);
        areaNameEdt = (EditText)findViewById(R.id.areaNameEdt);
        streetNameEdt = (EditText)findViewById(R.id.streetNameEdt);
        apartmentNameEdt = (EditText)findViewById(R.id.apartmentNameEdt);
        oldDoorNoEdt = (EditText)findViewById(R.id.oldDoorNoEdt);
        newDoorNoEdt = (EditText)findViewById(R.id.newDoorNoEdt);
        postCodeEdt = (EditText)findViewById(R.id.postCodeEdt);
        lastNameEdt = (EditText)findViewById(R.id.lastNameEdt);
    }

    /**
     * When application pause, animate activity
     */
    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    @Override
    public void onClick(View v) {
        // Only the update button is registered with this listener.
        switch (v.getId()){
            case R.id.btn_update:
                validation();
                break;
        }
    }

    /**
     * Validate text fields
     */
    private void validation(){
        // Errors from an earlier attempt are cleared first, so only the field that fails this time
        // is marked.
        nameEdt.setError(null);
        lastNameEdt.setError(null);
        newDoorNoEdt.setError(null);
        streetNameEdt.setError(null);
        apartmentNameEdt.setError(null);
        areaNameEdt.setError(null);
        locationEdt.setError(null);
        postCodeEdt.setError(null);
        // Checks run top to bottom and stop at the first failure, which gets the error and focus.
        // The old door number is never checked, so it may be empty.
        if (nameEdt.getText().toString().equalsIgnoreCase("")) {
            nameEdt.setError("Enter the first name");
            nameEdt.requestFocus();
        } else if (lastNameEdt.getText().toString().equalsIgnoreCase("")){
            lastNameEdt.setError("Enter the last name");
            lastNameEdt.requestFocus();
        } else if (newDoorNoEdt.getText().toString().equalsIgnoreCase("")) {
            newDoorNoEdt.setError("Enter the new door no");
            newDoorNoEdt.requestFocus();
        } else if (streetNameEdt.getText().toString().equalsIgnoreCase("")) {
            streetNameEdt.setError("Enter the Street Name");
            streetNameEdt.requestFocus();
        } else if (apartmentNameEdt.getText().toString().equalsIgnoreCase("")) {
            apartmentNameEdt.setError("Enter the Apartment Name");
            apartmentNameEdt.requestFocus();
        } else if (areaNameEdt.getText().toString().equalsIgnoreCase("")) {
            areaNameEdt.setError("Enter the Area Name");
            areaNameEdt.requestFocus();
        } else if (locationEdt.getText().toString().equalsIgnoreCase("")) {
            locationEdt.setError("Enter the location");
            locationEdt.requestFocus();
        } else  if (postCodeEdt.getText().toString().equalsIgnoreCase("")) {
            postCodeEdt.setError("Enter the post code");
            postCodeEdt.requestFocus();
        } else if (postCodeEdt.getText().toString().length() <= 5) {
            postCodeEdt.setError("Please enter a valid postal code");
            postCodeEdt.requestFocus();
        } else if (ConnectionDetector.isConnectingToInternet(getApplicationContext())) {
            // Even with all fields valid, a failed or unknown availability result keeps the user
            // here with the pin code error.
            if(addressAvail) {
                progressBar.show();
                postCodeEdt.setError(null);
                updateProfileDetails();
            } else {
                postCodeEdt.requestFocus();
                postCodeEdt.setError("Service not available in your area");
            }
        } else{
            Utils.showToast(BillingAddressScreen.this, "Can't connect right now");
        }
    }

    /**
     * Add a new billing address or update the existing one
     */
    private void updateProfileDetails() {
        MyApplication.getInstance().getRequestQueue();
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("firstname", nameEdt.getText().toString());
        jsonParams.put("lastname", lastNameEdt.getText().toString());
        jsonParams.put("olddoorno",oldDoorNoEdt.getText().toString());
        jsonParams.put("newdoorno", newDoorNoEdt.getText().toString());
        jsonParams.put("streetname", streetNameEdt.getText().toString());
        jsonParams.put("apartmentname", apartmentNameEdt.getText().toString());
        jsonParams.put("area", areaNameEdt.getText().toString());
        jsonParams.put("city", locationEdt.getText().toString());
        jsonParams.put("postcode", postCodeEdt.getText().toString());
        // Fixed values sent with every save, whatever the form contains.
        jsonParams.put("zone_id", "1503");
        jsonParams.put("country_id", "99");

        String url;
        int methodType;
            // An id such as "12" gives a PUT to the address URL with "&id=12" appended; null, "0"
            // or an empty id gives a POST that creates a new address.
            if(addressId != null && !addressId.equalsIgnoreCase("0") && !addressId.equalsIgnoreCase("")) {
                url = "https://shop.example/index.php?route=rest/account/address&id=" + addressId;
                methodType = com.android.volley.Request.Method.PUT;
            } else {
                url = "https://shop.example/index.php?route=rest/account/address";
                methodType = com.android.volley.Request.Method.POST;
            }
        Log.e("Json Params-->", "" + new JSONObject(jsonParams));
        Log.e("Method-->", "" + methodType);
        Log.e("URL-->", "" + url);
        JsonObjectRequest postRequest = new JsonObjectRequest(methodType, url, new JSONObject(jsonParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.dismiss();
                        Log.e(TAG," Success -->"+response.toString());
                        try {
                            boolean success = response.getBoolean("success");
                            if (success){
                                // intentValue comes from the "intentValue" extra and must be set
                                // here. "0" means a plain edit, which toasts and closes. Any other
                                // value hands RESULT_OK with "paymentReturns" = "no" back to the
                                // starting activity.
                                if(intentValue.equalsIgnoreCase("0")) {
                                    Utils.showToast(BillingAddressScreen.this, "Address Details updated");
                                    finish();
                                } else {
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("paymentReturns", "no");
                                    setResult(RESULT_OK, returnIntent);
                                    finish();
                                }

                            } else {
                                Utils.showToast(BillingAddressScreen.this, "Something went wrong, Please try again later");
                                progressBar.dismiss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.showToast(BillingAddressScreen.this, "Something went wrong, Please try again later");
                            progressBar.dismiss();
                            Log.e(TAG,"-->"+e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error mapping as the availability check; the screen stays open so the user
                // can try again.
                if (error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        Utils.showToast(BillingAddressScreen.this, "Connection Timed Out");
                    }
                } else {
                    Utils.showToast(BillingAddressScreen.this, "Something went wrong, Please try again later");
                }
                progressBar.dismiss();
                Log.e(TAG,"-->"+error.toString());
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
        // Same single-attempt, 30 s policy as the availability request.
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        postRequest.setRetryPolicy(policy);
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Handle toolbar effects
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home (the close icon) finishes the screen; super still runs afterward for every item.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
