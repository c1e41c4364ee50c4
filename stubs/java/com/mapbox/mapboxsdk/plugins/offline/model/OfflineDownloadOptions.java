// Stand-in for the Mapbox Maps SDK v9 (renderer), offline plugin: what to download.
package com.mapbox.mapboxsdk.plugins.offline.model;

import com.mapbox.mapboxsdk.offline.OfflineRegionDefinition;

public class OfflineDownloadOptions {
    private final OfflineRegionDefinition definition;
    private final byte[] metadata;

    private OfflineDownloadOptions(OfflineRegionDefinition definition, byte[] metadata) {
        this.definition = definition;
        this.metadata = metadata;
    }

    public static Builder builder() {
        return new Builder();
    }

    public OfflineRegionDefinition definition() {
        return definition;
    }

    public byte[] metadata() {
        return metadata;
    }

    public static class Builder {
        private OfflineRegionDefinition definition;
        private byte[] metadata;

        public Builder definition(OfflineRegionDefinition definition) {
            this.definition = definition;
            return this;
        }

        public Builder metadata(byte[] metadata) {
            this.metadata = metadata;
            return this;
        }

        /**
         * The options are dropped in this stub, unlike the plugin, which keeps them to show the
         * download notification.
         */
        public Builder notificationOptions(NotificationOptions notificationOptions) {
            return this;
        }

        public OfflineDownloadOptions build() {
            return new OfflineDownloadOptions(definition, metadata);
        }
    }
}
