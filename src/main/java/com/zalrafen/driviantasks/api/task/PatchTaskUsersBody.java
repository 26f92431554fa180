package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The body that sets a task's whole team: {"users": [ ... ]}.
 */
public class PatchTaskUsersBody {

    @Expose
    private List<TaskUser> users;

    public PatchTaskUsersBody() {
    }

    public List<TaskUser> getUsers() {
        return users;
    }

    public void setUsers(List<TaskUser> users) {
        this.users = users;
    }
}
