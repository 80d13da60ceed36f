/*
 * Holds the library's shared static state and starts it up. init stores the host activity, the
 * theme colour and one ImageLoader, then fetches the promotion list on a background task. That
 * task's result sets appList and the enabled flag, which AdsList and showAds read, so showAds does
 * nothing until the fetch has finished with status true.
 */
package aman.droidshift.com.giftadslibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsManager {
    protected static Activity activity;
    protected static ImageLoader imageLoader;
    protected static JSONObject appJson;
    protected static JSONArray appList;
    protected static boolean enabled;
    protected static int adColor;
    // the promotion server's address; the system property giftads.server points the app at another one
    protected static String serverAddress(){
        return System.getProperty("giftads.server","https://adserver.example/Promotion/");
    }
    public static void showAds(){
        if (enabled){
            activity.startActivity(new Intent(activity, AdsList.class));
        }
    }
    /**
     * Must be called before showAds. Calling it again replaces the activity and colour and starts
     * another fetch.
     */
    public static void init(Activity activity_context,int color){
        activity=activity_context;
        adColor=color;
        imageLoader=new ImageLoader();
        new FetchAdsTask().execute();
    }
    static class FetchAdsTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                appJson=new JSONObject(new JsonDownloader().download());
            } catch (Exception e) {
                e.printStackTrace();
                appJson=null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the UI thread, so appList and enabled are written there rather
            // than in doInBackground. If result parses but status is missing, the catch also
            // clears appList.
            if (appJson!=null){
                try {
                    appList=appJson.getJSONArray("result");
                    enabled=appJson.getBoolean("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                    appList=null;
                    enabled=false;
                }
            }else {
                enabled=false;
            }
            super.onPostExecute(aVoid);
        }
    }
}
