package com.zalrafen.driviantasks;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

/**
 * NFC state and its dialogs, over Android's NfcAdapter.
 */
public final class NFCUtils {

    private NFCUtils() {
    }

    /**
     * True when the device has an NFC adapter.
     */
    public static boolean checkIfNFCIsAvailable(Context context) {
        return NfcAdapter.getDefaultAdapter(context) != null;
    }

    /**
     * True when the device has an NFC adapter and it is switched on.
     */
    public static boolean checkIfNFCIsEnabled(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Tells the user NFC is off and offers the NFC settings screen.
     */
    public static void showEnableNFCDialog(final Context context) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        new MaterialDialog.Builder(context)
                .title(R.string.nfc_disabled_title)
                .content(R.string.nfc_disabled_content)
                .positiveText(R.string.nfc_open_settings)
                .negativeText(R.string.cancel)
                .onPositive((dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w("NFCUtils", "no NFC settings screen");
                    }
                })
                .theme(Theme.LIGHT)
                .show();
    }

    /**
     * Tells the user this device has no NFC.
     */
    public static void showUnavailableNFCDialog(Context context) {
        Utils.showErrorDialog(context, R.string.nfc_unavailable_title, R.string.nfc_unavailable_content);
    }

    /**
     * While the activity shows, every tag comes to its onNewIntent instead of starting another
     * activity. Undone with NfcAdapter.disableForegroundDispatch in onPause.
     */
    public static void enableForegroundDispatch(Activity activity, NfcAdapter nfcAdapter) {
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, flags);
        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
    }
}
