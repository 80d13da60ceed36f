package aman.droidshift.com.giftadslibrary;

public final class LayoutIds {
    public static final int activity_ads_list = R.layout.activity_ads_list;
    public static final int ad_list_item = R.layout.ad_list_item;
}
