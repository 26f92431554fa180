package com.zalrafen.driviantasks.preferences;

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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Edits the date format the tasks page uses for a day other than today. Each choice shows its
 * pattern and today's date in it; a tap stores its index at once through PreferencesUtils.
 */
public class PreferencesActivity extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.listView)
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        ButterKnife.bind(this);
        Context context = this;

        toolbar.setTitle(R.string.preferences_title);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity) context).onBackPressed());

        // The labels follow PreferencesUtils' patterns in the same order, so a row's position is
        // the stored index.
        String[] labels = getResources().getStringArray(R.array.date_formats);
        String[] choices = new String[Math.min(labels.length, PreferencesUtils.getDateFormatCount())];
        Date today = new Date();
        for (int i = 0; i < choices.length; i++) {
            String sample = new SimpleDateFormat(PreferencesUtils.getDateFormat(i), Locale.getDefault())
                    .format(today);
            choices[i] = labels[i] + "  (" + sample + ")";
        }

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice,
                choices));
        int current = PreferencesUtils.getDateFormatIndex(context);
        if (current >= 0 && current < choices.length) {
            listView.setItemChecked(current, true);
        }
        listView.setOnItemClickListener((adapterView, view, position, id) ->
                PreferencesUtils.setDateFormatIndex(context, position));
    }
}
