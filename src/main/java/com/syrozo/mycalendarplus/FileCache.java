/*
 * Maps URLs to files in the app cache directory and copies streams into them, giving downloaded
 * data a place on disk.
 */
package com.syrozo.mycalendarplus;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCache {
    protected static final int BUFFER_SIZE = 1024;

    protected File cacheDir;
    protected static final String PREFIX_URL = "u_";

    /**
     * Copies in 1024-byte chunks until end of stream and returns the bytes copied; on IOException
     * it stops and returns the count so far. Neither stream is closed here, so the caller closes
     * both.
     */
    public static int copyStream(InputStream input, OutputStream output) {
        byte[] buffer = new byte[BUFFER_SIZE];
        BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);
        BufferedOutputStream out = new BufferedOutputStream(output, BUFFER_SIZE);
        int count = 0, n = 0;
        try {
            while ((n = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                out.write(buffer, 0, n);
                count += n;
            }
        out.flush();
        } catch (IOException e) { e.printStackTrace(); }
        return count;
    }

    public FileCache(Context context) {
        cacheDir = context.getCacheDir();
    }
    public File getUrlFile(String url) {
        // The same url always yields the same file name, "u_" followed by MyCalendarActivity.md5
        // of the url.
        String key = PREFIX_URL + MyCalendarActivity.md5(url);
        return new File(cacheDir, key);
    }

}
