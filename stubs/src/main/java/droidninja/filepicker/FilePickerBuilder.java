/*
 * Stand-in for droidninja.filepicker.FilePickerBuilder (the Android "FilePicker" library by
 * droidninja), which no package registry reachable here serves. It starts FilePickerActivity,
 * this stand-in's plain picker, which returns the chosen file's path in the String ArrayList extra
 * "SELECTED_DOCS" as the library's 2.x versions do.
 */
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;

public class FilePickerBuilder {

    private int theme;
    private boolean docSupport = true;
    private final ArrayList<String> extensions = new ArrayList<>();

    private FilePickerBuilder() {
    }

    /**
     * A new builder for one pick.
     */
    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    /**
     * This stand-in picks one file per pick, which is what the app asks for (a count of 1).
     */
    public FilePickerBuilder setMaxCount(int maxCount) {
        return this;
    }

    /**
     * The theme of the picker screen.
     */
    public FilePickerBuilder setActivityTheme(int theme) {
        this.theme = theme;
        return this;
    }

    /**
     * With doc support on and no file type added, the picker offers the usual document types;
     * otherwise only the added types, or every file when none is added.
     */
    public FilePickerBuilder enableDocSupport(boolean docSupport) {
        this.docSupport = docSupport;
        return this;
    }

    /**
     * Offers files ending with one of the extensions (e.g. ".pdf"). The title, which the library
     * shows as a tab, is not shown by this stand-in.
     */
    public FilePickerBuilder addFileSupport(String title, String[] extensions) {
        this.extensions.addAll(Arrays.asList(extensions));
        return this;
    }

    /**
     * Starts the picker for a result with {@code requestCode}: RESULT_OK and the chosen path in
     * {@link FilePickerActivity#KEY_SELECTED_DOCS}.
     */
    public void pickFile(Activity activity, int requestCode) {
        ArrayList<String> types = new ArrayList<>(extensions);
        if (types.isEmpty() && docSupport) {
            types.addAll(Arrays.asList(".pdf", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".txt"));
        }
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra(FilePickerActivity.EXTRA_THEME, theme);
        intent.putStringArrayListExtra(FilePickerActivity.EXTRA_EXTENSIONS, types);
        activity.startActivityForResult(intent, requestCode);
    }
}
