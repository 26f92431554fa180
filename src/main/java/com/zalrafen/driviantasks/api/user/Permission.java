package com.zalrafen.driviantasks.api.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.Iterator;

/**
 * A permission the user holds, named by a code. The user's permissions are stored as rows and
 * replaced whenever they are fetched again.
 */
public class Permission extends SugarRecord {

    public static final String TASKS = "TASKS";
    public static final String VEHICLES = "VEHICLES";
    public static final String LOCATIONS = "LOCATIONS";
    public static final String WRITE_MATERIALS = "WRITE_MATERIALS";

    @Expose
    @SerializedName("id")
    private int serverId;

    /**
     * The permission code, one of the constants above.
     */
    @Expose
    private String name;

    /**
     * Default constructor for ORM
     */
    public Permission() {
    }

    /**
     * Replaces the stored permissions with the given ones.
     *
     * @param permissions The user's permissions
     */
    public static void savePermissions(Iterator<Permission> permissions) {
        deleteAll(Permission.class);
        while (permissions.hasNext()) {
            Permission permission = permissions.next();
            permission.setId(null);
            permission.save();
        }
    }

    private static boolean hasPermission(String name) {
        return Select.from(Permission.class).where(Condition.prop("name").eq(name)).count() > 0;
    }

    public static boolean hasTasksPermission() {
        return hasPermission(TASKS);
    }

    public static boolean hasVehiclesPermission() {
        return hasPermission(VEHICLES);
    }

    public static boolean hasLocationsPermission() {
        return hasPermission(LOCATIONS);
    }

    public static boolean hasWriteMaterialsPermission() {
        return hasPermission(WRITE_MATERIALS);
    }

    public int getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }
}
