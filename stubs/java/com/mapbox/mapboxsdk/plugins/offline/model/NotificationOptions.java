// Stand-in for the Mapbox Maps SDK v9 (renderer), offline plugin: the download notification's
// texts. The stand-in's downloads end at once and show no notification, so the builder only chains.
package com.mapbox.mapboxsdk.plugins.offline.model;

import android.content.Context;

public class NotificationOptions {

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public Builder smallIconRes(int smallIconRes) {
            return this;
        }

        public Builder contentTitle(String contentTitle) {
            return this;
        }

        public Builder contentText(String contentText) {
            return this;
        }

        public Builder cancelText(String cancelText) {
            return this;
        }

        public Builder returnActivity(String returnActivity) {
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions();
        }
    }
}
