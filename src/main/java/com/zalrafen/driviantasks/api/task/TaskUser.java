package com.zalrafen.driviantasks.api.task;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.api.user.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A member of a task's team, stored with the resource URI of the task. The member's User is kept
 * as a JSON copy in the row rather than as a User row, because stored User rows other than the
 * device's are the device's own team (User.getTeamUsers).
 */
public class TaskUser extends SugarRecord implements Serializable {

    private static final Gson USER_GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Expose
    @SerializedName("id")
    private int serverId;

    /**
     * The task's resource URI.
     */
    @Expose
    private String task;

    @Expose
    @Ignore
    private User user;

    /**
     * Local only: the stored copy of user.
     */
    private String userJson;

    @Expose
    private boolean wasPresent;

    @Expose
    private boolean isLeader;

    /**
     * Default constructor for ORM
     */
    public TaskUser() {
    }

    /**
     * @param taskResourceUri The task's resource URI
     * @return Returns a new modifiable list of the task's stored members
     */
    public static List<TaskUser> getUsersByTask(String taskResourceUri) {
        if (taskResourceUri == null) {
            return new ArrayList<>();
        }
        List<TaskUser> taskUsers = new ArrayList<>(Select.from(TaskUser.class).where(Condition.prop("task").eq(taskResourceUri)).list());
        // The user is read back from its stored copy, so the rows can be sent as they are.
        for (TaskUser taskUser : taskUsers) {
            taskUser.getUser();
        }
        return taskUsers;
    }

    /**
     * @param taskResourceUri The task's resource URI
     * @return Returns the server ids of the task's members joined by commas, e.g. "4,9,2", or ""
     */
    public static String getExcludedUsersByTask(String taskResourceUri) {
        StringBuilder ids = new StringBuilder();
        for (TaskUser taskUser : getUsersByTask(taskResourceUri)) {
            User member = taskUser.getUser();
            if (member != null) {
                if (ids.length() > 0) {
                    ids.append(",");
                }
                ids.append(member.getServerId());
            }
        }
        return ids.toString();
    }

    /**
     * Replaces the stored members of a task with the given ones. A member already stored keeps
     * its row, so a screen still holding that row updates it rather than adding another.
     *
     * @param taskResourceUri The task's resource URI
     * @param taskUsers The task's members
     */
    public static void saveTaskUsers(String taskResourceUri, List<TaskUser> taskUsers) {
        List<TaskUser> stored = getUsersByTask(taskResourceUri);
        for (TaskUser taskUser : taskUsers) {
            taskUser.task = taskResourceUri;
            taskUser.setId(null);
            for (TaskUser old : stored) {
                if (old.serverId == taskUser.serverId) {
                    taskUser.setId(old.getId());
                    stored.remove(old);
                    break;
                }
            }
            taskUser.save();
        }
        for (TaskUser old : stored) {
            old.delete();
        }
    }

    /**
     * Stores the row with a fresh copy of the user.
     */
    @Override
    public long save() {
        if (user != null) {
            userJson = USER_GSON.toJson(user);
        }
        return super.save();
    }

    public int getServerId() {
        return serverId;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public User getUser() {
        if (user == null && userJson != null) {
            user = USER_GSON.fromJson(userJson, User.class);
        }
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isWasPresent() {
        return wasPresent;
    }

    public void setWasPresent(boolean wasPresent) {
        this.wasPresent = wasPresent;
    }

    public boolean isLeader() {
        return isLeader;
    }
}
