/*
 * Downloads and decodes an image from a URL on its own thread, then hands the bitmap, or null on
 * failure, to a listener. process starts the thread, and when a handler is given the listener is
 * called through it, so a main-looper handler gets results on the UI thread. The handler field is
 * static, so all loaders share it and it holds the one passed most recently.
 */
package org.android.tvprogram;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class ImageLoader extends Thread {
    interface onImageReceivedListener {
        void onImageReceived(Bitmap bitmap);
    }

    private static Handler handler;
    private final String url;
    private final onImageReceivedListener listener;

    public static void process(String url, onImageReceivedListener listener, Handler handler) {
        new ImageLoader(url, listener, handler).start();
    }

    private ImageLoader(String url, onImageReceivedListener listener, Handler handler) {
        ImageLoader.handler = handler;
        this.listener = listener;
        this.url = url;
    }

    @Override
    public void run() {
        Bitmap bitmap;
        try {
            try (InputStream in = new URL(url).openConnection().getInputStream()) {
                // decodeStream returns null for data it cannot decode, and that null reaches the
                // listener just like a failure.
                bitmap = BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (listener == null) return;
            if (handler != null)
                handler.post(() -> { listener.onImageReceived(null); });
            else listener.onImageReceived(null);
            return;
        } catch (Throwable e) {
            // Still notify the listener before propagating the failure
            if (listener != null) {
                if (handler != null)
                    handler.post(() -> { listener.onImageReceived(null); });
                else listener.onImageReceived(null);
            }
            // Other errors are reported to the listener as null first, then rethrown to end the
            // thread.
            throw e;
        }
        if (listener == null) return;
        if (handler != null) {
            Bitmap bitmap1 = bitmap;
            handler.post(() -> { listener.onImageReceived(bitmap1); });
        }
        else listener.onImageReceived(bitmap);
    }
}
