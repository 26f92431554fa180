/*
 * Stores vehicle expenses locally with Sugar ORM and posts them to the server in the background. A
 * new expense is stamped with the time in seconds and the current user's organization.
 * uploadVehicleExpenses starts a task that walks the stored expenses of that organization and
 * passes each one to uploadExpense. Each post runs through APIService with a callback. On success
 * the expense and its expense type are deleted locally. On either outcome the id leaves the shared
 * sending set.
 */
package com.zalrafen.driviantasks.api.vehicle;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.expenseTypes.ExpenseType;
import com.zalrafen.driviantasks.api.user.User;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VehicleExpense extends SugarRecord implements Serializable {

    @Expose
    private User user;
    @Expose
    private String vehicle;
    @Expose
    private ExpenseType expense_type;
    @Expose
    private long timestamp;
    @Expose
    private double kilometers;
    @Expose
    private double cost;
    @Expose
    private String description;
    @Expose
    private String organization;

    /**
     * Holds the most recently started run, so a new one is started only when this one is not
     * running.
     */
    private static VehicleExpenseOperation vehicleExpenseOperation ;
    /**
     * Ids of the expenses posted and not answered yet; a later run does not post them again.
     */
    private static final Set<Long> sending = Collections.synchronizedSet(new HashSet<Long>());

    public VehicleExpense(){
    }

    public VehicleExpense(User user, String vehicle, ExpenseType expenseType, double kilometersValue , double costValue, String costDescription,  Context context) {

        this.user = user;
        this.vehicle = vehicle;
        this.expense_type = expenseType;
        // Whole seconds: a millisecond value of 12,345,678 becomes 12,345, because integer
        // division drops the remainder.
        this.timestamp = System.currentTimeMillis()/1000;
        this.kilometers = kilometersValue;
        this.cost = costValue;
        this.description = costDescription;
        // The organization is copied when the expense is created, and the upload task later
        // selects rows by this stored value.
        this.organization = User.getCurrentUser().getOrganization();
   }

    public static void uploadVehicleExpenses(Context context){

        // A new run starts when none has started yet, or when the last one is PENDING or FINISHED.
        // Only a RUNNING task blocks a second run.
        if (vehicleExpenseOperation == null){
            vehicleExpenseOperation = (VehicleExpenseOperation) new VehicleExpenseOperation().execute(context);
        } else {
            if (vehicleExpenseOperation.getStatus() != AsyncTask.Status.RUNNING){
                vehicleExpenseOperation = (VehicleExpenseOperation) new VehicleExpenseOperation().execute(context);
            }
        }

    }

    /**
     * Posts every stored expense of the current organization that is not awaiting a reply. It
     * finishes once the requests are issued, not when they are answered.
     */
    private static class VehicleExpenseOperation extends AsyncTask<Context, Void, String>{

        @Override
        protected String doInBackground(Context... params) {
            Context context = params[0];
            // Without a current user there is no organization to filter on, so the task posts
            // nothing and still returns.
            if (User.getCurrentUser() != null){
                String organization = User.getCurrentUser().getOrganization();
                // Each row is passed on at once. The loop does not wait for the previous post to
                // be answered.
                Iterator<VehicleExpense> vehicleExpenseIterator = Select.from(VehicleExpense.class).where(Condition.prop("organization").eq(organization)).iterator();
                while(vehicleExpenseIterator.hasNext()){
                    VehicleExpense vehicleExpense = vehicleExpenseIterator.next();
                    uploadExpense(vehicleExpense, context);
                }
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }



    private static void uploadExpense(final VehicleExpense expense, final Context context){
        // Set.add returns false when the id is already present, so an expense whose request is
        // still open is skipped. This is the only place ids enter the set.
        if (!sending.add(expense.getId())) {
            return;
        }
        APIService.getInstance(context).postVehicleExpense(expense, new Callback<VehicleExpense>() {
            @Override
            public void success(VehicleExpense vehicleExpense, Response response) {
                // Remove the locally stored expense once the server has accepted it
                expense.getExpense_type().delete();
                expense.delete();
                sending.remove(expense.getId());
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure only the marker is cleared and the row stays stored, so the next
                // upload run posts it again.
                sending.remove(expense.getId());
            }
        });
    }


    public ExpenseType getExpense_type(){ return expense_type; }
}
