/*
 * Singleton that fetches the image catalogue JSON with a Volley request and turns it into
 * ImageCategory objects held in memory. getJson clears the list, and the response handler then
 * parses categories in order. If at least one was parsed, it calls the IAddCategory given to set()
 * once per index, so the receiver can read each category back with getCategory. set() must
 * therefore be called before a response arrives.
 */
package com.melsavel.colorify.images;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.melsavel.colorify.VolleyApplication;
import com.melsavel.colorify.data.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagesHelper {

    private static ImagesHelper ourInstance = new ImagesHelper();

    public static ImagesHelper getInstance() {
        return ourInstance;
    }

    IAddCategory categoryAdder;
    List<ImageCategory> categories = new ArrayList<>();

    private ImagesHelper() {
    }

    public void set( IAddCategory categoryAdder ) {
        this.categoryAdder = categoryAdder;
    }

    public ImageCategory getCategory( int position ) {
        // An out-of-range or negative position is caught and yields null instead of an exception,
        // so callers must handle null.
        try {
            return categories.get( position );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return null;
    }

    public void getJson() {
        // Cleared before the request is sent, so getCategory returns null for every position until
        // the response has been parsed.
        categories.clear();

        JsonObjectRequest request = new JsonObjectRequest( Constants.IMAGES_URL, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse( JSONObject response ) {

                // The response is rebuilt from its own string form, and if that parse fails the
                // original object is kept.
                String json = response.toString();
                try {
                    response = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // A missing "categories", "name", "iconUrl", "images", "urlSmall" or
                    // "urlLarge" key throws JSONException and stops parsing. Categories added
                    // before the error stay in the list, but no addCategory call is made.
                    JSONArray jsonArrayCategories = response.getJSONArray("categories");
                    if (jsonArrayCategories != null) {
                        for (int i = 0; i < jsonArrayCategories.length(); i++) {

                            JSONObject imageCategory = jsonArrayCategories.getJSONObject(i);

                            String name = imageCategory.getString("name");
                            String iconUrl = imageCategory.getString("iconUrl");

                            ArrayList<Image> images = new ArrayList<Image>();

                            JSONArray jsonArrayImages = imageCategory.getJSONArray("images");
                            if (jsonArrayImages != null) {
                                for (int j = 0; j < jsonArrayImages.length(); j++) {

                                    JSONObject image = jsonArrayImages.getJSONObject(j);

                                    String urlSmall = image.getString("urlSmall");
                                    String urlLarge = image.getString("urlLarge");

                                    Image imageObject = new Image(urlSmall, urlLarge);
                                    images.add(imageObject);
                                }
                            }

                            ImageCategory categoryObject = new ImageCategory(name, images, iconUrl);
                            categories.add( categoryObject );
                        }
                        // An empty categories array adds nothing and skips the callbacks.
                        if( categories.size() > 0 ) {
                            populateCategories();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse( VolleyError error ) {
                error.printStackTrace();
            }
        } );
            VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    public void populateCategories() {
        for( int i = 0; i < categories.size(); i++ ) {
            categoryAdder.addCategory( i );
        }
    }
}
