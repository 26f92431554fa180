package com.zalrafen.driviantasks.api.forms;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;

/**
 * One checklist question of a task's form, with its answer. The kind of question is given by
 * resourcetype: "NumberQuestion" and "TextField" are answered through value, any other kind is a
 * yes/no question answered through checked. Items are stored with the resource URI of their task.
 */
public class Item extends SugarRecord implements Serializable {

    public static final String TYPE_NUMBER_QUESTION = "NumberQuestion";
    public static final String TYPE_TEXT_FIELD = "TextField";

    @Expose
    @SerializedName("id")
    private int serverId;

    @Expose
    private String question;

    @Expose
    private String resourcetype;

    /**
     * The answer of a number or text question; null while unanswered.
     */
    @Expose
    private String value;

    /**
     * The answer of a yes/no question: true for yes, false for no and null while unanswered.
     */
    @Expose
    private Boolean checked;

    /**
     * Local only: the resource URI of the task the item belongs to.
     */
    private String taskResourceUri;

    /**
     * Default constructor for ORM
     */
    public Item() {
    }

    /**
     * @param taskResourceUri The task's resource URI, may be null
     * @return Returns the stored items of the task
     */
    public static Iterator<Item> getItemsByTask(String taskResourceUri) {
        if (taskResourceUri == null) {
            return Collections.<Item>emptyList().iterator();
        }
        return Select.from(Item.class).where(Condition.prop("task_resource_uri").eq(taskResourceUri)).iterator();
    }

    /**
     * A yes/no question is complete when answered yes; a number or text question when it has a
     * value.
     *
     * @return Returns true when the item is completed
     */
    public boolean isValid() {
        if (TYPE_NUMBER_QUESTION.equals(resourcetype) || TYPE_TEXT_FIELD.equals(resourcetype)) {
            return value != null && value.length() > 0;
        }
        return checked != null && checked;
    }

    public int getServerId() {
        return serverId;
    }

    public String getQuestion() {
        return question;
    }

    public String getResourcetype() {
        return resourcetype;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public void setTaskResourceUri(String taskResourceUri) {
        this.taskResourceUri = taskResourceUri;
    }
}
