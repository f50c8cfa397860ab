/*
 * ImageView that can be given a bitmap, resource id, drawable, URI or URL through setImage. For a
 * URL it shows the disk-cached copy at once, or a blank profile placeholder, and downloads the
 * image in a background task when there is no usable cached copy or that copy is a day old. The
 * download is written to the FileCache file, decoded from there, and shown on the UI thread only
 * if the view still wants that URL.
 */
package com.syrozo.mycalendarplus;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class ImageLoaderView extends ImageView {
    /**
     * Shared by all instances and created from the context of the first view that asks for it.
     */
    protected static FileCache fileCache = null;
    /**
     * The URL most recently requested; the background task compares against it to drop results for
     * a view that has moved on to another URL.
     */
    protected String _url = null;

    public ImageLoaderView(Context context) {
        super(context);
    }
    public ImageLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ImageLoaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Any exception, from a bad URL to a connection or HTTP failure, is swallowed and gives null,
     * which setImageUrl treats as no download.
     */
    public static InputStream getUrlStream(String url) {
        InputStream stream = null;
        try {
            URL imageUrl = new URL(url);

            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-agent", "Mozilla/4.0");
            conn.connect();
            stream = conn.getInputStream();
        } catch (Exception e) {}

        return stream;
    }

    public FileCache getFileCache() {
        if (fileCache == null) {
            fileCache = new FileCache(getContext());
        }
        return fileCache;
    }

    public void setImage(Object data) {
        // Null shows the placeholder; an object of any type not listed here leaves the current
        // image unchanged.
        if (data == null) {
            setImageResource(R.drawable.profile_blank);
        } else if (data instanceof Bitmap)
            setImageBitmap((Bitmap)data);
        else if (data instanceof Integer)
            setImageResource((Integer)data);
        else if (data instanceof Drawable)
            setImageDrawable((Drawable)data);
        else if (data instanceof Uri)
            setImageURI((Uri)data);
        else if (data instanceof String)
            setImageUrl((String)data);
    }


    public void setImageUrl(String url) {
        _url = url;

        Bitmap bm = null;
        boolean needsUpdating = false;
        if (url != null) {
            File cacheFile = getFileCache().getUrlFile(url);
            // A missing file always triggers a download; an existing file that decodes to null
            // also triggers one, because bm stays null.
            needsUpdating = !cacheFile.exists();

            if (cacheFile.exists()) {
                try {
                    FileInputStream cached = new FileInputStream(cacheFile);
                    bm = BitmapFactory.decodeStream(cached);
                    cached.close();
                } catch (IOException e) { e.printStackTrace(); }

                // refresh the cached bitmap if it's older than 1 day
                if (cacheFile.lastModified() <= (new Date()).getTime() - (1000 * 60 * 60 * 24))
                    needsUpdating = true;
            }
        }

        if (bm != null)
            setImageBitmap(bm);
        else
            setImageResource(R.drawable.profile_blank);

        // One day is 86,400,000 ms; a cached file 30 hours old is shown immediately and also
        // replaced in the background. A null url shows the placeholder and starts nothing.
        if (url != null && (bm == null || needsUpdating)) {

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // _url is read when the task runs, not when it was created, so a newer
                        // setImageUrl call in between makes this task fetch the newer URL.
                        String startingUrl = _url;
                        File cacheFile = getFileCache().getUrlFile(startingUrl);

                        InputStream input = getUrlStream(startingUrl);
                        if (input != null) {
                            // The old file is deleted only after a stream was obtained, so a
                            // failed connection keeps the stale copy.
                            cacheFile.delete();
                            OutputStream output = new FileOutputStream(cacheFile);
                            FileCache.copyStream(input, output);
                            output.close();
                            input.close();

                            // decode from the freshly written cache file
                            FileInputStream fresh = new FileInputStream(cacheFile);
                            final Bitmap bm = BitmapFactory.decodeStream(fresh);
                            fresh.close();
                            // If _url changed during the download, the cache file is still updated
                            // but the bitmap is not shown.
                            if (_url != null && startingUrl.equals(_url)) {
                                // setImageBitmap has to run on the UI thread. It is posted there
                                // through the Activity, or else through the view.
                                if (getContext() instanceof Activity) {
                                    ((Activity)getContext()).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setImageBitmap(bm);
                                        }
                                    });
                                } else {
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setImageBitmap(bm);
                                        }
                                    });
                                }
                            }
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }

                    return null;
                }

            }.execute();
        }

    }
}
