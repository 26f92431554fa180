/*
 * Reads one NFC tag while the screen is in front. onResume turns on foreground dispatch and
 * onPause turns it off, so tags reach onNewIntent only between those two calls. onNewIntent hands
 * the intent to readCode, which looks for an NDEF message first in the intent extras and then in
 * the tag's cached message, and otherwise falls back to the tag id. getRecordText decodes the
 * first record and toHex formats the id. An empty result shows a toast and keeps the screen
 * waiting; any other result finishes the screen.
 */
package com.zalrafen.driviantasks.activities;

import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrafen.driviantasks.NFCUtils;
import com.zalrafen.driviantasks.R;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Waits for an NFC tag while it shows, and returns the tag's content as the "code" extra with
 * RESULT_OK. The content is the first NDEF record's text (a well-known text record's text, a URI
 * record's URI, or any other record's payload), or else the tag id in hexadecimal.
 */
public class ReadNFCActivity extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private Context context;
    private NfcAdapter nfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_nfc);
        ButterKnife.bind(this);
        context = this;

        toolbar.setTitle(R.string.read_nfc_title);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity) context).onBackPressed());

        // This is null on a device without NFC. onResume and onPause check for that before
        // touching dispatch.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    /**
     * While this screen shows, every tag comes to onNewIntent instead of starting another
     * activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            NFCUtils.enableForegroundDispatch(this, nfcAdapter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            // Turns off the dispatch that onResume turned on, before the activity leaves the
            // foreground.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String code = readCode(intent);
        // A null or empty code does not count as a read. The screen stays open so another tag can
        // be tried.
        if (code == null || code.length() == 0) {
            Toast.makeText(context, R.string.code_not_read, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent result = new Intent();
        result.putExtra("code", code);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Returns the tag's text, or null when the intent carries neither NDEF messages nor a tag id.
     */
    static String readCode(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        NdefMessage message = null;
        Parcelable[] raw = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (raw != null && raw.length > 0) {
            // Only the first message is used. Messages delivered as intent extras are preferred
            // over asking the Tag object.
            message = (NdefMessage) raw[0];
        } else if (tag != null) {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                // getCachedNdefMessage returns the message read when the tag was discovered,
                // without connecting to the tag. It can be null, in which case the code falls
                // through to the id.
                message = ndef.getCachedNdefMessage();
            }
        }
        if (message != null && message.getRecords().length > 0) {
            String text = getRecordText(message.getRecords()[0]);
            // Empty record text also falls through to the tag id, so an empty code is never
            // returned from here.
            if (text != null && text.length() > 0) {
                return text;
            }
        }

        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id == null && tag != null) {
            // The id extra is preferred. The Tag's own id is used only when that extra is absent.
            id = tag.getId();
        }
        // For example, id bytes {0x04, 0x1F} become "041F". An absent or zero-length id yields
        // null.
        return id != null && id.length > 0 ? toHex(id) : null;
    }

    private static String getRecordText(NdefRecord record) {
        byte[] payload = record.getPayload();
        if (payload == null || payload.length == 0) {
            return null;
        }
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
            // Status byte: bit 7 set means UTF-16, the low six bits are the language code length.
            boolean utf16 = (payload[0] & 0x80) != 0;
            // For example, a status byte of 0x02 means UTF-8 with a two-byte language code such as
            // "en", so the text starts at index 3.
            int languageLength = payload[0] & 0x3F;
            int start = 1 + languageLength;
            // A status byte that claims more language bytes than the payload holds returns null
            // instead of reading out of range.
            if (start > payload.length) {
                return null;
            }
            return new String(payload, start, payload.length - start,
                    utf16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
        }
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(record.getType(), NdefRecord.RTD_URI)
                || record.getTnf() == NdefRecord.TNF_ABSOLUTE_URI) {
            // toUri expands the URI record's prefix byte into the full URI. If it returns null,
            // the raw payload is decoded below instead.
            android.net.Uri uri = record.toUri();
            if (uri != null) {
                return uri.toString();
            }
        }
        // Any other record, such as a MIME record, is returned as its whole payload decoded as
        // UTF-8.
        return new String(payload, StandardCharsets.UTF_8);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // %02X pads to two digits and prints a negative byte as unsigned, so 5 gives "05" and
            // -1 gives "FF". Locale.US keeps the digits ASCII.
            builder.append(String.format(Locale.US, "%02X", b));
        }
        return builder.toString();
    }
}
