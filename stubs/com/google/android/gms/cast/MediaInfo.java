// Stand-in for the Cast framework (a Cast device, not available here): only what the app calls.
package com.google.android.gms.cast;

public class MediaInfo {
    private final String contentId;
    private final MediaMetadata metadata;

    private MediaInfo(String contentId, MediaMetadata metadata) {
        this.contentId = contentId;
        this.metadata = metadata;
    }

    public String getContentId() {
        return contentId;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public static class Builder {
        private final String contentId;
        private MediaMetadata metadata;

        public Builder(String contentId) {
            this.contentId = contentId;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(contentId, metadata);
        }
    }
}
