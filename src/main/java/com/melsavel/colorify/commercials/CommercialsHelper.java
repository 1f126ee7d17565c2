/*
 * Fetches a JSON list of advertised apps, keeps every app except the running one and shows a
 * random one in the given ImageView. The constructor registers a connectivity receiver that hides
 * the current commercial when the device goes offline. clearInstance unregisters that receiver and
 * drops the list, context and view, so it must be called before the helper is discarded. getJson
 * is the entry point: Volley hands the response to the listener, which builds CommercialApp
 * objects and then calls showCommercial.
 */
package com.melsavel.colorify.commercials;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.melsavel.colorify.R;
import com.melsavel.colorify.VolleyApplication;
import com.melsavel.colorify.analytics.Analytics;
import com.melsavel.colorify.data.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommercialsHelper {
    private static final String TAG = "CommercialsHelper";

    List<CommercialApp> commercials;
    Activity activity;
    Context _context;
    ImageView holder;
    private CommercialApp currentCommercial;
    private String adsUrl = "http://ads-server.example/ads/ads.json";
    private ConnectivityChangedReceiver connectivityChangedReceiver;
    /**
     * getJson sets this to true; nothing in this class sets it back, so only the public setter can
     * clear it.
     */
    boolean jsonDownloadStarted = false;

    public void setJsonDownloadStarted(boolean jsonDownloadStarted) {
        this.jsonDownloadStarted = jsonDownloadStarted;
    }

    public boolean isJsonDownloadStarted() {
        return jsonDownloadStarted;
    }

    public CommercialsHelper(Activity activity, ImageView holder) {
        this.activity = activity;
        this.commercials = new ArrayList<>();
        this.holder = holder;
        // Hands the activity to the Settings singleton, which holds the last shown commercial and
        // image indices used for random picks.
        Settings.getInstance().setContext(activity);
        this._context = activity;
        registerServices();
    }

    /**
     * The order matters: unregisterServices uses _context, so it runs before that field is set to
     * null.
     */
    public void clearInstance(){
        unregisterServices();
        hideCommercial();
        this._context = null;
        this.commercials = null;
        this.holder = null;
        logInfo("clear instance");
    }

    /**
     * Uses the same selection as CommercialApp.show, but over apps and with its own last-shown
     * index, so with several apps the previous pick is never repeated. currentCommercial is stored
     * so that hideCommercial can reach it.
     */
    public void showCommercial(){
        logInfo("showCommercial");
        if (commercials.size() > 0) {
            int place = 0;
            int size = commercials.size();
            if(size > 1){
                Random rand = new Random();
                place = rand.nextInt(size);
                while(place == Settings.getInstance().getLastShownCommercial()){
                    place = rand.nextInt(size);
                }
            }

            currentCommercial = commercials.get(place);
            Settings.getInstance().setLastShownCommercial(place);
            commercials.get(place).show(holder);
        }
    }

    public void hideCommercial(){
        logInfo("hideCommercial");
        if(currentCommercial != null) {
            currentCommercial.hide();
        }
    }

    public void getJson() {
        logInfo("getJson");
        jsonDownloadStarted = true;
        // Cleared first so that a repeated fetch replaces the list instead of appending
        // duplicates.
        commercials.clear();
        JsonObjectRequest request = new JsonObjectRequest(adsUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logInfo("on response");
                JSONObject jObj = response;
                String json = response.toString();
                // Re-parses the response text into a new JSONObject; if that fails, jObj still
                // holds the original response.
                try {
                    jObj = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // A missing "apps" array or entry field throws JSONException, which ends the
                    // loop in the catch below. Apps already added stay in the list, but nothing is
                    // shown.
                    JSONArray apps = jObj.getJSONArray("apps");
                    if(apps != null) {
                        for (int i = 0; i < apps.length(); i++) {
                            JSONObject commercialApp = apps.getJSONObject(i);
                            String link = commercialApp.getString("link");
                            String name = commercialApp.getString("name");
                            logInfo("name: " + name);
                            String appName = activity.getResources().getString(R.string.app_name);
                            logInfo("appName: " + appName);
                            // Entries whose name matches this app's app_name resource are skipped,
                            // so the running app never appears among its own commercials.
                            if(!appName.equals(name)){
                                ArrayList<CommercialImage> images = new ArrayList<>();
                                JSONArray jImages = commercialApp.getJSONArray("images");
                                if(jImages != null){
                                    for (int j = 0; j < jImages.length(); j++) {
                                        JSONObject jImage = jImages.getJSONObject(j);
                                        String url = jImage.getString("url");
                                        logInfo("imageUrl: " + url);
                                        images.add(new CommercialImage(url));
                                    }
                                }
                                // The list is null if clearInstance ran while the request was in
                                // flight, so in that case nothing is added or shown.
                                if(commercials != null) {
                                    commercials.add(new CommercialApp(name, link, images, activity));
                                }
                            }
                        }
                        if(commercials != null && commercials.size() > 0) {
                            showCommercial();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }



    public class ConnectivityChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            logInfo("received connectivity change");
            if(Analytics.isOnline(_context)){
                logInfo("online");
            }else{
                logInfo("offline");
                hideCommercial();
            }
        }
    }

    private void registerServices(){
        // The null check keeps a second call from registering a duplicate receiver;
        // unregisterServices resets the field so that the receiver can be registered again.
        if(connectivityChangedReceiver == null){
            logInfo("register connectivityChangedReceiver");
            connectivityChangedReceiver = new ConnectivityChangedReceiver();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            _context.registerReceiver(connectivityChangedReceiver, filter);
        }
    }

    private void unregisterServices(){
        if(connectivityChangedReceiver != null){
            logInfo("unregister connectivityChangedReceiver");
            _context.unregisterReceiver(connectivityChangedReceiver);
            connectivityChangedReceiver = null;
        }
    }

    private static void logInfo(String msg){
        Log.i(TAG, msg);
    }
}
