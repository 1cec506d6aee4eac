/*
 * Fetches the ad list as JSON through the shared Volley request queue, turns each entry into a
 * CommercialApp with its images, and shows one at random in the holder view. getJson clears the
 * previous list before sending the request, so the list stays empty until the response arrives.
 * The response listener then refills the list and calls ShowCommercial. hide forwards to whichever
 * ad was shown last.
 */
package com.melsavel.android.iamhere.commercials;

import android.app.Activity;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.melsavel.android.iamhere.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommercialsHelper
{
    private final Activity activity;
    private final List<CommercialApp> commercials;
    private final ImageView holder;
    private String urll;
    /**
     * Last ad passed to show; null until a response with at least one ad has arrived.
     */
    private CommercialApp currentCommercial;

    private boolean jsonDownloadStarted = false;

    public void setJsonDownloadStarted(boolean jsonDownloadStarted) {
        this.jsonDownloadStarted = jsonDownloadStarted;
    }

    public boolean isJsonDownloadStarted() {
        return jsonDownloadStarted;
    }

    public CommercialsHelper(Activity activity, ImageView holder)
    {
        this.activity = activity;
        commercials = new ArrayList<CommercialApp>();
        this.holder = holder;
    }
    private void ShowCommercial()
    {
        if(commercials.size()>0) {
            int numComs = commercials.size();
            Random r = new Random();
            // A uniform pick, so the same ad can come up twice in a row, unlike the image choice
            // inside an ad.
            int comNum = r.nextInt(numComs);
            currentCommercial = commercials.get(comNum);
            commercials.get(comNum).show(holder);
        }

    }
    public void hide(){
        if(currentCommercial != null)
        {
            currentCommercial.hide();
        }
    }
    public void getJson() {
        jsonDownloadStarted = true;
        commercials.clear();
        String jsonURL;
        // The feed address can be overridden through the iamhere.ads.url system property;
        // otherwise the default is used.
        jsonURL = System.getProperty("iamhere.ads.url", "http://commercials.example/ads/ads.json");

        JsonObjectRequest getRequest = new JsonObjectRequest(jsonURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // Round-trips the object through its string form; if reparsing fails, the
                        // original object stays in use.
                        String s = jsonObject.toString();
                        try {
                            jsonObject = new JSONObject(s);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {

                            // getJSONArray throws JSONException when "apps" is missing or is not
                            // an array. The catch below then prints it and no ad is shown.
                            JSONArray apps = jsonObject.getJSONArray("apps");

                            if(apps!= null)
                            {
                                for(int i = 0;i<apps.length();i++)
                                {
                                    JSONObject commercialJSON = apps.getJSONObject(i);
                                    String url = commercialJSON.getString("link");
                                    String name = commercialJSON.getString("name");
                                    // skip the entry advertising this app itself
                                    if (!activity.getResources().getString(R.string.app_name).equals(name)){

                                        ArrayList<CommercialImage> images = new ArrayList<CommercialImage>();
                                        // An entry without an "images" array throws and ends the
                                        // whole loop. Entries added before it stay in the list,
                                        // but ShowCommercial is not reached.
                                        JSONArray comercialImagesJSON = commercialJSON.getJSONArray("images");

                                        if(comercialImagesJSON != null)
                                        {

                                            for (int d = 0; d< comercialImagesJSON.length();d++)
                                            {
                                                JSONObject comercialImageJSON = comercialImagesJSON.getJSONObject(d);
                                                String img = comercialImageJSON.getString("url");
                                                CommercialImage commercialImage = new CommercialImage(img);
                                                images.add(commercialImage);
                                            }

                                        }
                                        // An app with zero images is still added, and show on it
                                        // does nothing.
                                        CommercialApp commercialApp = new CommercialApp(name,url,images,activity);
                                        commercials.add(commercialApp);
                                    }
                                }

                                if(commercials.size()>0)
                                    ShowCommercial();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures are only printed, and the list stays empty after
                        // getJson's clear.
                        error.printStackTrace();
                    }
                }

        );
        // Volley delivers both listeners on the main thread, so the response handler may touch
        // views.
        VolleyApplication.getInstance().getRequestQueue().add(getRequest);
    }
}
