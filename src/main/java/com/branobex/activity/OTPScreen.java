/*
 * Lets the user confirm a mobile number with a one-time code. onCreate reads the stored access
 * token and mobile number, may request a fresh code at once, and registers an SMS receiver that
 * fills the input box when a matching message arrives. The verify button runs validation, which
 * checks for input and connectivity before checkOTP posts the code with the stored number; the
 * resend link calls reSendOTP. Both requests share the progress HUD, send the stored token as the
 * Authorization header, make a single 30-second attempt and report through toasts. The receiver
 * registered in onCreate is unregistered in onDestroy, so those two calls must stay paired.
 */
package com.branobex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.branobex.app.MyApplication;
import com.rey.material.widget.Button;
import com.branobex.utils.ChangeTypeFace;
import com.branobex.utils.ConnectionDetector;
import com.branobex.utils.SharedPrefs;
import com.branobex.utils.Utils;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OTPScreen extends AppCompatActivity implements View.OnClickListener
{
    private static final String TAG = "OTP Screen";
    private EditText inputOtp;
    private Button submitBtn;
    public String name="",mobile="",email="";
    private KProgressHUD progressBar;
    private LinearLayout totalLayout;
    private TextView resendTv;
    /**
     * Filled from shared preferences in onCreate and sent unchanged in the header of both
     * requests; it stays an empty string if nothing was stored.
     */
    private String accessToken="";
    /**
     * The number both requests send as "telephone". It comes from preferences, not from anything
     * typed on this screen.
     */
    private String mobileNo="";
    private SharedPrefs preference;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
        setContentView(R.layout.activity_otp);
        loadViewComponents();
        loadInitialComponents();
        // preference is only created inside loadInitialComponents, so these reads must come after
        // that call or they would hit a null field.
        accessToken=preference.readPreferences(this,"access_token","");
        mobileNo=preference.readPreferences(this,"user_mobile","");
        Intent getValues=getIntent();
        int value=getValues.getIntExtra("token",0);
        // When this extra equals "yes", ignoring case, a new code is requested as soon as the
        // screen opens, but only if a connection is available.
        String resend=getValues.getStringExtra("resend");
        if(value==0)
        {
            inputOtp.setText("");
        }
        else
        {
            inputOtp.setText("");
        }
        if(resend.equalsIgnoreCase("yes"))
        {
            if(ConnectionDetector.isConnectingToInternet(getApplicationContext()))
            {
                reSendOTP(mobileNo);
            }
            else
            {
                Utils.showToast(OTPScreen.this,"Can't connect right now");
            }
        }
        // Listens for incoming SMS broadcasts from here until onDestroy, so a code that arrives
        // while the screen is open can be filled in without typing.
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(myReceiver, filter);
        // The font is applied to the layout and separately to the button.
        ChangeTypeFace.overrideComfortaaBoldFont(this, totalLayout);
        ChangeTypeFace.overrideComfortaaBoldFont(this, submitBtn);
        submitBtn.setOnClickListener(this);
        resendTv.setOnClickListener(this);
    }
    /**
     * Reads each incoming SMS, keeps only those whose sender contains the expected tag, and copies
     * the first run of digits after the first ':' into the OTP box.
     */
    private final BroadcastReceiver myReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras();        	//---get the SMS message passed in---
            SmsMessage[] msgs;
            try
            {
                if (bundle != null)
                {
                    // The "pdus" extra holds one raw PDU per message part, and each part is
                    // decoded and checked on its own.
                    Object[] pdusObj = (Object[]) bundle.get("pdus");
                    if(pdusObj!=null)
                    {
                        msgs = new SmsMessage[pdusObj.length];
                        for (int i=0; i<msgs.length; i++)
                        {
                            msgs[i] = SmsMessage.createFromPdu((byte[])pdusObj[i]);
                            //----get the sender address/mobile no from this SmsMessage----
                            String senderAddress = msgs[i].getDisplayOriginatingAddress();
                            //---get the message body in this SmsMessage---
                            String message = msgs[i].getDisplayMessageBody();
                            {
                                Log.e(TAG, "Received SMS, Sender: " + senderAddress);
                                // if the SMS is not from our gateway, ignore the message
                                if (!senderAddress.toLowerCase().contains("BBLTOP".toLowerCase()))
                                {
                                    Log.e(TAG, "SMS is not for our app!");
                                    return;
                                }
                                // Example: "Your OTP password is: 482913 valid" splits into "Your
                                // OTP password is" and " 482913 valid". A body without ':' has no
                                // second element, so the next index throws.
                                String[]arrayString=message.split(":");
                                String firstSubString=arrayString[0];
                                Log.e("First Half-->",""+firstSubString);
                                // Skips leading non-digits, keeps the first digit run and drops
                                // the rest, so " 482913 valid" becomes "482913". If there are no
                                // digits the pattern does not match and the text is left
                                // unchanged.
                                String secondSubString = arrayString[1].replaceAll("(?s)\\D*(\\d+).*", "$1");
                                //Now, update the OTP as per the received message!
                                if (firstSubString.contains("OTP password"))
                                {
                                    inputOtp.setText(secondSubString);
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception e)
            {
                // Any failure while parsing, such as the missing second element above or a
                // malformed PDU, ends up here and is only logged. The box is left as it was.
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }
    };
    /**
     * Getting the OTP from sms message body
     * ':' is the separator of OTP from the message
     */
    private String getVerificationCode(String message)
    {
        String code = null;
        int index = message.indexOf(":");
        if (index != -1)
        {
            // Skips the ':' and one following character and then takes exactly six characters. For
            // "OTP: 123456" the index is 3, so this returns substring(5, 11) = "123456". If fewer
            // than six characters follow, substring throws.
            int start = index + 2;
            int length = 6;
            code = message.substring(start, start + length);
            return code;
        }

        return code;
    }
    private void goHomeActivity()
    {
        // finish() after starting HomeScreen takes this screen off the back stack, so Back does
        // not return to it.
        Intent homeIntent=new Intent(this,HomeScreen.class);
        startActivity(homeIntent);
        finish();
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        // Plays the reverse of the transition chosen in onCreate.
        overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
    }
    private void loadInitialComponents()
    {
        preference=new SharedPrefs(this);
        // The HUD is cancellable, so Back can hide it while a request runs. Nothing here cancels
        // the request, and its callback still dismisses the HUD and shows its toast.
        progressBar = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setCancellable(true);
    }
    private void loadViewComponents()
    {
        inputOtp=(EditText)findViewById(R.id.inputOtpEdt);
        submitBtn=(Button)findViewById(R.id.btn_verify_otp);
        totalLayout=(LinearLayout)findViewById(R.id.layout_otp);
        resendTv=(TextView)findViewById(R.id.tv_resend);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_verify_otp:
            {
                validation();
            }break;
            case R.id.tv_resend:
            {
                // Unlike the resend at startup, the link does not check connectivity first. A
                // missing connection shows up through the error listener instead.
                reSendOTP(mobileNo);
            }break;
        }
    }
    //////Validate here
    private void validation()
    {
        // Only an empty box is rejected. Length and digits are left to the server.
        if(inputOtp.getText().toString().equalsIgnoreCase(""))
        {
            Utils.showToast(this,"Enter the otp number");
            inputOtp.requestFocus();
        }
        else
        {
            if (ConnectionDetector.isConnectingToInternet(getApplicationContext()))
            {
                checkOTP();
            }
            else
            {
                Utils.showToast(this,"Can't connect right now");
            }
        }
    }
    private void checkOTP()
    {
        progressBar.show();
        String url ="https://shop.example/index.php?route=rest/register/checkotp";
        Map<String, String> jsonParams = new HashMap<String, String>();
        // The typed code goes under the key "token", paired with the stored number rather than any
        // typed one.
        jsonParams.put("token",inputOtp.getText().toString());
        jsonParams.put("telephone",mobileNo);
        Log.e("Json Params-->","telephone: "+mobileNo);
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(jsonParams),
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        Log.e(TAG,"OTP Check Success -->" + response.toString());
                        try
                        {
                            // getBoolean throws JSONException if "success" is missing or is not a
                            // boolean, and that leads to the generic error toast below.
                            boolean state=response.getBoolean("success");
                            if(state)
                            {
                                Utils.showToast(OTPScreen.this,"Your account has been activated successfully. Please Login with " +
                                        "your mobile number and password");
                                // A confirmed code closes this screen instead of opening
                                // HomeScreen, and the toast tells the user to log in.
                                OTPScreen.this.finish();
                            }
                            else
                            {
                                Utils.showToast(OTPScreen.this,"OTP Mismatch! Kindly enter the correct OTP and try again.\n");
                            }
                            // The HUD is dismissed on both branches, so a mismatch leaves the
                            // screen ready for another try.
                            progressBar.dismiss();
                        }
                        catch (JSONException e1)
                        {
                            progressBar.dismiss();
                            Utils.showToast(OTPScreen.this,"Something went wrong, Please try again later");
                            e1.printStackTrace();
                            Log.e(TAG,"-->" + e1.toString());
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.e(TAG,"-->" + error.toString());
                        progressBar.dismiss();
                        Utils.showToast(OTPScreen.this,"Something went wrong, Please try again later");
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                // Sends the stored token as it is, with no prefix. Without a stored token it is an
                // empty string.
                headers.put("Authorization",accessToken);
                return headers;
            }
        };
        int socketTimeout = 30000;
        // 30000 ms timeout and zero retries, so each request makes exactly one attempt and the
        // backoff multiplier never takes effect.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        postRequest.setRetryPolicy(policy);
        // Requests go through the application-wide queue, so their callbacks can run after this
        // activity has finished.
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }
    private void reSendOTP(String mobile)
    {
        progressBar.show();
        String url ="https://shop.example/index.php?route=rest/register/resendotp";
        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("telephone",mobile);
        Log.e("Json Params-->",""+new JSONObject(jsonParams));
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(jsonParams),
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        // This listener handles the resend response, even though its log text says
                        // check.
                        Log.e(TAG,"OTP Check Success -->" + response.toString());
                        try
                        {
                            boolean state=response.getBoolean("success");
                            if(state)
                            {
                                Utils.showToast(OTPScreen.this,"OTP number has been to sent to your registered mobile number. " +
                                        "It will take some time. Please be patient");
                            }
                            else
                            {
                                Utils.showToast(OTPScreen.this,"Something went wrong, Please try again later");
                            }
                            progressBar.dismiss();;
                        }
                        catch (JSONException e1)
                        {
                            progressBar.dismiss();
                            Utils.showToast(OTPScreen.this,"Something went wrong, Please try again later");
                            e1.printStackTrace();
                            Log.e(TAG,"-->" + e1.toString());
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // A null networkResponse means no HTTP reply came back, so the message is
                        // chosen by error type. Any HTTP error status gets the generic message.
                        if (error.networkResponse == null)
                        {
                            // Only an error whose class is exactly TimeoutError matches here. A
                            // subclass would fall through, whereas the NoConnectionError check
                            // below uses instanceof.
                            if (error.getClass().equals(TimeoutError.class))
                            {
                                Utils.showToast(OTPScreen.this,"Connection Timed Out");// Show timeout error message
                            }
                            else if (error instanceof NoConnectionError)
                            {
                                Utils.showToast(OTPScreen.this,"Can't connect right now");
                            }
                            else
                            {
                                Utils.showToast(OTPScreen.this,"Something went wrong, Please try again later");
                            }
                        }
                        else
                        {
                            Utils.showToast(OTPScreen.this,"Something went wrong, Please try again later");
                        }
                        Log.e(TAG,"-->" + error.toString());
                        progressBar.dismiss();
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
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate. Without it the receiver would outlive the
        // activity and keep writing into its views.
        unregisterReceiver(myReceiver);
    }
}
