/*
 * Lets a signed-in user set a new password: validation checks the two fields on the device, then
 * changePassword posts them to a REST endpoint with the stored access token. A shared,
 * non-cancellable progress HUD is shown before the request and dismissed in every response path.
 * On a successful result the screen closes; other outcomes keep the user on the form.
 */
package com.branobex.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.branobex.app.MyApplication;
import com.branobex.R;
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
 * This class is to change password
 */
public class ChangePassword extends AppCompatActivity implements View.OnClickListener{

    private static final String TAG = "Sign In";
    private Toolbar mToolBar;
    private LinearLayout totalLayout;
    private CleanableEditText password, confirmPassword;
    private Button btnSubmit;
    private KProgressHUD progressBar;
    private SharedPrefs preference;
    /**
     * accessToken is read in onCreate and sent as the Authorization header; session is read there
     * too but isn't used in the code shown.
     */
    private String accessToken = "", session = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        setContentView(R.layout.activity_change_password);

        loadViewComponents();
        loadInitialComponents();
        setToolBar();
        accessToken = preference.readPreferences(ChangePassword.this, "access_token", "");
        session = preference.readPreferences(ChangePassword.this, "session", "");
        ChangeTypeFace.overrideComfortaaBoldFont(ChangePassword.this, totalLayout);
        // The button is styled on its own as well as the whole layout.
        ChangeTypeFace.overrideComfortaaBoldFont(ChangePassword.this, btnSubmit);
        btnSubmit.setOnClickListener(this);
    }

    /**
     * Set the tool bar name
     */
    private void setToolBar(){
        setSupportActionBar(mToolBar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolBar.setNavigationIcon(R.mipmap.ic_window_close);
        mToolBar.setTitleTextColor(getResources().getColor(R.color.white));
        getSupportActionBar().setTitle("Change Password");
    }

    /**
     * Load initial components
     */
    private void loadInitialComponents(){
        preference =  new SharedPrefs(this);
        progressBar = KProgressHUD.create(ChangePassword.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setCancellable(false);
    }

    /**
     * Load view components
     */
    private void loadViewComponents(){
        mToolBar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        totalLayout = (LinearLayout) findViewById(R.id.totalLayout);
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        password = (CleanableEditText) findViewById(R.id.edt_password);
        confirmPassword = (CleanableEditText) findViewById(R.id.edt_confirm_password);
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
        switch (v.getId()){
            case R.id.btn_submit:
                validation();
                break;
        }
    }

    /**
     * Validate text fields
     */
    private void validation(){

        // Checks run in order and stop at the first failure, showing a toast and moving focus. An
        // empty confirmation gets the "does not match" message, not a prompt to enter it.
        if (password.getText().toString().equalsIgnoreCase("")) {
            Utils.showToast(ChangePassword.this, "Enter the password");
            password.requestFocus();
        } else if (confirmPassword.getText().toString().equalsIgnoreCase("")) {
            Utils.showToast(ChangePassword.this, "Password does not match");
            confirmPassword.requestFocus();
        } else if (password.getText().toString().length() < 4) {
            Utils.showToast(ChangePassword.this, "Password can not be less than 4 characters");
            password.requestFocus();
        } else if (confirmPassword.getText().toString().length() < 4) {
            Utils.showToast(ChangePassword.this, "Password can not be less than 4 characters");
            confirmPassword.requestFocus();
        } else if (!confirmPassword.getText().toString().equals(password.getText().toString())) {
            Utils.showToast(ChangePassword.this, "Password does not match");
            confirmPassword.requestFocus();
        } else if (ConnectionDetector.isConnectingToInternet(getApplicationContext())) {
            progressBar.show();
            // The keyboard is hidden before the request so the HUD and any toast are not covered.
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(btnSubmit.getWindowToken(), 0);
            changePassword();
        } else{
            Utils.showToast(ChangePassword.this, "Can't connect right now");
        }
    }

    /**
     * Changing password
     */
    private void changePassword(){
        String url = "https://shop.example/index.php?route=rest/account/password";
        // The request goes straight onto the shared queue with no custom retry policy, so Volley's
        // default timeout and retries apply.
        RequestQueue queue = MyApplication.getInstance().getRequestQueue();
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("password", password.getText().toString());
        jsonParams.put("confirm", confirmPassword.getText().toString());

        JsonObjectRequest postRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, new JSONObject(jsonParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e(TAG," Success -->"+response.toString());
                        try {
                            // The HUD is dismissed before branching, so it closes on both
                            // outcomes; only success closes the screen.
                            boolean success = response.getBoolean("success");
                            progressBar.dismiss();
                            if (success){
                                Utils.showToast(ChangePassword.this, "Password has been updated");
                                finish();
                            } else {
                                Utils.showToast(ChangePassword.this, "Password not updated, Please try again later");
                                progressBar.dismiss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressBar.dismiss();
                            Log.e(TAG,"-->"+e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network or HTTP error gives the same "not updated" toast, whatever its
                // cause.
                progressBar.dismiss();
                Utils.showToast(ChangePassword.this, "Password not updated, Please try again later");
                Log.e(TAG,"-->"+error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The stored access token goes into the header as is, matching the headers the
                // address screen sends.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", accessToken);
                return headers;
            }

        };
        queue.add(postRequest);
    }

    /**
     * Handle toolbar effects
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The close icon maps to android.R.id.home and finishes the screen; super is still called
        // for every item.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
