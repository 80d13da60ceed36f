/*
 * Feeds a ListView with per-app data usage rows. Each list entry is a long array holding a uid at
 * index 0 and a usage amount at index 1. getView recycles row views through a ViewHolder stored as
 * the view's tag, turns the uid into a package name and then an ApplicationInfo through the
 * PackageManager, and fills in the label, usage text and icon. The packageName and appInfo fields
 * are overwritten on every getView call, so they only ever describe the row currently being bound.
 */
package com.qualavia;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AppUsageAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, not copied; every entry must have at least two elements, since getView
     * reads indexes 0 and 1.
     */
    private List<long[]> usageList;
    private LayoutInflater inflater;
    private PackageManager packageManager;
    private String packageName;
    private ApplicationInfo appInfo = null;

    public AppUsageAdapter(Context context, List<long[]> usageList) {
        this.context = context;
        this.usageList = usageList;

        packageManager = context.getPackageManager();

        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return usageList.size();
    }

    @Override
    public Object getItem(int position) {
        return usageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot rather than the app if the
        // list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no recycled row is available, so a fresh row is inflated and
        // its holder built; otherwise the holder saved on the view is reused, which skips the
        // findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(com.qualavia.R.layout.items, parent, false);
            holder = new ViewHolder(convertView);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Index 0 is narrowed to int because uids are ints; the resulting name is the key for the
        // ApplicationInfo lookup below.
        packageName = packageManager.getNameForUid((int) usageList.get(position)[0]);



        try {
            appInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (Exception e) {
            e.printStackTrace();
            // the app is gone: its uid's name and the default icon, not the previous row's
            appInfo = new ApplicationInfo();
            appInfo.packageName = packageName;
        }

        // Both branches above leave appInfo set for this row, so the label and icon never come
        // from an earlier row.
        String name = (String) packageManager.getApplicationLabel(appInfo);

        holder.nameView.setText(name);
        // Index 1 is printed as-is with "Mb" appended, e.g. 250 shows as "250Mb"; no unit
        // conversion happens here.
        holder.usageView.setText(usageList.get(position)[1] + "Mb");

        Drawable icon = packageManager.getApplicationIcon(appInfo);
        holder.iconView.setImageDrawable(icon);

        return convertView;
    }

    private static class ViewHolder {
        public TextView nameView;
        public TextView usageView;
        public ImageView iconView;

        public ViewHolder(View view) {
            nameView = (TextView) view.findViewById(com.qualavia.R.id.name_of_application_appdatausage);
            usageView = (TextView) view.findViewById(com.qualavia.R.id.Totaldatause_appdatausage);
            iconView = (ImageView) view.findViewById(com.qualavia.R.id.app_icon_appdatausage);

            // Storing the holder as the tag is what lets the recycled branch of getView cast
            // getTag back to a ViewHolder.
            view.setTag(this);
        }
    }
}
