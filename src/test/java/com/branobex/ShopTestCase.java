/*
 * Base class for the app's screen tests: each test gets a freshly started and reset shop server,
 * then drives activities built by Robolectric with typed text and clicks. Asynchronous work is
 * awaited by polling in waitUntil, which advances the main looper and real time together; most
 * helpers build on it. Started activities are taken one at a time from the starting activity's
 * queue by next or signIn, and set up from that intent, since nothing runs them otherwise.
 */
package com.branobex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import android.app.Fragment;
import android.widget.ListView;

import com.branobex.activity.HomeScreen;
import com.branobex.activity.OTPScreen;
import com.branobex.activity.SignUpScreen;
import com.branobex.constants.ErrorMsg;
import com.branobex.activity.SignInScreen;
import com.branobex.shopserver.ShopServer;
import com.branobex.utils.SharedPrefs;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's own screens under Robolectric against the shop server stand-in, reset for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestCase {
    static final String SEEDED_MOBILE = "9876543210";
    static final String SEEDED_PASSWORD = "water123";
    protected ShopServer server;

    @Before
    public void resetServer() throws Exception {
        // The reset runs before every test, so orders or passwords that an earlier test changed do
        // not carry into the next.
        server = ShopServer.start();
        server.reset();
    }

    /** Lets the main looper and the network run until the condition holds (at most 20 s). */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before any waiting, so one that already holds returns at once.
        // Each round idles 20 ms of looper time and sleeps 20 ms of real time, so background
        // network threads can also finish and post back.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out; latest toast: " + ShadowToast.getTextOfLatestToast());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void type(Activity activity, int id, String text) {
        View view = activity.findViewById(id);
        // Any view that is not a TextView is cast to the material EditText, so any other kind of
        // view fails with a ClassCastException.
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        } else {
            ((com.rey.material.widget.EditText) view).setText(text);
        }
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Waits for the activity to start another one, and builds that one from its intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda hand out the intent. getNextStartedActivity
        // removes the intent from the queue, so each started activity can be taken only once.
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    static SignUpScreen signUp(String name, String email, String mobile, String password) {
        SignInScreen signIn = launch();
        click(signIn, R.id.tv_sign_up);
        SignUpScreen signUp = next(signIn, SignUpScreen.class);
        type(signUp, R.id.edt_name, name);
        type(signUp, R.id.edt_email, email);
        type(signUp, R.id.edt_mobile, mobile);
        type(signUp, R.id.edt_password, password);
        click(signUp, R.id.btn_submit);
        return signUp;
    }

    static void selectDrawerItem(HomeScreen home, int position) {
        ListView items = (ListView) home.findViewById(R.id.drawerList);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        // executePendingTransactions returns false once nothing is left to run, so the loop
        // continues until the drawer's fragment change has been committed.
        waitUntil(() -> !home.getFragmentManager().executePendingTransactions());
    }

    /** Signs up through the app's screens and checks the OTP that the server sent. */
    OTPScreen registerCustomer(String name, String mobile) {
        // The email is the lowercased name at the example domain and the password is always pass1,
        // which is what the tests then sign in with.
        OTPScreen otp = next(signUp(name, name.toLowerCase() + "@example.com", mobile, "pass1"), OTPScreen.class);
        type(otp, R.id.inputOtpEdt, server.otpOf(mobile));
        click(otp, R.id.btn_verify_otp);
        waitForToast(ErrorMsg.OTP_SUCCESS);
        return otp;
    }

    /**
     * Takes the step while the server holds its replies, leaves the screen with back, and then lets
     * the replies arrive (2 s).
     */
    void leaveBeforeTheReply(HomeScreen home, Runnable step) {
        // The step runs while this thread holds the server's monitor, so any server code that
        // locks the same object cannot answer until back has been pressed and the fragment change
        // applied.
        synchronized (server) {
            step.run();
            shadowOf(Looper.getMainLooper()).idle();
            home.onBackPressed();
            home.getFragmentManager().executePendingTransactions();
        }
        long end = System.currentTimeMillis() + 2000;
        // waitUntil keeps the looper running for these 2 seconds, so late replies reach a screen
        // that is already gone.
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    static Fragment shown(HomeScreen home) {
        return home.getFragmentManager().findFragmentById(R.id.container);
    }

    static SignInScreen launch() {
        return Robolectric.buildActivity(SignInScreen.class).setup().get();
    }

    /** Signs in through SignInScreen and opens HomeScreen with the first-run tour already seen. */
    static HomeScreen signIn(String mobile, String password) {
        SignInScreen signIn = launch();
        type(signIn, R.id.edt_mobile, mobile);
        type(signIn, R.id.edt_password, password);
        click(signIn, R.id.btn_submit);
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(signIn).getNextStartedActivity()) != null);
        // The showcase preference is written after sign-in and before HomeScreen is built, so the
        // new screen reads it when it is created.
        new SharedPrefs(RuntimeEnvironment.getApplication()).savePreferences(RuntimeEnvironment.getApplication(), "pref_showcase", "showcase");
        return Robolectric.buildActivity(HomeScreen.class, started[0]).setup().get();
    }

    static String pref(String key) {
        // A missing key reads as the empty string, which is what the logout test expects for the
        // session.
        return new SharedPrefs(RuntimeEnvironment.getApplication()).readPreferences(RuntimeEnvironment.getApplication(), key, "");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits until the list shows the number of rows, laid out, and returns it. */
    static RecyclerView listWithRows(View root, int id, int rows) {
        RecyclerView list = (RecyclerView) root.findViewById(id);
        // A child count above zero means rows have been laid out, not only counted by the adapter.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows && list.getChildCount() > 0);
        return list;
    }
}
