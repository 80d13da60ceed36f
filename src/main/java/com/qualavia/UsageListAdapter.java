/*
 * Turns four parallel lists (dates plus mobile, wifi and total amounts) into rows of
 * R.layout.database_items, one row per date; the amount lists must be at least as long as dates.
 * Each amount is passed through NetworkUtils.roundTo with 2 and is shown in "mb" once that result
 * reaches 1024, otherwise in "kb". The row whose date equals today, formatted as "EEE, dd MMM" in
 * Locale.US, gets the Today label and its own background. Working values are kept in fields that
 * every getView call overwrites.
 */
package com.qualavia;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UsageListAdapter extends BaseAdapter {
    private double mobileRaw;
    private double mobileRounded;
    private double mobileInKb;
    private String mobileUnit = "kb";
    private String today;
    private List<String> dates;
    private List<Double> mobileData;
    private List<Double> wifiData;
    private List<Double> totalData;
    private DateFormat dateFormat;
    private double totalRaw;
    private double totalRounded;
    private double totalInKb;
    private String totalUnit = "kb";
    private double wifiRaw;
    private double wifiRounded;
    private double wifiInKb;
    private String wifiUnit = "kb";
    private double totalInMb;
    private double totalDisplayValue;
    private double wifiInMb;
    private double wifiDisplayValue;
    private double mobileInMb;
    private double mobileDisplayValue;
    private Context context;
    private LayoutInflater inflater;

    public UsageListAdapter(Context context, List<String> dates, List<Double> mobileList, List<Double> wifiList, List<Double> totalList) {
        this.context = context;
        this.dates = dates;
        this.mobileData = mobileList;
        this.wifiData = wifiList;
        this.totalData = totalList;

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // today is computed once, when the adapter is built, and stored dates must use the same
        // pattern for the Today match to succeed.
        dateFormat = new SimpleDateFormat("EEE, dd MMM", Locale.US);
        today = dateFormat.format(new Date());
    }

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public Object getItem(int position) {
        return dates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // The ViewHolder constructor tags new views itself, so the getTag below works for both new
        // and recycled rows.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.database_items, parent, false);
            holder = new ViewHolder(convertView);
        }

        holder = (ViewHolder) convertView.getTag();

        wifiRaw = wifiData.get(position);
        mobileRaw = mobileData.get(position);
        totalRaw = totalData.get(position);

        wifiRounded = NetworkUtils.roundTo(wifiRaw, 2);
        mobileRounded = NetworkUtils.roundTo(mobileRaw, 2);
        totalRounded = NetworkUtils.roundTo(totalRaw, 2);

        // The unit is chosen on the roundTo result: a total of 2048 divides to 2.0 and is labelled
        // "mb", while one below 1024 stays in "kb".
        if (totalRounded >= 1024) {
            totalInMb = (totalRounded / 1024.0);
            totalDisplayValue = NetworkUtils.roundTo(totalInMb, 2);
            totalUnit = "mb";
        } else {
            // The kb branch rounds the raw value, not totalRounded, so values just under 1024 are
            // rounded only once.
            totalInKb = 0.0 + totalRaw;
            totalDisplayValue = NetworkUtils.roundTo(totalInKb, 2);
            totalUnit = "kb";
        }

        if (wifiRounded >= 1024) {
            wifiInMb = (wifiRounded / 1024.0);
            wifiDisplayValue = NetworkUtils.roundTo(wifiInMb, 2);
            wifiUnit = "mb";
        } else {
            wifiInKb = 0.0 + wifiRaw;
            wifiDisplayValue = NetworkUtils.roundTo(wifiInKb, 2);
            wifiUnit = "kb";
        }

        if (mobileRounded >= 1024) {
            mobileInMb = (mobileRounded / 1024.0);
            mobileDisplayValue = NetworkUtils.roundTo(mobileInMb, 2);
            mobileUnit = "mb";
        } else {
            mobileInKb = 0.0 + mobileRaw;
            mobileDisplayValue = NetworkUtils.roundTo(mobileInKb, 2);
            mobileUnit = "kb";
        }

        // Concatenating a double uses Java's default text form, so 2.0 shows as "2.0mb".
        holder.wifiText.setText(wifiDisplayValue + wifiUnit);
        holder.totalText.setText(totalDisplayValue + totalUnit);
        holder.mobileText.setText(mobileDisplayValue + mobileUnit);

        // Only an exact string match with today's formatted date marks the row as Today.
        if (dates.get(position).equals(today)) {
            holder.dateText.setText(R.string.Today);
            holder.rowLayout.setBackgroundColor(Color.parseColor("#7d3a7d"));
        } else {
            holder.dateText.setText("" + dates.get(position));
            holder.rowLayout.setBackgroundColor(Color.parseColor("#4c5887"));
        }

        return convertView;
    }

    /**
     * Caches the row's views and stores itself as the view's tag, so getView looks them up only
     * once per inflated row.
     */
    private static class ViewHolder {
        public TextView wifiText, dateText, mobileText, totalText;
        public LinearLayout rowLayout;

        public ViewHolder(View view) {
            dateText = (TextView) view.findViewById(R.id.dates_mobiledata);
            mobileText = (TextView) view.findViewById(R.id.mobiledata_mobiledata);
            wifiText = (TextView) view.findViewById(R.id.wifidata_mobiledata);
            totalText = (TextView) view.findViewById(R.id.textView13_mobiledata);
            rowLayout = (LinearLayout) view.findViewById(R.id.selected_layout);
            view.setTag(this);

        }
    }
}
