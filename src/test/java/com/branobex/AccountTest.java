/*
 * Drives sign-up, OTP checks, sign-in, profile edits, change of password and logout through the
 * app's screens. It checks toasts, started activities, drawer texts and saved preferences against
 * the server's data. Each test starts from SignInScreen or from a fresh sign-in and follows the
 * screens in order, taking each new activity from the one that started it. The SMS PDU builder and
 * its bit packer give the OTP screen a message in the raw form the phone receives.
 */
package com.branobex;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.branobex.activity.BillingAddressScreen;
import com.branobex.activity.ChangePassword;
import com.branobex.activity.HomeScreen;
import com.branobex.activity.OTPScreen;
import com.branobex.activity.PersonalDetailsScreen;
import com.branobex.activity.SignInScreen;
import com.branobex.activity.SignUpScreen;
import com.branobex.constants.ErrorMsg;
import com.branobex.fragment.ProfileFragment;
import com.branobex.utils.Utils;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, sign in, sign up, OTP, profile edits, change password, logout. */
public class AccountTest extends ShopTestCase {

    static View openProfile(HomeScreen home) {
        // Drawer position 4 opens the profile; the wait ends once the billing address text is
        // filled in, so callers get a loaded view.
        selectDrawerItem(home, 4);
        View profile = home.getFragmentManager().findFragmentById(R.id.container).getView();
        waitUntil(() -> text(profile, R.id.billingAddress).length() > 0);
        return profile;
    }

    static SignInScreen logout(HomeScreen home) {
        selectDrawerItem(home, 5);
        waitUntil(() -> !home.getSupportFragmentManager().getFragments().isEmpty());
        // The confirmation dialog shows up later as the first support fragment, so it is awaited
        // first; its positive action confirms, after which HomeScreen starts SignInScreen.
        Dialog dialog = ((DialogFragment) home.getSupportFragmentManager().getFragments().get(0)).getDialog();
        dialog.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        return next(home, SignInScreen.class);
    }

    @Test
    public void signUpThenCheckTheOtpThatTheSmsFillsInThenSignInLandsOnHome() {
        SignUpScreen signUp = signUp("Meena", "meena@example.com", "9123456780", "pass1");
        OTPScreen otp = next(signUp, OTPScreen.class);
        // The SMS that the server sent arrives and fills the OTP in.
        String code = server.otpOf("9123456780");
        // The SMS arrives as a broadcast whose pdus extra holds one raw PDU from an alphanumeric
        // sender.
        otp.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{smsDeliverPdu("BBLTOP", "Your OTP password:" + code)}));
        waitUntil(() -> code.equals(((EditText) otp.findViewById(R.id.inputOtpEdt)).getText().toString()));
        // A gateway's wording with a space after the colon and text after the code fills in the code alone.
        type(otp, R.id.inputOtpEdt, "");
        otp.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{smsDeliverPdu("BBLTOP", "Your OTP password: " + code + ". Do not share it.")}));
        waitUntil(() -> code.equals(((EditText) otp.findViewById(R.id.inputOtpEdt)).getText().toString()));
        click(otp, R.id.btn_verify_otp);
        waitForToast(ErrorMsg.OTP_SUCCESS);
        assertTrue(otp.isFinishing());

        HomeScreen home = signIn("9123456780", "pass1");
        assertEquals("Meena", text(home.findViewById(R.id.fragment_drawer), R.id.drawerUserName));
        // first_login reads 1 for an account that has just signed up, while the seeded customer
        // reads 0.
        assertEquals("1", pref("first_login"));
    }

    /** A GSM SMS-DELIVER PDU from an alphanumeric sender, with a 7-bit text. */
    private static byte[] smsDeliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // The sender length is counted in 4-bit halves of the packed sender, rounded up: BBLTOP
        // has 6 characters, which is 42 bits, and (42 + 3) / 4 gives 11.
        pdu.write((sender.length() * 7 + 3) / 4);
        pdu.write(0xD0);
        byte[] address = pack(sender);
        pdu.write(address, 0, address.length);
        pdu.write(0x00);
        pdu.write(0x00);
        pdu.write(new byte[]{0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00}, 0, 7);
        // The count written before the user data is the number of characters, not the number of
        // packed bytes that follow.
        pdu.write(text.length());
        byte[] userData = pack(text);
        pdu.write(userData, 0, userData.length);
        return pdu.toByteArray();
    }

    private static byte[] pack(String text) {
        // Each character takes seven bits, rounded up to whole bytes: 6 characters take (42 + 7) /
        // 8 = 6 bytes, and 8 characters take 7.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            // Character i starts at bit 7·i, counted from the low bit of the first byte, and only
            // its low 7 bits are kept.
            int bit = i * 7, septet = text.charAt(i) & 0x7f;
            packed[bit / 8] |= (byte) (septet << (bit % 8));
            // At bit offsets 0 and 1 the seven bits still fit in the current byte, while at higher
            // offsets the top bits spill into the next byte. For i = 1, offset 7 puts the low bit
            // into byte 0 and the other 6 bits into byte 1. The byte cast drops the bits shifted
            // past bit 7, which are the ones the next byte receives.
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
            }
        }
        return packed;
    }

    @Test
    public void seededCustomerSignsInAndASavedSignInOpensHomeDirectly() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        View drawer = home.findViewById(R.id.fragment_drawer);
        assertEquals("Ravi", text(drawer, R.id.drawerUserName));
        assertEquals(SEEDED_MOBILE, text(drawer, R.id.drawerUserMobile));
        assertEquals("0", pref("first_login"));

        // A second launch of SignInScreen, with the sign-in saved, starts HomeScreen at once
        // instead of showing the form.
        SignInScreen again = launch();
        assertEquals(HomeScreen.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedSignInShowsTheServersError() {
        SignInScreen signIn = launch();
        type(signIn, R.id.edt_mobile, SEEDED_MOBILE);
        type(signIn, R.id.edt_password, "wrong");
        click(signIn, R.id.btn_submit);
        waitForToast("No match for Mobile number and/or Password");
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    @Test
    public void signInOfAnAccountWithoutOtpResendsItAndTheNewOneActivates() {
        SignUpScreen signUp = signUp("Arun", "arun@example.com", "9000000001", "pass1");
        next(signUp, OTPScreen.class);
        String first = server.otpOf("9000000001");
        SignInScreen signIn = launch();
        type(signIn, R.id.edt_mobile, "9000000001");
        type(signIn, R.id.edt_password, "pass1");
        click(signIn, R.id.btn_submit);
        OTPScreen otp = next(signIn, OTPScreen.class);
        // Signing in to an account whose OTP was never checked sends a new OTP and opens the OTP
        // screen.
        waitForToast(ErrorMsg.OTP_SENT_MSG);
        String resent = server.otpOf("9000000001");

        // The first code must be refused; if the server issued the same code twice, 0000 is used
        // as the wrong code instead.
        type(otp, R.id.inputOtpEdt, first.equals(resent) ? "0000" : first);
        click(otp, R.id.btn_verify_otp);
        waitForToast(ErrorMsg.OTP_MISMATCH);
        type(otp, R.id.inputOtpEdt, resent);
        click(otp, R.id.btn_verify_otp);
        waitForToast(ErrorMsg.OTP_SUCCESS);
    }

    @Test
    public void editPersonalDetails() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        View profile = openProfile(home);
        profile.findViewById(R.id.editPersonalTv).performClick();
        PersonalDetailsScreen details = next(home, PersonalDetailsScreen.class);
        type(details, R.id.lastNameEdt, "Shankar");
        type(details, R.id.emailEdt, "ravi.s@example.com");
        click(details, R.id.btn_update);
        waitForToast("Profile Details Updated");
        // The update is checked through the saved preferences, which now hold the new email and
        // last name.
        assertEquals("ravi.s@example.com", pref("user_email"));
        assertEquals("Shankar", pref("user_last_name"));
    }

    private BillingAddressScreen newAddressFromProfile(HomeScreen home, String pincode) {
        View profile = openProfile(home);
        // The link must read Add Address, so the screen opens to create an address rather than
        // edit one; pressing update is left to the caller.
        assertEquals("Add Address", text(profile, R.id.editShippingTv));
        profile.findViewById(R.id.editShippingTv).performClick();
        BillingAddressScreen address = next(home, BillingAddressScreen.class);
        type(address, R.id.newDoorNoEdt, "7");
        type(address, R.id.streetNameEdt, "Beach Road");
        type(address, R.id.apartmentNameEdt, "Sea Breeze");
        type(address, R.id.areaNameEdt, "Besant Nagar");
        type(address, R.id.locationEdt, "Chennai");
        type(address, R.id.postCodeEdt, pincode);
        return address;
    }

    @Test
    public void addAnAddressWithAServedPincode() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        BillingAddressScreen address = newAddressFromProfile(home, "600040");
        click(address, R.id.btn_update);
        waitForToast("Address Details updated");
        assertTrue(address.isFinishing());

        shadowOf(home).resetIsFinishing();
        ProfileFragment profile = (ProfileFragment) home.getFragmentManager().findFragmentById(R.id.container);
        // The fragment's onResume is called directly to reload the profile, since the home
        // activity itself is not paused and resumed here.
        profile.onResume();
        waitUntil(() -> text(profile.getView(), R.id.shippingAddress).contains("Beach Road"));
    }

    @Test
    public void anAddressOutsideTheServedAreaIsRefused() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        BillingAddressScreen address = newAddressFromProfile(home, "110001");
        com.rey.material.widget.EditText postCode = (com.rey.material.widget.EditText) address.findViewById(R.id.postCodeEdt);
        // The pincode is checked as it is typed, so the error shows before update is pressed;
        // pressing update keeps the error and leaves the screen open.
        waitUntil(() -> postCode.getError() != null);
        click(address, R.id.btn_update);
        assertEquals(ErrorMsg.SERVICE_NOT_AVAILABLE, postCode.getError().toString());
        assertFalse(address.isFinishing());
    }

    @Test
    public void changePasswordThenSignInWithTheNewOne() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        View profile = openProfile(home);
        profile.findViewById(R.id.changePassword).performClick();
        ChangePassword change = next(home, ChangePassword.class);
        type(change, R.id.edt_password, "fresh9");
        type(change, R.id.edt_confirm_password, "fresh9");
        click(change, R.id.btn_submit);
        waitForToast("Password has been updated");

        logout(home);
        // Signing in again with the new password reaches the drawer with the seeded name.
        assertEquals("Ravi", text(signIn(SEEDED_MOBILE, "fresh9").findViewById(R.id.fragment_drawer), R.id.drawerUserName));
    }

    @Test
    public void logoutClearsTheSignInAndReturnsToSignIn() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        logout(home);
        assertEquals("", pref("session"));
        assertTrue(home.isFinishing());
    }

    @Test
    public void signUpChecksItsFieldsInOrder() {
        // Each step fixes the field that the last toast named and breaks the next one, which shows
        // the checks run in the order name, email, mobile, password. Each toast is read at once
        // without waiting, so these checks are synchronous.
        SignUpScreen screen = signUp("", "a@b.co", "9123456789", "pass1");
        assertEquals(ErrorMsg.EMPTY_NAME, ShadowToast.getTextOfLatestToast());
        type(screen, R.id.edt_name, "Meena");
        type(screen, R.id.edt_email, "not-an-email");
        click(screen, R.id.btn_submit);
        assertEquals(ErrorMsg.VALID_EMAIL, ShadowToast.getTextOfLatestToast());
        type(screen, R.id.edt_email, "a@b.co");
        type(screen, R.id.edt_mobile, "12345");
        click(screen, R.id.btn_submit);
        assertEquals(ErrorMsg.VALID_MOBILE_NUMBER, ShadowToast.getTextOfLatestToast());
        type(screen, R.id.edt_mobile, "9123456789");
        type(screen, R.id.edt_password, "abc");
        click(screen, R.id.btn_submit);
        assertEquals(ErrorMsg.PASSWORD_LENGTH, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void signUpWithARegisteredMobileIsRefused() {
        signUp("Ravi", "other@example.com", SEEDED_MOBILE, "pass1");
        // A mobile number that the server already holds is refused, and the app shows
        // ErrorMsg.MOBILE_NOT_FOUND for it.
        waitForToast(ErrorMsg.MOBILE_NOT_FOUND);
    }

    @Test
    public void signInChecksItsFieldsAndTheConnection() {
        SignInScreen signIn = launch();
        click(signIn, R.id.btn_submit);
        assertEquals(ErrorMsg.EMPTY_MOBILE_NUMBER, ShadowToast.getTextOfLatestToast());
        type(signIn, R.id.edt_mobile, "98765");
        click(signIn, R.id.btn_submit);
        assertEquals(ErrorMsg.VALID_MOBILE_NUMBER, ShadowToast.getTextOfLatestToast());
        type(signIn, R.id.edt_mobile, SEEDED_MOBILE);
        click(signIn, R.id.btn_submit);
        assertEquals(ErrorMsg.EMPTY_PASSWORD, ShadowToast.getTextOfLatestToast());
        type(signIn, R.id.edt_password, SEEDED_PASSWORD);
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network the connection check fails; it runs only after the field checks
        // have passed.
        shadowOf(manager).setActiveNetworkInfo(null);
        click(signIn, R.id.btn_submit);
        assertEquals(ErrorMsg.INTERNET_CONNECTION, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void utilsRules() {
        assertTrue(Utils.isValidEmailAddress("ravi.kumar@example.com"));
        assertFalse(Utils.isValidEmailAddress("ravi.kumar@"));
        assertTrue(Utils.isValidPhoneNumber("9876543210"));
        assertFalse(Utils.isValidPhoneNumber("987654321"));
        assertFalse(Utils.isValidPhoneNumber("98765432ab"));
        assertEquals(45, Utils.getIntegerValue(45.75));
        assertEquals("05:00 PM", Utils.dateFormatNote("17:00:00"));
        // dateFormatNote turns a 24-hour time into 12-hour text, and returns text it cannot parse
        // unchanged.
        assertEquals("soon", Utils.dateFormatNote("soon"));
        // The picked date is formatted in the default locale's date style. Calendar months count
        // from 0, so month 11 is the twelfth month, matching -12- in the expected text.
        String picked = java.text.DateFormat.getDateInstance().format(new java.util.GregorianCalendar(2026, 11, 24).getTime());
        assertEquals("2026-12-24", Utils.changeDateFormat1(picked));
    }
}
