/*
 * Shows the checklist items stored locally for one task and lets the user answer them in place,
 * then sends the answers to the server. onCreate binds the views and calls initialize, which reads
 * the task's resource URI from the intent, sets up the toolbar's save action and loads the items
 * through getTaskChecklists and createListView. Each row of the adapter writes its edits straight
 * into the Item objects of the shared checklistsList, so that list is what saveAction later sends.
 * saveAction PATCHes the task's form; on either outcome the items are saved locally and the screen
 * closes, and on failure a FormRequest is also stored.
 */
package com.zalrafen.driviantasks.tasks;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.forms.Form;
import com.zalrafen.driviantasks.api.forms.FormBody;
import com.zalrafen.driviantasks.api.forms.Item;
import com.zalrafen.driviantasks.api.task.FormRequest;
import com.zalrafen.driviantasks.api.task.Task;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Suppresses two IDE inspections for the whole activity.
 */
@SuppressWarnings({"MismatchedReadAndWriteOfArray", "ConvertToStringSwitch"})
public class TaskChecklistsList extends AppCompatActivity {
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.emptyView)
    TextView emptyView;

    // Kept as a field because the save failure callback reads the edited items back through it.
    ChecklistsArrayAdapter adapter;

    private Context context;
    // Backs both the adapter and the FormBody, so every row edit is already in this list when
    // saving.
    private List<Item> checklistsList;
    // Key used both to query the items and to look the task up again in saveAction.
    private String taskResourceUri;

    // Caches the row's child views; position is rewritten on every bind so the text watchers
    // attached to a recycled row write to the item it now shows.
    static class ViewHolder {
        private TextView checklistName;
        private RadioButton yes;
        private RadioButton no;
        private LinearLayout yesNoLayout;
        private EditText valueEditText;
        private EditText textEditText;
        private int position;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklists_list);

        ButterKnife.bind(this);

        context = this;

        // Lets the EditText widgets inside rows take focus before the ListView itself does.
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        initialize();
    }

    void initialize() {
        toolbar.setTitle(R.string.task_checklists);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity)context).onBackPressed());

        // Assumes the launching intent carries a taskResourceUri extra; with no extras bundle this
        // throws.
        Bundle extras = getIntent().getExtras();
        //noinspection ConstantConditions
        taskResourceUri = extras.getString("taskResourceUri");

        toolbar.inflateMenu(R.menu.menu_form);
        toolbar.setOnMenuItemClickListener(item -> {
            //noinspection SimplifiableIfStatement
            if (item.getItemId() == R.id.saveAction) {
                // With no items there is nothing to send, so the save action just closes the
                // screen.
                if (checklistsList.size() > 0) {
                    saveAction();
                } else {
                    finish();
                }
            }
            return true;
        });

        getTaskChecklists();
    }

    private void saveAction() {
        final MaterialDialog dialog;
        dialog = Utils.createProgressDialog(context);

        FormBody formBody = new FormBody(checklistsList);

        APIService api = APIService.getInstanceNulls(context);
        // The form's server id is turned into a String by concatenating it onto an empty string.
        api.patchForm("" + Task.getTaskByResourceUri(taskResourceUri).getForm().getServerId(), formBody, new Callback<Form>() {
            @Override
            public void success(Form form, Response response) {
                // Items are persisted locally on both outcomes, so the answers survive even if the
                // request fails.
                for (Item item : checklistsList) {
                    item.save();
                }
                // The task's form is looked up again and takes the valid and invalid item values
                // returned by the server.
                Form taskForm = Task.getTaskByResourceUri(taskResourceUri).getForm();
                taskForm.setInvalidItems(form.getInvalidItems());
                taskForm.setValidItems(form.getValidItems());
                taskForm.save();
                Utils.dismissProgressDialog(dialog);
                finish();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                for (Item item : checklistsList) {
                    item.save();
                }
                // On failure a FormRequest keyed by the task's server id is stored, and the form's
                // valid and invalid items are set from the locally edited list.
                FormRequest formRequest = new FormRequest(Task.getTaskByResourceUri(taskResourceUri).getServerId());
                formRequest.save();

                Task.getTaskByResourceUri(taskResourceUri).getForm().setValidInvalidItems(adapter.getItems());
                Utils.dismissProgressDialog(dialog);
                finish();
            }
        });
    }

    // Builds a new adapter over the current list and shows the empty view only when the list has
    // no items.
    private void createListView() {
        adapter = new ChecklistsArrayAdapter(this, checklistsList);
        //noinspection IfMayBeConditional
        if (checklistsList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        listView.setAdapter(adapter);
    }

    private void getTaskChecklists() {
        // Local query on the task_resource_uri column, matching the URI taken from the intent.
        checklistsList = Select.from(Item.class)
                .where(Condition.prop("task_resource_uri").eq(taskResourceUri))
                .list();
        createListView();
    }

    class ChecklistsArrayAdapter extends ArrayAdapter<Item> {
        private final Context context;

        ChecklistsArrayAdapter(Context context, List<Item> values) {
            super(context, R.layout.adapter_checklists_list, values);
            this.context = context;
        }

        /**
         * Returns the activity's checklistsList, which is the same list given to this adapter's
         * constructor.
         */
        public List<Item> getItems() {
            return checklistsList;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView;
            final ViewHolder holder;
            // A new row is inflated only when there is no recycled view; otherwise the holder is
            // read back from the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                //noinspection ConstantConditions
                rowView = inflater.inflate(R.layout.adapter_checklists_list, parent, false);
                holder.checklistName = rowView.findViewById(R.id.checklistName);
                holder.yes = rowView.findViewById(R.id.yes);
                holder.no = rowView.findViewById(R.id.no);
                holder.yesNoLayout = rowView.findViewById(R.id.yesNoLayout);
                holder.valueEditText = rowView.findViewById(R.id.valueEditText);
                holder.valueEditText.setTag(position);
                holder.textEditText = rowView.findViewById(R.id.textEditText);
                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (ViewHolder) rowView.getTag();
            }

            // Recycled rows keep their text watchers; they write to the row's current position
            holder.position = position;

            holder.checklistName.setText(checklistsList.get(position).getQuestion());
            // The item's resourcetype picks the editor: a numeric field, a free text field, or,
            // for any other type, the yes/no radio pair.
            if (checklistsList.get(holder.position).getResourcetype().equals(Item.TYPE_NUMBER_QUESTION)) {
                holder.yesNoLayout.setVisibility(View.GONE);
                holder.valueEditText.setVisibility(View.VISIBLE);
                holder.textEditText.setVisibility(View.GONE);
                if (checklistsList.get(position).getValue() != null) {
                    // Stored commas are shown as dots, e.g. "3,5" appears as "3.5".
                    holder.valueEditText.setText(checklistsList.get(holder.position).getValue().replace(",", "."));
                } else {
                    holder.valueEditText.setText("");
                }
                // The displayed value is set before this watcher is attached, so filling the field
                // does not fire it.
                holder.valueEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Clearing the field leaves the stored value unchanged. A lone "." is
                        // stored as "0", and "2,5" is stored as "2.5".
                        if (s.toString().length() > 0) {
                            if (s.toString().equals(".")) {
                                checklistsList.get(holder.position).setValue("0");
                            } else {
                                checklistsList.get(holder.position).setValue(s.toString().replace(",", "."));
                            }
                        }
                    }
                });
            } else if (checklistsList.get(position).getResourcetype().equals(Item.TYPE_TEXT_FIELD)) {
                holder.yesNoLayout.setVisibility(View.GONE);
                holder.valueEditText.setVisibility(View.GONE);
                holder.textEditText.setVisibility(View.VISIBLE);
                if (checklistsList.get(position).getValue() != null) {
                    holder.textEditText.setText(checklistsList.get(position).getValue());
                } else {
                    holder.textEditText.setText("");
                }
                holder.textEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Unlike the numeric field, emptying the text field clears the stored
                        // value to null.
                        if (s.toString().length() > 0) {
                            checklistsList.get(holder.position).setValue(s.toString());
                        } else {
                            checklistsList.get(holder.position).setValue(null);
                        }
                    }
                });
            } else {
                holder.yesNoLayout.setVisibility(View.VISIBLE);
                holder.valueEditText.setVisibility(View.GONE);
                holder.textEditText.setVisibility(View.GONE);
                // getChecked is a tri-state Boolean: null shows neither button selected, true
                // selects yes, false selects no.
                if (checklistsList.get(position).getChecked() != null) {
                    if (checklistsList.get(position).getChecked()) {
                        holder.yes.setChecked(true);
                        holder.no.setChecked(false);
                    } else {
                        holder.yes.setChecked(false);
                        holder.no.setChecked(true);
                    }
                } else {
                    holder.yes.setChecked(false);
                    holder.no.setChecked(false);
                }
            }

            // These listeners are set for every row type and use the bind-time position parameter,
            // not holder.position. Tapping yes when no was selected stores true and unchecks no.
            // Tapping yes when it was already the stored answer clears the value to null and
            // unchecks yes. Tapping yes when nothing was stored stores true.
            holder.yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.yes.isChecked()) {
                        if (checklistsList.get(position).getChecked() != null) {
                            if (holder.no.isChecked()) {
                                checklistsList.get(position).setChecked(true);
                                holder.no.setChecked(false);
                            } else {
                                checklistsList.get(position).setChecked(null);
                                holder.yes.setChecked(false);
                            }
                        } else {
                            checklistsList.get(position).setChecked(true);
                            holder.no.setChecked(false);
                        }
                    } else {
                        if (!holder.no.isChecked()) {
                            checklistsList.get(position).setChecked(null);
                        }
                    }
                }
            });
            // Mirror of the yes listener. For example, a stored false followed by another tap on
            // no gives null with both buttons unchecked.
            holder.no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.no.isChecked()) {
                        if (checklistsList.get(position).getChecked() != null) {
                            if (holder.yes.isChecked()) {
                                checklistsList.get(position).setChecked(false);
                                holder.yes.setChecked(false);
                            } else {
                                checklistsList.get(position).setChecked(null);
                                holder.no.setChecked(false);
                            }
                        } else {
                            checklistsList.get(position).setChecked(false);
                            holder.yes.setChecked(false);
                        }
                    } else {
                        if (!holder.yes.isChecked()) {
                            checklistsList.get(position).setChecked(null);
                        }
                    }
                }
            });
            return rowView;
        }
    }
}
