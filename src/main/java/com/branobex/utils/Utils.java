package com.branobex.utils;

import android.content.Context;
import android.util.Patterns;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Small helpers shared by the screens: toasts, input checks, number and date formats.
 */
public class Utils {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isValidEmailAddress(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** A mobile number is 10 digits. */
    public static boolean isValidPhoneNumber(String phone) {
        return phone.matches("[0-9]{10}");
    }

    /** Drops the fraction of a price: 45.75 gives 45. */
    public static int getIntegerValue(double value) {
        return (int) value;
    }

    /** A slot time such as "08:00:00" shown as "08:00 AM"; text that is no time stays as it is. */
    public static String dateFormatNote(String time) {
        try {
            return new SimpleDateFormat("hh:mm a", Locale.US).format(new SimpleDateFormat("HH:mm", Locale.US).parse(time));
        } catch (ParseException | NullPointerException e) {
            return time;
        }
    }

    /** A date in the device's medium format (as the date picker gives it) as yyyy-MM-dd. */
    public static String changeDateFormat1(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(DateFormat.getDateInstance().parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
