// Stand-in for com.me.cache's ImageLoader: loads a URL's image off the main thread, caches its bytes under cacheDir/folder, sets it.
package com.me.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import vn.sdk.lib.SecurityUtils;

public class ImageLoader {
    private final File folder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context, String folderName) {
        folder = new File(context.getCacheDir(), folderName);
    }

    /**
     * A URL that can't be loaded or decoded leaves the view as it is.
     */
    public void displayImage(final String url, final ImageView imageView) {
        // The view remembers its latest URL, so a recycled row doesn't get an older image.
        imageView.setTag(url);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                if (bitmap != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (url.equals(imageView.getTag())) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            }
        });
    }

    private Bitmap load(String url) {
        try {
            File file = new File(folder, SecurityUtils.getMD5(url));
            boolean cached = file.exists();
            byte[] bytes = cached ? Files.readAllBytes(file.toPath()) : download(url);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null && !cached) {
                folder.mkdirs();
                // Written aside and moved in whole, so a load of the same URL never reads half a file.
                File part = File.createTempFile("img", ".part", folder);
                Files.write(part.toPath(), bytes);
                Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        } finally {
            connection.disconnect();
        }
    }
}
