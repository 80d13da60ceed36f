package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's AdRequest (the AdMob SDK is an ad service and is not served here).
 * Only the members the app calls; the request goes nowhere.
 */
public class AdRequest {

    public static class Builder {
        /**
         * Ignores the device id, unlike AdMob, where it marks that device for test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
