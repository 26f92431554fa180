package com.zalrafen.driviantasks.sms;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.api.task.Task;

import java.util.ArrayList;

/**
 * Texts a task's location contact the organization's default SMS.
 */
public final class SMSManager {

    /**
     * Request code of the SEND_SMS permission request.
     */
    public static final int REQUEST_SEND_SMS = 7301;

    private SMSManager() {
    }

    /**
     * Sends the default SMS text (prefs "defaultSms", stored from the organization) to the phone
     * of the task's location. Without the SEND_SMS permission it asks for it (when given an
     * Activity) and sends nothing; the user sends again once granted.
     *
     * @param task The task whose location is texted
     * @param context Context, an Activity to be able to ask for the permission
     * @param location The device's last known position, or null; not part of the text
     * @return true when the text was handed to the system
     */
    public static boolean sendSMS(Task task, Context context, Location location) {
        if (task == null || task.getLocation() == null) {
            return false;
        }
        String phone = task.getLocation().getPhone();
        String text = context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE).getString("defaultSms", "");
        if (phone == null || phone.trim().isEmpty() || text == null || text.isEmpty()) {
            return false;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            if (context instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.SEND_SMS}, REQUEST_SEND_SMS);
            }
            return false;
        }

        try {
            SmsManager smsManager = SmsManager.getDefault();
            if (text.length() <= 160) {
                smsManager.sendTextMessage(phone.trim(), null, text, null, null);
            } else {
                smsManager.sendMultipartTextMessage(phone.trim(), null, divide(smsManager, text), null, null);
            }
        } catch (RuntimeException e) {
            Log.e("SMSManager", "SMS not sent", e);
            Toast.makeText(context, R.string.sms_not_sent, Toast.LENGTH_SHORT).show();
            return false;
        }
        Toast.makeText(context, R.string.sms_sent, Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * The parts of a long text, as the platform divides it; where it cannot (no telephony
     * service to ask), in parts of 67 characters, which fit one SMS in any encoding.
     */
    private static ArrayList<String> divide(SmsManager smsManager, String text) {
        try {
            return smsManager.divideMessage(text);
        } catch (UnsupportedOperationException e) {
            ArrayList<String> parts = new ArrayList<>();
            for (int start = 0; start < text.length(); start += 67) {
                parts.add(text.substring(start, Math.min(text.length(), start + 67)));
            }
            return parts;
        }
    }
}
