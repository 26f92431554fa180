/*
 * Keeps user records in the local database through Sugar ORM and fills them from JSON with Gson,
 * where only fields marked @Expose are read or written. The static queries split the stored users
 * on the is_device column. The single row flagged as device is the current user, and every other
 * row belongs to the team. The id list and the bulk delete both start from that team query.
 */
package com.zalrafen.driviantasks.api.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class User extends SugarRecord implements Serializable {

    @Expose
    private int economy;

    @Expose
    @SerializedName("id")
    private int serverId;

    @Expose
    private String login;

    @Expose
    private String name;

    @Expose
    private String email;

    @Expose
    private String gender;

    @Expose
    private String organization;

    @Expose
    private String resourceUri;

    @Expose
    private String photo;

    @Expose
    private int safety;

    @Expose
    private String defaultVehicle;

    @Expose
    private String country;


    @Expose
    private boolean isViewer;

    @Expose
    private boolean isDevice;

    public static User getCurrentUser(){
        // The flag is matched against the string "1" because the boolean is stored as an integer
        // column; if no row matches, the null result sends the method to the fallback below.
        User currentUser = Select.from(User.class).where(Condition.prop("is_device").eq("1")).first();
        if (currentUser != null)
            return currentUser;
        // With no device row, the method falls back to the first stored user of any kind.
        return first(User.class);
    }

    public static List<User> getTeamUsers(){
        // Team users are the rows whose is_device is 0, so the device's own user never appears in
        // this list.
        return Select.from(User.class).where(Condition.prop("is_device").eq("0")).list();
    }

    public static List<Integer> getTeamUsersIds(){
        // Maps each team user to its server id in query order; with no team rows the result is an
        // empty list.
        List<User> teamUsers = getTeamUsers();
        List<Integer> teamUsersIds = new ArrayList<>();
        for (User user : teamUsers)
            teamUsersIds.add(user.getServerId());
        return teamUsersIds;
    }

    public static void deleteTeamUsers(){
        // Each team row is removed through its own delete call, and the device user stays stored.
        List<User> users = getTeamUsers();
        for (User user : users)
            user.delete();
    }

    public boolean isViewer() {
        return isViewer;
    }

    public boolean isDevice() {
        return isDevice;
    }

    /**
     * Flags this user as the device's own account, which is the row getCurrentUser selects once
     * the record is saved.
     */
    public void setDevice(boolean device) {
        isDevice = device;
    }

    public int getServerId() {
        return serverId;
    }

    public String getLogin() {
        return login;
    }

    public String getName() {
        return name;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public String getOrganization() {
        return organization;
    }

    public int getSafety() {
        return safety;
    }

    public int getEconomy() {
        return economy;
    }

    public String getDefaultVehicle() {
        return defaultVehicle;
    }

}
