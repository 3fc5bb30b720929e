/*
 * Downloads an image from a URL on a background thread and decodes it into a Bitmap, keeping the
 * result so a restarted loader hands it back without a new request. The connection is wrapped by
 * Firebase Performance instrumentation before it connects.
 */
package com.tordarel.ecare.network;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.loader.content.AsyncTaskLoader;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class BitmapAsyncTaskLoader extends AsyncTaskLoader<Bitmap> {

    private String mUrl;
    /**
     * Cached result; stays null until a decode succeeds, and also when decodeStream cannot decode
     * the data, so the next start downloads again.
     */
    private Bitmap mResponse;

    public BitmapAsyncTaskLoader(Activity activity, String url) {
        super(activity);
        mResponse = null;
        mUrl = url;
    }

    @Override
    public Bitmap loadInBackground() {
        try {
            URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(mUrl).openConnection());
            urlConnection.connect();

            InputStream input = urlConnection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(input);

            Bitmap myBitmap = BitmapFactory.decodeStream(bis);
            mResponse = myBitmap;
            bis.close();
            input.close();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // On a malformed URL or an I/O failure the exception is only printed and whatever
        // mResponse held is returned, null on a first attempt.
        return mResponse;
    }

    @Override
    protected void onStartLoading() {
        if (mResponse != null) {
            deliverResult(mResponse);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

}
