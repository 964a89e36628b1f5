/*
 * Signs a customer in with mobile number and password against the shop's REST API, or goes
 * straight to HomeScreen when a session is already saved. A tap on submit runs the field checks
 * and shows a cancellable progress HUD. When no API token is saved yet, it first fetches one with
 * client credentials; the token is stored as "type value" and sent as the Authorization header of
 * the login call. A successful login writes the profile and session to SharedPrefs for the other
 * screens, and an unactivated account is routed to OTPScreen. Both requests share one error
 * listener and one retry policy.
 */
package com.branobex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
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
 * Class<code>SignInScreen</code> the launcher: signs a customer in with mobile number and password
 */
public class SignInScreen extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "Sign In";
    private Toolbar mToolBar;
    private CleanableEditText mobileEdt, passwordEdt;
    private Button submitBtn;
    private TextView signUpTv;
    private RelativeLayout totalLayout;
    /**
     * Created fresh on each submit that passes the checks; the listeners dismiss the latest one.
     */
    private KProgressHUD progressBar;
    private SharedPrefs preference;
    /**
     * accessToken holds the full Authorization value, e.g. "Bearer abc123"; globalAccessToken and
     * tokenType are its two parts from the token response.
     */
    private String accessToken = "", globalAccessToken = "", tokenType = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preference = new SharedPrefs(this);
        // A saved sign-in goes straight to the home screen.
        if (!preference.readPreferences(this, "session", "").equalsIgnoreCase("")) {
            goHomeScreen();
            // Returning before setContentView leaves every view field null, so nothing below may
            // run for a signed-in user.
            return;
        }
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        setContentView(R.layout.activity_sign_in);
        loadViewComponents();
        setSupportActionBar(mToolBar);
        // getSupportActionBar is non-null only after setSupportActionBar above.
        getSupportActionBar().setTitle("Sign In");
        mToolBar.setTitleTextColor(getResources().getColor(R.color.white));
        // Applied after the layout is set, since it walks the views already inflated under
        // totalLayout.
        ChangeTypeFace.overrideComfortaaBoldFont(this, totalLayout);
        submitBtn.setOnClickListener(this);
        signUpTv.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    private void loadViewComponents() {
        mToolBar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        mobileEdt = (CleanableEditText) findViewById(R.id.edt_mobile);
        passwordEdt = (CleanableEditText) findViewById(R.id.edt_password);
        submitBtn = (Button) findViewById(R.id.btn_submit);
        signUpTv = (TextView) findViewById(R.id.tv_sign_up);
        totalLayout = (RelativeLayout) findViewById(R.id.totalLayout);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                validation();
                break;
            case R.id.tv_sign_up:
                // Sign-in is not finished here, so it stays below SignUpScreen in the back stack.
                startActivity(new Intent(this, SignUpScreen.class));
                break;
        }
    }

    /**
     * method<code>validation()</code> checks the fields in order and signs in when all pass
     */
    private void validation() {
        // Checks stop at the first failure and focus that field: empty mobile, then not exactly 10
        // digits (so "98765 43210" fails), then empty password.
        if (mobileEdt.getText().toString().equalsIgnoreCase("")) {
            Utils.showToast(this, "Enter the mobile number");
            mobileEdt.requestFocus();
        } else if (!Utils.isValidPhoneNumber(mobileEdt.getText().toString())) {
            Utils.showToast(this, "Enter the valid mobile number");
            mobileEdt.requestFocus();
        } else if (passwordEdt.getText().toString().equalsIgnoreCase("")) {
            Utils.showToast(this, "Enter the password");
            passwordEdt.requestFocus();
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordEdt.getWindowToken(), 0);
            // With no connected network nothing is sent and no HUD is shown.
            if (ConnectionDetector.isConnectingToInternet(getApplicationContext())) {
                progressBar = KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Please wait")
                        .setCancellable(true);
                progressBar.show();
                accessToken = preference.readPreferences(this, "access_token", "");
                // An empty value means no token is saved, so one is fetched first and loginUser
                // runs from that request's callback.
                if (accessToken.equalsIgnoreCase("")) {
                    getAccessToken();
                } else {
                    loginUser();
                }
            } else {
                Utils.showToast(this, "Can't connect right now");
            }
        }
    }

    /**
     * method<code>getAccessToken()</code> fetches a token, saves it as SignUpScreen does, then signs in
     */
    private void getAccessToken() {
        StringRequest sr = new StringRequest(Request.Method.POST,
                "https://shop.example/index.php?route=feed/rest_api/gettoken&grant_type=client_credentials",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject reader = new JSONObject(response);
                            globalAccessToken = reader.getString("access_token");
                            tokenType = reader.getString("token_type");
                            // Saved as type and token joined by a space, e.g. "Bearer abc123",
                            // which is the exact header value loginUser sends.
                            preference.savePreferences(SignInScreen.this, "access_token", tokenType + " " + globalAccessToken);
                            // Re-read so accessToken holds the saved form; apply() updates the
                            // in-memory prefs at once, so this read sees the new value.
                            accessToken = preference.readPreferences(SignInScreen.this, "access_token", "");
                            loginUser();
                        } catch (JSONException e) {
                            // A malformed token reply only dismisses the HUD: no toast is shown
                            // and login is not attempted.
                            progressBar.dismiss();
                            e.printStackTrace();
                        }
                    }
                }, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", "Basic <CLIENT_CREDENTIALS>");
                return params;
            }
        };
        sr.setRetryPolicy(retryPolicy());
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * method<code>loginUser()</code> signs in and saves what the other screens read
     */
    private void loginUser() {
        Map<String, String> jsonParams = new HashMap<>();
        // Sent as a JSON body with "telephone" and "password" read straight from the fields.
        jsonParams.put("telephone", mobileEdt.getText().toString());
        jsonParams.put("password", passwordEdt.getText().toString());
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST,
                "https://shop.example/index.php?route=rest/login/login", new JSONObject(jsonParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e(TAG, "Success-->" + response.toString());
                        try {
                            // getBoolean throws JSONException if "success" is missing, which lands
                            // in the catch below with the generic toast.
                            if (response.getBoolean("success")) {
                                JSONObject data = response.getJSONObject("data");
                                // Each getString throws if its key is absent, so one missing field
                                // skips the later saves and the home screen. onCreate tests the
                                // saved "session" key, so any non-empty session sends the next
                                // launch straight home.
                                preference.savePreferences(SignInScreen.this, "user_name", data.getString("firstname"));
                                preference.savePreferences(SignInScreen.this, "user_last_name", data.getString("lastname"));
                                preference.savePreferences(SignInScreen.this, "user_email", data.getString("email"));
                                preference.savePreferences(SignInScreen.this, "user_mobile", data.getString("telephone"));
                                preference.savePreferences(SignInScreen.this, "session", data.getString("session"));
                                preference.savePreferences(SignInScreen.this, "user_address", data.getString("address_id"));
                                preference.savePreferences(SignInScreen.this, "user_cart_count", data.getString("cart_count"));
                                preference.savePreferences(SignInScreen.this, "first_login", data.getString("firstorder"));
                                progressBar.dismiss();
                                goHomeScreen();
                            } else {
                                progressBar.dismiss();
                                // The server's error text is shown to the user as is, unless it is
                                // the not-activated code.
                                String error = response.getString("error");
                                if (error.equalsIgnoreCase("error_not_activated")) {
                                    // The OTP screen resends the code to this number.
                                    preference.savePreferences(SignInScreen.this, "user_mobile", mobileEdt.getText().toString());
                                    Intent otpIntent = new Intent(SignInScreen.this, OTPScreen.class);
                                    otpIntent.putExtra("resend", "yes");
                                    // finish() is not called, so this screen stays in the back
                                    // stack under OTPScreen.
                                    startActivity(otpIntent);
                                } else {
                                    Utils.showToast(SignInScreen.this, error);
                                }
                            }
                        } catch (JSONException e) {
                            progressBar.dismiss();
                            Utils.showToast(SignInScreen.this, "Something went wrong, Please try again later");
                            Log.e(TAG, "Exception-->" + e.toString());
                        }
                    }
                }, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                // Read when Volley builds the request, so it carries whatever accessToken holds at
                // that moment.
                headers.put("Authorization", accessToken);
                return headers;
            }
        };
        postRequest.setRetryPolicy(retryPolicy());
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Shared by both requests. A timeout without a server reply shows a timeout toast, and any
     * HTTP error reply shows the generic toast. Other failures without a reply show nothing. The
     * HUD is dismissed in every case.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (error.networkResponse == null) {
                if (error.getClass().equals(TimeoutError.class)) {
                    Utils.showToast(SignInScreen.this, "Connection Timed Out");
                }
            } else {
                Utils.showToast(SignInScreen.this, "Something went wrong, Please try again later");
            }
            progressBar.dismiss();
            Log.e(TAG, "Error-->" + error.toString());
        }
    };

    private RetryPolicy retryPolicy() {
        // A 30000 ms timeout with 0 retries, so each POST is sent once; the backoff multiplier
        // only matters on retries.
        return new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    private void goHomeScreen() {
        // finish() takes the sign-in screen off the back stack, so Back from home does not return
        // here.
        startActivity(new Intent(this, HomeScreen.class));
        finish();
    }
}
