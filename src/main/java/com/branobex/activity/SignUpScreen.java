/*
 * Runs the sign-up screen. It checks the name, email, mobile and password fields, then sends a
 * registration request to a shop REST endpoint. If no access token is stored in preferences yet,
 * getAccessToken first fetches one with client credentials. setAccessToken then stores it and
 * calls registerUser, so both requests run one after the other behind one progress HUD. A
 * successful registration saves the user fields in SharedPrefs and replaces this screen with
 * OTPScreen. The accessToken field and the progressBar HUD are shared between the click path and
 * the Volley callbacks.
 */
package com.branobex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.branobex.R;
import com.branobex.app.MyApplication;
import com.rey.material.widget.Button;
import com.branobex.utils.ChangeTypeFace;
import com.branobex.utils.ConnectionDetector;
import com.branobex.utils.SharedPrefs;
import com.branobex.utils.Utils;
import com.branobex.view.CleanableEditText;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class<code>SignUpScreen</code>sign up activity will open here
 */
public class SignUpScreen extends AppCompatActivity implements View.OnClickListener {
    private Toolbar mToolBar;
    private CleanableEditText nameEdt, emailEdt, mobileEdt, passwordEdt;
    private Button submitBtn;
    private KProgressHUD progressBar;
    private static final String TAG = "Sign Up";
    private SharedPrefs preference;
    private RelativeLayout totalLayout;
    /**
     * session, name, mobile and email are filled from the registration response's "data" object
     * and written out by setPreferenceValue. lastName keeps its initial empty value, so an empty
     * last name is saved. accessToken holds the full Authorization header value; an empty string
     * means a token must be fetched first.
     */
    private String session = "", name = "",
            mobile = "", lastName = "",
            email = "", accessToken = "",
            globalAccessToken = "", tokenType = "";
    /**
     * Integer "token" from the registration response, passed to OTPScreen as the "token" extra.
     */
    private int token = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        setContentView(R.layout.activity_sign_up);
        // Views are bound first because setToolBar and the font calls below use mToolBar,
        // totalLayout and submitBtn.
        loadViewComponents();
        // Creates the SharedPrefs instance, which the read on the next lines needs, so this must
        // run before them.
        loadInitialComponents();
        setToolBar();
        // An empty default here is what makes validation call getAccessToken instead of going
        // straight to registerUser.
        accessToken = preference.readPreferences(SignUpScreen.this, "access_token",
                "");
        ChangeTypeFace.overrideComfortaaBoldFont(this, totalLayout);
        ChangeTypeFace.overrideComfortaaBoldFont(this, submitBtn);
        submitBtn.setOnClickListener(this);
    }

    /**
     * method<code>onPause()</code> for the super
     * method to perform pause operation
     */

    @Override
    protected void onPause() {
        super.onPause();
        // Plays the closing animation pair when this screen leaves the foreground.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    /**
     * method<code>setToolBar()</code>for the tool
     * bar customization
     */
    @SuppressWarnings("deprecation")
    private void setToolBar() {
        setSupportActionBar(mToolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The up button shows a close icon; pressing it reaches onOptionsItemSelected as
        // android.R.id.home, which finishes the activity.
        mToolBar.setNavigationIcon(R.mipmap.ic_window_close);
        mToolBar.setTitleTextColor(this.getResources().getColor(R.color.white));
        getSupportActionBar().setTitle("Sign Up");
    }

    /**
     * method<code>loadInitialComponents()</code>loading
     * all initial components
     */

    private void loadInitialComponents() {
        preference = new SharedPrefs(this);
    }

    /**
     * method<code>loadViewComponents()</code> loading
     * all view components
     */

    private void loadViewComponents() {
        mToolBar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        nameEdt = (CleanableEditText) findViewById(R.id.edt_name);
        mobileEdt = (CleanableEditText) findViewById(R.id.edt_mobile);
        passwordEdt = (CleanableEditText) findViewById(R.id.edt_password);
        emailEdt = (CleanableEditText) findViewById(R.id.edt_email);
        submitBtn = (Button) findViewById(R.id.btn_submit);
        totalLayout = (RelativeLayout) findViewById(R.id.totalLayout);
    }

    /**
     * method<code>onClick(View view)</code> click
     * listeners for this class
     *
     * @param v view
     */
    @Override
    public void onClick(View v) {
        // Only submitBtn registers this listener, so its id is the only case handled.
        switch (v.getId()) {
            case R.id.btn_submit:
                validation();
                break;
        }
    }

    /**
     * method<code>validation()</code> for the
     * validation purpose
     */

    private void validation() {
        // Checks run in order, and the first one that fails shows a toast, focuses that field and
        // stops. Network work begins only when every check passes. An empty string compared with
        // equalsIgnoreCase works the same as an emptiness check.
        if (nameEdt.getText().toString().equalsIgnoreCase("")) {
            Utils.showToast(this, "Enter the name");
            nameEdt.requestFocus();
        } else if (emailEdt.getText().toString().equalsIgnoreCase("")) {
            Utils.showToast(this, "Enter the E-Mail Address");
            emailEdt.requestFocus();
        } else if (!Utils.isValidEmailAddress(emailEdt.getText().toString())) {
            Utils.showToast(this, "Enter valid E-Mail Address");
            emailEdt.requestFocus();
        } else if (mobileEdt.getText().toString().equalsIgnoreCase("")) {
            Utils.showToast(this, "Enter the mobile number");
            mobileEdt.requestFocus();
        } else if (!Utils.isValidPhoneNumber(mobileEdt.getText().toString())) {
            Utils.showToast(this, "Enter the valid mobile number");
            mobileEdt.requestFocus();
        } else if (passwordEdt.getText().toString().equalsIgnoreCase("")) {
            Utils.showToast(this, "Enter the password");
            passwordEdt.requestFocus();
        } else if (passwordEdt.getText().toString().length() < 4) {
            Utils.showToast(this, "Password can not be less than 4 characters");
            passwordEdt.requestFocus();
        } else {
            // Hides the soft keyboard through each field's window token before the progress HUD
            // appears.
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(nameEdt.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(mobileEdt.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(passwordEdt.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(emailEdt.getWindowToken(), 0);
            // When offline, only a toast is shown; no HUD is created and no request is sent.
            if (ConnectionDetector.isConnectingToInternet(getApplicationContext())) {
                // The HUD is kept in a field so every success, parse-failure and error path in the
                // callbacks can dismiss it. It can be cancelled by the user, but that does not
                // cancel the request.
                progressBar = KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Please wait")
                        .setCancellable(true);
                progressBar.show();
                progressBar.show();
                // With no stored token, getAccessToken runs and then calls registerUser through
                // setAccessToken. Otherwise registration starts at once with the stored header
                // value.
                if (accessToken.equalsIgnoreCase("")) {
                    getAccessToken();
                } else {
                    registerUser();
                }
            } else {
                Utils.showToast(this, "Can't connect right now");
            }
        }
    }

    /**
     * method<code>getAccessToken()</code> for the
     * getting latest access token
     */

    private void getAccessToken() {
        // POSTs a client-credentials token request. On success it reads "access_token" and
        // "token_type" and passes them on to setAccessToken. The HUD stays up until registerUser's
        // callbacks dismiss it.
        StringRequest sr = new StringRequest(Request.Method.POST,
                "https://shop.example/index.php?route=feed/rest_api/gettoken&grant_type=client_credentials",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject reader = new JSONObject(response);
                            globalAccessToken = reader.getString("access_token");
                            tokenType = reader.getString("token_type");
                            setAccessToken();
                        } catch (JSONException e) {
                            progressBar.dismiss();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // With no HTTP response, only a TimeoutError shows a toast; other errors, such as
                // no connection, just dismiss the HUD. Any HTTP error response shows the generic
                // message.
                if (error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        // Show timeout error message
                        Utils.showToast(SignUpScreen.this, "Connection Timed Out");
                    }
                } else {
                    Utils.showToast(SignUpScreen.this, "Something went wrong, Please try" +
                            " again later");
                }
                progressBar.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                // The token request uses a fixed Basic credentials header, unlike registerUser,
                // which sends the stored token.
                params.put("Authorization", "Basic <CLIENT_CREDENTIALS>");
                return params;
            }
        };
        // The timeout is 30,000 ms with 0 retries, so there is a single attempt. A slow server
        // produces a TimeoutError in the error listener after 30 seconds.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(
                socketTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        sr.setRetryPolicy(policy);
        // This request goes through the application-wide queue, as registerUser's does.
        MyApplication.getInstance().
                addToRequestQueue(sr);
    }

    /**
     * method<code>registerUser()</code> for
     * the registering a new user
     */

    private void registerUser() {
        String url = "https://shop.example/index.php?route=rest/register/register";
        // Takes the application queue directly and adds the request to it, instead of calling
        // addToRequestQueue.
        RequestQueue queue = MyApplication.getInstance().getRequestQueue();
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("firstname", nameEdt.getText().toString());
        jsonParams.put("telephone", mobileEdt.getText().toString());
        jsonParams.put("password", passwordEdt.getText().toString());
        // "confirm" repeats the password because the form has no confirmation field. "agree" is
        // always sent as "1".
        jsonParams.put("confirm", passwordEdt.getText().toString());
        jsonParams.put("email", emailEdt.getText().toString());
        jsonParams.put("agree", "1");
        // The map becomes the JSON request body, for example
        // {"firstname":"…","telephone":"…","agree":"1",…}.
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(jsonParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e(TAG, "Success-->" + response.toString());
                        try {
                            // A response without a boolean "success" throws JSONException and ends
                            // in the catch block's generic toast.
                            boolean success = response.getBoolean("success");
                            String error;
                            if (success) {
                                // Any missing key in "data" throws before setPreferenceValue runs,
                                // so nothing is saved and the user stays on this screen.
                                JSONObject innerJson = response.getJSONObject("data");
                                session = innerJson.getString("session_id");
                                name = innerJson.getString("firstname");
                                mobile = innerJson.getString("telephone");
                                token = innerJson.getInt("token");
                                email = innerJson.getString("email");
                                Log.e(TAG, "-->" + session);
                                setPreferenceValue();
                            } else {
                                error = response.getString("error");
                                // The "error_tele_exist" code is mapped to a readable
                                // duplicate-phone message. Any other error string is shown as
                                // received.
                                if (error.equalsIgnoreCase("error_tele_exist")) {
                                    Utils.showToast(SignUpScreen.this, "Phone number already registered. Kindly" +
                                            " enter a new one to proceed further");
                                } else {
                                    Utils.showToast(SignUpScreen.this, error);
                                }
                            }
                            // Runs after both branches. On success, setPreferenceValue has already
                            // started OTPScreen and called finish.
                            progressBar.dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressBar.dismiss();
                            Utils.showToast(SignUpScreen.this, "Something went wrong, Please try again later");
                            Log.e(TAG, "Exception-->" + e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        // Show timeout error message
                        Utils.showToast(SignUpScreen.this, "Connection Timed Out");
                    }
                } else {
                    Utils.showToast(SignUpScreen.this, "Something went wrong, Please try again later");
                }
                progressBar.dismiss();
                Log.e(TAG, "Error-->" + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                // Sends the accessToken field, for example "type token" as built by
                // setAccessToken.
                headers.put("Authorization", accessToken);
                return headers;
            }
        };

        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(
                socketTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        postRequest.setRetryPolicy(policy);
        queue.add(postRequest);
    }

    /**
     * method<code>setPreferenceValue()</code> storing
     * values related to user
     */

    private void setPreferenceValue() {
        // Saves the registered user's details, with "user_address" set to "0". finish() removes
        // this screen, so pressing back from OTPScreen does not return to the form. "resend" =
        // "no" is passed to OTPScreen together with the numeric token.
        preference.savePreferences(SignUpScreen.this, "user_name", name);
        preference.savePreferences(SignUpScreen.this, "user_mobile", mobile);
        preference.savePreferences(SignUpScreen.this, "user_last_name", lastName);
        preference.savePreferences(SignUpScreen.this, "user_email", email);
        preference.savePreferences(SignUpScreen.this, "user_address", "0");
        Intent otpIntent = new Intent(SignUpScreen.this, OTPScreen.class);
        otpIntent.putExtra("token", token);
        otpIntent.putExtra("resend", "no");
        startActivity(otpIntent);
        finish();
    }

    /**
     * method<code>onOptionsItemSelected(MenuItem item)</code> for the tools
     * bar menu item selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The close icon finishes the screen. Every item, including home, is still passed to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * method<code>setAccessToken()</code> for the setting
     * access token
     */

    private void setAccessToken() {
        // Stores the header value as token type, a space, then the token; for example, type
        // "Bearer" and token "abc" become "Bearer abc". Reading it back into accessToken means the
        // next submit skips the token fetch.
        preference.savePreferences(SignUpScreen.this, "access_token", tokenType + " " + globalAccessToken);
        accessToken = preference.readPreferences(SignUpScreen.this, "access_token",
                "");
        registerUser();
    }
}
