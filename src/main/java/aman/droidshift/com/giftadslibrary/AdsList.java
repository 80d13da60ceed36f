/*
 * Shows the promoted apps fetched by AdsManager as a list screen tinted with the colour passed to
 * AdsManager.init, and sends a tap to the store page of the chosen app. onCreate styles the action
 * bar and system bars, then attaches AdsAdapter. The adapter reads each row straight from the
 * shared AdsManager.appList by position and loads row icons through the shared ImageLoader. The
 * activity therefore needs appList to be filled before it starts, and AdsManager.showAds only
 * launches it when the fetch has set enabled.
 */
package aman.droidshift.com.giftadslibrary;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsList extends AppCompatActivity {
    ListView listView;
    ActionBar actionBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads_list);
        actionBar=this.getSupportActionBar();
        ColorDrawable colorDrawable=new ColorDrawable(AdsManager.adColor);
        actionBar.setBackgroundDrawable(colorDrawable);
        actionBar.setTitle("Special For you");
        actionBar.setSubtitle("Try our Some More Awesome Apps");
        // Status and navigation bar colours can only be set from API 21 (Lollipop) on, so older
        // devices keep their default colours.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(AdsManager.adColor);
            getWindow().setNavigationBarColor(AdsManager.adColor);
        }
        listView=(ListView)findViewById(ResourceIds.ad_list);
        listView.setAdapter(new AdsAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The host app's own package name is the fallback id, so a row whose JSON lacks
                // p_name opens the host app's own store page.
                String pname=getPackageName();
                try {
                    pname=AdsManager.appList.getJSONObject(position).getString("p_name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The market: scheme needs an installed store app to handle it; if starting that
                // activity throws, the same id is opened as a web page instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pname)));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pname)));
                }
            }
        });
    }
    class AdsAdapter extends BaseAdapter{
        /**
         * Returns a made-up rating progress from 7 to 14: nextInt(8) yields 0..7, and adding 7
         * shifts that range. A new value is drawn every time a row is bound, so a row's stars can
         * change when it scrolls back into view.
         */
        public int randomProgress(){
            Random rand=new Random();
            return rand.nextInt(8)+7;
        }
        /**
         * Uppercases the first letter of each space-separated word and rejoins the words with
         * single spaces. Empty pieces from repeated spaces are skipped and the trailing space is
         * trimmed, so "my  cool app" becomes "My Cool App".
         */
        public String capitalizeWords(String str){
            String words[]=str.split(" ");
            StringBuffer capitalizeWord=new StringBuffer();
            for(int i=0;i<words.length;i++) {
                if(words[i].isEmpty()) continue;
                capitalizeWord.append(Character.toUpperCase(words[i].charAt(0)));
                capitalizeWord.append(words[i].substring(1));
                capitalizeWord.append(" ");
            }
            return capitalizeWord.toString().trim();
        }
        @Override
        public int getCount() {
            return AdsManager.appList.length();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated once and its child views are cached in a ViewHolder kept in
            // the row's tag; recycled rows reuse both. For that reason the grey tint on the
            // rating's third drawable layer is applied only at inflation.
            if (convertView==null){
                holder=new ViewHolder();
                convertView= LayoutInflater.from(AdsList.this).inflate(R.layout.ad_list_item,parent,false);
                holder.icon=(ImageView)convertView.findViewById(ResourceIds.list_icon);
                holder.description=(TextView)convertView.findViewById(ResourceIds.list_downloads);
                holder.title=(TextView)convertView.findViewById(ResourceIds.list_tittle);
                holder.rating=(RatingBar)convertView.findViewById(ResourceIds.list_rating);
                ((LayerDrawable)holder.rating.getProgressDrawable()).getDrawable(2).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
                convertView.setTag(holder);
            }else {
                holder=(ViewHolder) convertView.getTag();
            }
            // If a JSON field is missing, the exception stops the remaining setters, so a recycled
            // row keeps whatever it last showed in those views.
            try {
                JSONObject json=AdsManager.appList.getJSONObject(position);
                holder.title.setText(capitalizeWords(json.getString("app_name")));
                holder.description.setText(json.getString("desc"));
                // The icon URL is the server base, then "icons/", then ic_name. ImageLoader
                // cancels any load still running for this recycled ImageView before it starts the
                // new one.
                AdsManager.imageLoader.loadImage(holder.icon,AdsManager.serverAddress()+"icons/"+json.getString("ic_name"));
                holder.rating.setProgress(randomProgress());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
        class ViewHolder{
            ImageView icon;
            TextView title,description;
            RatingBar rating;
        }
    }
}
