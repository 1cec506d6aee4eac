/*
 * Shows one ad for an app. show picks an image index at random, avoiding the index that Settings
 * holds as last shown when there are several images, records the new choice, and downloads that
 * image on a background AsyncTask. When the download finishes on the UI thread, the bitmap goes
 * into the remembered ImageView, the view becomes visible, and a click opens the app link through
 * a browsable ACTION_VIEW intent. hide clears and collapses that same view, so it has an effect
 * only after show has stored one.
 */
package com.melsavel.android.iamhere.commercials;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.melsavel.android.iamhere.helpers.Settings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class CommercialApp
{
    public CommercialApp(String name, String appUrl, ArrayList<CommercialImage> images, Context context) {
        this.context = context;
        this.appUrl = appUrl;
        this.images = images;
    }

    private boolean seenByUser = false;
    private Context context;
    private String appUrl;

    /**
     * Fixed at construction; an empty list makes show do nothing at all.
     */
    private final List<CommercialImage> images;
    String imageUrl;
    private ImageView imageView;


    public void show(ImageView imageView)
    {
        if(images.size()>0){
            // Stored so that hide and the download callback act on the view from the latest show
            // call.
            this.imageView = imageView;
            int numberOfImages = images.size();
            int r = 0;
            if(numberOfImages>1)
            {
                // pick a random image different from the one shown last time
                Random random = new Random();
                r = random.nextInt(numberOfImages);
                // The stored last index is shared by every ad. With three images and a last index
                // of 1, draws repeat until 0 or 2 comes up; if the stored index is out of range
                // for this ad, the first draw stands.
                while (r == Settings.getInstance().getLastShownImage(context))
                {
                    r = random.nextInt(numberOfImages);
                }
            }
            // Saved even with one image, where r stays 0.
            Settings.getInstance().setLastShownImage(context,r);
            DownLoadImage downLoadImage = new DownLoadImage();
            downLoadImage.execute(images.get(r));
        }
    }
    public void hide()
    {
        if(imageView!=null) {
            imageView.setImageResource(0);
            imageView.setVisibility(View.GONE);
        }
    }
    class DownLoadImage extends AsyncTask<Object, CommercialImage, Object> {
        /**
         * Runs on the UI thread after doInBackground; result is the decoded Bitmap or null.
         */
        @Override
        protected void onPostExecute(Object result) {
            // A failed download leaves the ad hidden and unseen.
            if(imageView!=null && result!=null) {
                imageView.setImageBitmap((Bitmap) result);
                seenByUser = true;
                imageView.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                        i.setData(Uri.parse(appUrl));
                        context.startActivity(i);
                    }
                });
            }
        }

        @Override
        protected Object doInBackground(Object[] image) {
            Bitmap bitmap = null;
            try {
                URL url = new URL(((CommercialImage) image[0]).imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream stream = connection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                }
            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
            return bitmap;
        }
    }
}
