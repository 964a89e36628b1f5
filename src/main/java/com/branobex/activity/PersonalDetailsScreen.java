/*
 * Shows the stored account details for editing and sends changes to the account endpoint. onCreate
 * fills the fields from shared preferences and disables the mobile field. The update button runs
 * validation, which checks the fields in a fixed order before updateProfileDetails posts them with
 * the stored access token. On success the same preference keys are overwritten with the field
 * values and the screen closes, so later readers of those keys see the new details. Any failure
 * dismisses the HUD and shows a toast.
 */
package com.branobex.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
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

public class PersonalDetailsScreen extends AppCompatActivity implements View.OnClickListener
{
    private static final String TAG = "Personal Details";
    private Toolbar mToolBar;
    private RelativeLayout totalLayout;
    private Button updateBtn;
    private KProgressHUD progressBar;
    private SharedPrefs preference;
    private EditText nameEdt,lastNameEdt,emailEdt,mobileEdt;
    private String accessToken="";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
        setContentView(R.layout.activity_personal_detail);
        loadViewComponents();
        loadInitialComponents();
        setToolBar();
        // preference is created in loadInitialComponents, so all reads must follow that call. Each
        // key falls back to an empty string when nothing is stored.
        accessToken=preference.readPreferences(this,"access_token","");
        String name=preference.readPreferences(this,"user_name","");
        String lastName=preference.readPreferences(this,"user_last_name","");
        String mobile=preference.readPreferences(this,"user_mobile","");
        String email=preference.readPreferences(this,"user_email","");
        nameEdt.setText(name);
        lastNameEdt.setText(lastName);
        emailEdt.setText(email);
        mobileEdt.setText(mobile);
        // The number cannot be edited here. It is still validated, sent as "telephone" and saved
        // back unchanged.
        mobileEdt.setEnabled(false);
        ChangeTypeFace.overrideComfortaaBoldFont(this, totalLayout);
        updateBtn.setOnClickListener(this);
    }
    private void setToolBar()
    {
        setSupportActionBar(mToolBar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The close icon replaces the default up arrow. Tapping it reaches onOptionsItemSelected
        // as android.R.id.home.
        mToolBar.setNavigationIcon(R.mipmap.ic_window_close);
        mToolBar.setTitleTextColor(getResources().getColor(R.color.white));
        getSupportActionBar().setTitle("Account Information");
    }

    private void loadInitialComponents()
    {
        preference=new SharedPrefs(this);
        // Unlike on the OTP screen, this HUD cannot be cancelled, so it blocks the screen until a
        // response or error callback dismisses it.
        progressBar = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setCancellable(false);
    }

    private void loadViewComponents()
    {
        mToolBar=(Toolbar)findViewById(R.id.toolbar_actionbar);
        totalLayout=(RelativeLayout)findViewById(R.id.totalLayout);
        updateBtn=(Button)findViewById(R.id.btn_update);
        nameEdt=(EditText)findViewById(R.id.nameEdt);
        lastNameEdt=(EditText)findViewById(R.id.lastNameEdt);
        emailEdt=(EditText)findViewById(R.id.emailEdt);
        mobileEdt=(EditText)findViewById(R.id.mobileEdt);
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
    }
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_update:
            {
                //Validation
                validation();
            }break;
        }
    }
    ///////Validation here
    private void validation()
    {
        // Checks run one at a time in the order first name, last name, email present, email
        // well-formed, mobile. Only the first failure is shown, and that field gets focus.
        if (nameEdt.getText().toString().equalsIgnoreCase(""))
        {
            Utils.showToast(this,"Enter the first name");
            nameEdt.requestFocus();
        }
        else
        {
            if (lastNameEdt.getText().toString().equalsIgnoreCase(""))
            {
                Utils.showToast(this,"Enter the last name");
                lastNameEdt.requestFocus();
            }
            else
            {
                if (emailEdt.getText().toString().equalsIgnoreCase(""))
                {
                    Utils.showToast(this,"Enter the E-Mail Address");
                    emailEdt.requestFocus();
                }
                else
                {
                    // The format check only runs on a non-empty address, so an empty field always
                    // gets the "Enter" message and not "valid".
                    if (!Utils.isValidEmailAddress(emailEdt.getText().toString()))
                    {
                        Utils.showToast(this,"Enter valid E-Mail Address");
                        emailEdt.requestFocus();
                    }
                    else
                    {
                        // The field is disabled and filled from preferences, so this check only
                        // fails when no mobile number was stored.
                        if (mobileEdt.getText().toString().equalsIgnoreCase(""))
                        {
                            Utils.showToast(this,"Enter the mobile number");
                            mobileEdt.requestFocus();
                        }
                        else
                        {
                            if (ConnectionDetector.isConnectingToInternet(getApplicationContext()))
                            {
                                // The HUD is shown here rather than in updateProfileDetails, so
                                // any other caller of that method would have to show it too.
                                progressBar.show();
                                updateProfileDetails();
                            }
                            else
                            {
                                Utils.showToast(this,"Can't connect right now");
                            }
                        }
                    }
                }
            }
        }
    }
    ///////Update details service call
    private void updateProfileDetails()
    {
        String url ="https://shop.example/index.php?route=rest/account/account";
        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("email",emailEdt.getText().toString());
        jsonParams.put("firstname",nameEdt.getText().toString());
        jsonParams.put("lastname",lastNameEdt.getText().toString());
        jsonParams.put("telephone",mobileEdt.getText().toString());
        // "fax" is always sent as an empty string. No field on this screen feeds it.
        jsonParams.put("fax","");
        Log.e("Json Params-->",""+new JSONObject(jsonParams));
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(jsonParams),
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        // The HUD is dismissed before parsing, so the JSON error path and the
                        // failure branch do not leave it showing.
                        progressBar.dismiss();
                        Log.e(TAG," Success -->" + response.toString());
                        try
                        {
                            // getBoolean throws JSONException when "success" is missing or not a
                            // boolean, which leads to showError.
                            boolean state=response.getBoolean("success");
                            if(state)
                            {
                                // These are the same keys onCreate reads, so the next opening of
                                // this screen, or any other reader of them, sees the saved values.
                                preference.savePreferences(PersonalDetailsScreen.this,"user_name",nameEdt.getText().toString());
                                preference.savePreferences(PersonalDetailsScreen.this,"user_mobile",mobileEdt.getText().toString());
                                preference.savePreferences(PersonalDetailsScreen.this,"user_last_name",lastNameEdt.getText().toString());
                                preference.savePreferences(PersonalDetailsScreen.this,"user_email",emailEdt.getText().toString());
                                Utils.showToast(PersonalDetailsScreen.this,"Profile Details Updated");
                                finish();
                            }
                            else
                            {
                                // The server rejected the update. The screen stays open with the
                                // edited values so the user can try again.
                                progressBar.dismiss();
                                Utils.showToast(PersonalDetailsScreen.this,"No match for Mobile number and/or Password");
                            }
                        }
                        catch (JSONException e1)
                        {
                            e1.printStackTrace();
                            showError();
                            Log.e(TAG,"-->" + e1.toString());
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        showError();
                        Log.e(TAG,"-->" + error.toString());
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization",accessToken);
                return headers;
            }
        };
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        postRequest.setRetryPolicy(policy);
        // Same single-attempt 30-second policy as the OTP requests, queued on the application-wide
        // queue.
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Shared by the JSON-parse and network error paths. It always dismisses the HUD and then shows
     * the generic toast.
     */
    private void showError()
    {
        progressBar.dismiss();
        Utils.showToast(PersonalDetailsScreen.this,"Something went wrong, Please try again later");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // The close icon and the up button both end here and close the screen without
                // saving. super is still called afterwards and its result returned.
                finish();
            }break;
        }
        return super.onOptionsItemSelected(item);
    }
}
