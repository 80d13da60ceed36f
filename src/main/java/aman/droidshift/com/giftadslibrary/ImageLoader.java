/*
 * Loads a bitmap from a URL into an ImageView off the UI thread and keeps the running task in the
 * view's tag. A later call for the same view cancels the earlier task. This stops a slow download
 * from painting an old icon into a list row that has since been recycled for another item.
 */
package aman.droidshift.com.giftadslibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageLoader{
    public ImageLoader(){
    }
    public void loadImage(final ImageView imageView, final String url){
        Object obj=imageView.getTag();
        if(obj instanceof AsyncTask){
            ((AsyncTask<?, ?, ?>) obj).cancel(true);
        }
        AsyncTask<String, Void, Bitmap> fetcher=new AsyncTask<String, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... url_string) {
                // Any failure returns null, which onPostExecute passes to setImageBitmap and so
                // clears the view's image.
                try {
                    URL url=new URL(url_string[0]);
                    InputStream stream=url.openStream();
                    Bitmap bitmap=BitmapFactory.decodeStream(stream);
                    stream.close();
                    return bitmap;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                imageView.setTag(null);
                if (imageView==null || isCancelled()) return;
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bitmap);
            }
        };
        imageView.setTag(fetcher);
        fetcher.execute(url);
    }
}
