// Stand-in for the video player library: reads an image (http: or file:), decodes it and shows it
// in the ImageView; a failure is emitted as an error event.
package com.brightcove.player.display.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.brightcove.player.event.EventEmitter;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class LoadImageTask extends AsyncTask<URI, Void, Bitmap> {

    private final ImageView imageView;
    private final EventEmitter eventEmitter;
    private String failure;

    public LoadImageTask(ImageView imageView, EventEmitter eventEmitter) {
        this.imageView = imageView;
        this.eventEmitter = eventEmitter;
    }

    @Override
    protected Bitmap doInBackground(URI... uris) {
        try (InputStream stream = uris[0].toURL().openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            if (bitmap == null) {
                failure = "Could not decode the image at " + uris[0];
            }
            return bitmap;
        } catch (Exception exception) {
            failure = "Could not load the image: " + exception;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        } else {
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("message", failure);
            eventEmitter.emit("error", properties);
        }
    }
}
