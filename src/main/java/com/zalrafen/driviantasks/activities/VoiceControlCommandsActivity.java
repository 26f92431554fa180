/*
 * Shows a screen with a titled toolbar and a plain list of the strings in the
 * voice_control_commands array resource, one per row. onCreate inflates the layout, binds the two
 * views, styles the toolbar and its back arrow, then fills the list.
 */
package com.zalrafen.driviantasks.activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrafen.driviantasks.R;

/**
 * Lists the voice commands a task screen understands. The list is read-only.
 */
public class VoiceControlCommandsActivity extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.listView)
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_control_commands);
        // Needs the layout set first; binding before setContentView would leave toolbar and
        // listView null.
        ButterKnife.bind(this);
        Context context = this;

        toolbar.setTitle(R.string.voice_control_commands_title);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // context is this activity, so the back arrow acts like the Back button.
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity) context).onBackPressed());

        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.voice_control_commands)));
    }
}
