package com.zalrafen.driviantasks.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.zalrafen.driviantasks.R;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * The app's handle on the REST backend. Retrofit 1 refuses to build an interface that extends
 * another, so Retrofit builds APIInterface and the instance handed out here is a Proxy of this
 * interface that forwards every call to it.
 * The base URL is {@link #getServerUrl}; every request carries
 * "Authorization: Bearer <token>" from the "token" preference that sign-in stored.
 */
public interface APIService extends APIInterface {

    /** Keeps the backend address apart from "DrivianProPrefs", which logout clears. */
    String SERVER_PREFS = "DrivianServerPrefs";

    /**
     * The shared instance. Its Gson leaves null fields out of request bodies.
     */
    static APIService getInstance(Context context) {
        return APIServiceInstances.get(context, false);
    }

    /**
     * Like getInstance, but the Gson writes null fields, e.g. for CancelTaskBody(null) or
     * unanswered checklist items.
     */
    static APIService getInstanceNulls(Context context) {
        return APIServiceInstances.get(context, true);
    }

    /**
     * The backend base URL: "serverUrl" in the preferences SERVER_PREFS, else R.string.server_url.
     * Both this client and the sign-in service read it here.
     */
    static String getServerUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SERVER_PREFS, Context.MODE_PRIVATE);
        String url = prefs.getString("serverUrl", null);
        if (url == null || url.trim().isEmpty()) {
            url = context.getString(R.string.server_url);
        }
        return url.trim();
    }

    /**
     * Forgets both instances, so the next call builds them with the current preferences.
     */
    static void removeInstance() {
        APIServiceInstances.clear();
    }
}

/**
 * Builds and keeps the two APIService instances. An instance is rebuilt when the server URL
 * preference has changed since it was built.
 */
final class APIServiceInstances {

    static final String PREFS = "DrivianProPrefs";

    private static APIService instance;
    private static APIService instanceNulls;
    private static String instanceUrl;
    private static String instanceNullsUrl;

    private APIServiceInstances() {
    }

    static synchronized APIService get(Context context, boolean serializeNulls) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String url = APIService.getServerUrl(appContext);
        if (serializeNulls) {
            if (instanceNulls == null || !url.equals(instanceNullsUrl)) {
                instanceNulls = create(appContext, url, true);
                instanceNullsUrl = url;
            }
            return instanceNulls;
        }
        if (instance == null || !url.equals(instanceUrl)) {
            instance = create(appContext, url, false);
            instanceUrl = url;
        }
        return instance;
    }

    static synchronized void clear() {
        instance = null;
        instanceNulls = null;
        instanceUrl = null;
        instanceNullsUrl = null;
    }

    private static APIService create(final Context context, String url, boolean serializeNulls) {
        GsonBuilder gsonBuilder = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        if (serializeNulls) {
            gsonBuilder.serializeNulls();
        }

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(url)
                .setConverter(new GsonConverter(gsonBuilder.create()))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // Read on every request, so a token stored after sign-in applies at once.
                        String token = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null);
                        if (token != null && !token.isEmpty()) {
                            request.addHeader("Authorization", "Bearer " + token);
                        }
                        request.addHeader("Accept", "application/json");
                    }
                })
                .build();
        final APIInterface target = restAdapter.create(APIInterface.class);

        return (APIService) Proxy.newProxyInstance(APIService.class.getClassLoader(),
                new Class<?>[]{APIService.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getDeclaringClass() == Object.class) {
                            switch (method.getName()) {
                                case "equals":
                                    return proxy == args[0];
                                case "hashCode":
                                    return System.identityHashCode(proxy);
                                default:
                                    return "APIService(" + target + ")";
                            }
                        }
                        try {
                            return method.invoke(target, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }
}
