package com.zalrafen.driviantasks.api;

import com.zalrafen.driviantasks.api.attachments.Attachment;
import com.zalrafen.driviantasks.api.attachments.AttachmentsListResponse;
import com.zalrafen.driviantasks.api.changeModes.ClockOutRequest;
import com.zalrafen.driviantasks.api.changeModes.RecordingTripRequest;
import com.zalrafen.driviantasks.api.evidence.Evidence;
import com.zalrafen.driviantasks.api.expense.Expense;
import com.zalrafen.driviantasks.api.expense.ExpenseListResponse;
import com.zalrafen.driviantasks.api.expenseTypes.ExpenseTypesListResponse;
import com.zalrafen.driviantasks.api.forms.Form;
import com.zalrafen.driviantasks.api.forms.FormBody;
import com.zalrafen.driviantasks.api.materials.Material;
import com.zalrafen.driviantasks.api.materials.MaterialListResponse;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.api.task.CancelTaskBody;
import com.zalrafen.driviantasks.api.task.PatchTaskUsersBody;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskListResponse;
import com.zalrafen.driviantasks.api.task.TaskStatus;
import com.zalrafen.driviantasks.api.task.TaskTypesListResponse;
import com.zalrafen.driviantasks.api.task.TaskUser;
import com.zalrafen.driviantasks.api.task.TaskUserBody;
import com.zalrafen.driviantasks.api.user.ModuleResponse;
import com.zalrafen.driviantasks.api.user.PermissionsResponse;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.user.UserListResponse;
import com.zalrafen.driviantasks.api.user.UserMetrics;
import com.zalrafen.driviantasks.api.vehicle.VehicleExpense;
import com.zalrafen.driviantasks.api.vehicle.VehicleListResponse;
import com.zalrafen.driviantasks.api.workplan.WorkPlanResponse;
import com.zalrafen.driviantasks.api.workplan.WorkPlanTaskListResponse;
import com.zalrafen.driviantasks.api.workplan.WorkPlanUserListResponse;

import java.util.ArrayList;
import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;

/**
 * The REST backend as Retrofit 1 sees it. Every path lives under /api/v1/, collections are plural
 * and end with a slash. List endpoints answer a page {"count", "next", "previous", "results"}.
 * Every call is asynchronous: the Callback comes last and the method returns nothing.
 * Use it through APIService.getInstance(context), which adds the base URL and the sign-in token.
 */
public interface APIInterface {

    // ---- Tasks ----

    /**
     * Lists tasks. The values are sent as given: callers pass the search text already URL-encoded
     * and dates as "yyyy-MM-dd+HH:mm:ss", where "+" stands for a space.
     */
    @GET("/api/v1/tasks/")
    void getTasks(@QueryMap(encodeValues = false) Map<String, String> query, Callback<TaskListResponse> callback);

    @GET("/api/v1/tasks/{id}/")
    void getTask(@Path("id") String taskId, @QueryMap Map<String, String> query, Callback<Task> callback);

    @POST("/api/v1/tasks/")
    void postTask(@Body Map<String, Object> body, Callback<Task> callback);

    @PATCH("/api/v1/tasks/{id}/")
    void patchTask(@Path("id") int taskId, @Body Map<String, Object> body, Callback<Task> callback);

    /**
     * Bulk change: each map carries the task "id" plus the fields to change.
     */
    @PATCH("/api/v1/tasks/")
    void patchTask(@Body ArrayList<Map<String, Object>> body, Callback<ArrayList<Task>> callback);

    /**
     * Refuses a task: the body {"user": null} takes it from the user, and the server takes it out
     * of the work plan. Use it through APIService.getInstanceNulls so that the null is sent.
     */
    @PATCH("/api/v1/tasks/{id}/")
    void cancelTask(@Path("id") int taskId, @Body CancelTaskBody body, Callback<Task> callback);

    @POST("/api/v1/task_status/")
    void postTaskStatus(@Body TaskStatus body, Callback<TaskStatus> callback);

    @PATCH("/api/v1/tasks/{id}/users/")
    void patchTaskUsers(@Path("id") int taskId, @Body PatchTaskUsersBody body, Callback<Task> callback);

    @PATCH("/api/v1/task_users/{id}/")
    void patchTaskUser(@Path("id") String taskUserId, @Body TaskUserBody body, Callback<TaskUser> callback);

    @GET("/api/v1/tasks/{id}/materials/")
    void getTaskMaterials(@Path("id") int taskId, Callback<MaterialListResponse> callback);

    @POST("/api/v1/tasks/{id}/materials/")
    void postTaskMaterials(@Path("id") int taskId, @Body Material body, Callback<Object> callback);

    @PATCH("/api/v1/tasks/{id}/materials/{material}/")
    void patchTaskMaterials(@Path("id") int taskId, @Path("material") int materialId,
                            @Body Map<String, String> body, Callback<Object> callback);

    @GET("/api/v1/tasks/{id}/attachments/")
    void getTaskAttachments(@Path("id") int taskId, Callback<AttachmentsListResponse> callback);

    @Multipart
    @POST("/api/v1/tasks/{id}/attachments/")
    void postTaskAttachment(@Path("id") int taskId, @Part("file") TypedFile file,
                            @Part("description") String description, Callback<Attachment> callback);

    @GET("/api/v1/task_types/")
    void getTaskTypes(@QueryMap Map<String, String> query, Callback<TaskTypesListResponse> callback);

    @PATCH("/api/v1/forms/{id}/")
    void patchForm(@Path("id") String formId, @Body FormBody body, Callback<Form> callback);

    // ---- Locations (patchTaskLocation and patchLocation are the same endpoint) ----

    @GET("/api/v1/locations/")
    void getLocations(@QueryMap Map<String, String> query, Callback<LocationListResponse> callback);

    @PATCH("/api/v1/locations/{id}/")
    void patchTaskLocation(@Path("id") int locationId, @Body Map<String, String> body, Callback<Location> callback);

    @PATCH("/api/v1/locations/{id}/")
    void patchLocation(@Path("id") int locationId, @Body Map<String, String> body, Callback<Location> callback);

    // ---- Evidences ----

    /**
     * Evidence without a file: barcode, QR code or tag, with the code read.
     */
    @FormUrlEncoded
    @POST("/api/v1/evidences/")
    void postEvidence(@Field("task") String task, @Field("type") String type, @Field("code") String code,
                      Callback<Evidence> callback);

    /**
     * Evidence with a file: photo or signature.
     */
    @Multipart
    @POST("/api/v1/evidences/")
    void postEvidence(@Part("task") String task, @Part("file") TypedFile file, @Part("type") String type,
                      @Part("description") String description, Callback<Evidence> callback);

    @GET("/api/v1/evidences/{id}/")
    void getEvidence(@Path("id") String evidenceId, Callback<Evidence> callback);

    @DELETE("/api/v1/evidences/{id}/")
    void deleteEvidence(@Path("id") long evidenceId, Callback<String> callback);

    // ---- Materials and modules ----

    @GET("/api/v1/materials/")
    void getMaterials(@QueryMap Map<String, String> query, Callback<MaterialListResponse> callback);

    @GET("/api/v1/modules/")
    void getModules(Callback<ModuleResponse> callback);

    // ---- Work plans ----

    @GET("/api/v1/workplans/")
    void getWorkPlan(@QueryMap Map<String, String> query, Callback<WorkPlanResponse> callback);

    @GET("/api/v1/workplans/{id}/users/")
    void getWorkPlanUser(@Path("id") int workPlanId, Callback<WorkPlanUserListResponse> callback);

    @GET("/api/v1/workplans/{id}/users/{user}/tasks/")
    void getWorkPlanUserTasks(@Path("id") int workPlanId, @Path("user") int workPlanUserId,
                              Callback<WorkPlanTaskListResponse> callback);

    // ---- Users and organization ----

    @GET("/api/v1/users/")
    void getUsers(@Query("exclude") String excludedIds, @QueryMap Map<String, String> query,
                  Callback<UserListResponse> callback);

    @GET("/api/v1/users/{id}/")
    void getUser(@Path("id") String userId, Callback<User> callback);

    /**
     * Changes the user's fields, e.g. {"gcm_token": "..."}.
     */
    @PATCH("/api/v1/users/{id}/")
    void patchUser(@Path("id") int userId, @Body Map<String, String> body, Callback<User> callback);

    @GET("/api/v1/users/{id}/permissions/")
    void getPermissions(@Path("id") int userId, Callback<PermissionsResponse> callback);

    /**
     * Today's counters of the user. With includePreviousTasks the open tasks of earlier days count
     * as remaining too.
     */
    @GET("/api/v1/users/{id}/metrics/")
    void getUserMetrics(@Path("id") int userId, @Query("include_previous_tasks") boolean includePreviousTasks,
                        Callback<UserMetrics> callback);

    @GET("/api/v1/organizations/{id}/")
    void getOrganization(@Path("id") String organizationId, Callback<Organization> callback);

    // ---- Job mode ----

    @POST("/api/v1/clock_out/")
    void postClockOut(@Body ClockOutRequest body, Callback<ClockOutRequest> callback);

    @POST("/api/v1/recording_trips/")
    void postRecordingTrip(@Body RecordingTripRequest body, Callback<RecordingTripRequest> callback);

    // ---- Vehicles and expenses ----

    @GET("/api/v1/vehicles/")
    void getVehicles(@QueryMap Map<String, String> query, Callback<VehicleListResponse> callback);

    @GET("/api/v1/vehicle_expenses/")
    void getExpenses(@QueryMap Map<String, String> query, Callback<ExpenseListResponse> callback);

    @POST("/api/v1/vehicle_expenses/")
    void postVehicleExpense(@Body VehicleExpense body, Callback<VehicleExpense> callback);

    @PATCH("/api/v1/vehicle_expenses/{id}/")
    void patchExpense(@Path("id") int expenseId, @Body VehicleExpense body, Callback<Expense> callback);

    @GET("/api/v1/expense_types/")
    void getExpenseTypes(@QueryMap Map<String, String> query, Callback<ExpenseTypesListResponse> callback);
}
