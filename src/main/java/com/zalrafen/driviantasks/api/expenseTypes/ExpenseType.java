package com.zalrafen.driviantasks.api.expenseTypes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * A kind of vehicle expense. The server names are codes such as MAINTENANCE, FUEL and ROAD_TOLLS.
 * Types are cached locally so the picker works offline. Every JSON key is named explicitly, so
 * the JSON is the same with or without a naming policy (AddVehicleExpense parses an expense with a
 * plain Gson).
 */
public class ExpenseType extends SugarRecord implements Serializable {

    @Expose
    @SerializedName("id")
    private int serverId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("resource_uri")
    private String resourceUri;

    /**
     * Default constructor for ORM
     */
    public ExpenseType() {
    }

    /**
     * Stores the given types, replacing any stored row with the same server id.
     *
     * @param expenseTypes The types to store
     */
    public static void saveExpenseTypes(Iterator<ExpenseType> expenseTypes) {
        while (expenseTypes.hasNext()) {
            ExpenseType expenseType = expenseTypes.next();
            List<ExpenseType> stored = Select.from(ExpenseType.class)
                    .where(Condition.prop("server_id").eq(expenseType.getServerId())).list();
            for (ExpenseType old : stored) {
                old.delete();
            }
            expenseType.save();
        }
    }

    /**
     * @param search Part of the name; an empty string matches every type
     * @return Returns the stored types whose name contains the text, ordered by name
     */
    public static List<ExpenseType> searchExpenseTypes(String search) {
        return Select.from(ExpenseType.class)
                .where(Condition.prop("name").like("%" + search + "%"))
                .orderBy("name").list();
    }

    /**
     * @return Returns every stored type, ordered by name
     */
    public static List<ExpenseType> getAllExpenseTypes() {
        return Select.from(ExpenseType.class).orderBy("name").list();
    }

    public int getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    public String getResourceUri() {
        return resourceUri;
    }
}
