/*
 * Stand-in for the picker screen of droidninja.filepicker (the Android "FilePicker" library by
 * droidninja), which no package registry reachable here serves. A plain list of the files found
 * in the device's shared storage (Environment.getExternalStorageDirectory()) and in the app's own
 * files folders; tapping one finishes with RESULT_OK and its path in the String ArrayList extra
 * "SELECTED_DOCS". Its layout is stubs/src/main/res/layout/filepicker_activity.xml, compiled
 * into the app's R as every resource of the stand-ins.
 */
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalrafen.driviantasks.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FilePickerActivity extends Activity {

    public static final String KEY_SELECTED_DOCS = "SELECTED_DOCS";
    static final String EXTRA_THEME = "droidninja.filepicker.THEME";
    static final String EXTRA_EXTENSIONS = "droidninja.filepicker.EXTENSIONS";

    /**
     * Folders deeper than this under a storage root are not searched.
     */
    private static final int MAX_DEPTH = 6;
    /**
     * At most this many files are listed.
     */
    private static final int MAX_FILES = 1000;

    private final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filepicker_activity);

        List<String> extensions = getIntent().getStringArrayListExtra(EXTRA_EXTENSIONS);
        findFiles(extensions == null ? Collections.<String>emptyList() : extensions);

        List<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
        ListView list = findViewById(R.id.filepicker_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
        list.setOnItemClickListener((parent, view, position, id) -> choose(files.get(position)));
        findViewById(R.id.filepicker_empty).setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void choose(File file) {
        ArrayList<String> selected = new ArrayList<>();
        selected.add(file.getAbsolutePath());
        Intent data = new Intent();
        data.putStringArrayListExtra(KEY_SELECTED_DOCS, selected);
        setResult(RESULT_OK, data);
        finish();
    }

    private void findFiles(List<String> extensions) {
        Set<File> roots = new LinkedHashSet<>();
        roots.add(Environment.getExternalStorageDirectory());
        roots.add(getFilesDir());
        roots.add(getExternalFilesDir(null));
        Set<String> seen = new LinkedHashSet<>();
        for (File root : roots) {
            if (root != null) {
                walk(root, 0, extensions, seen);
            }
        }
        Collections.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
    }

    private void walk(File folder, int depth, List<String> extensions, Set<String> seen) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (files.size() >= MAX_FILES) {
                return;
            }
            if (child.isHidden()) {
                continue;
            }
            if (child.isDirectory()) {
                if (depth < MAX_DEPTH) {
                    walk(child, depth + 1, extensions, seen);
                }
            } else if (accepts(child, extensions) && seen.add(child.getAbsolutePath())) {
                files.add(child);
            }
        }
    }

    private static boolean accepts(File file, List<String> extensions) {
        if (extensions.isEmpty()) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (name.endsWith(extension.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
