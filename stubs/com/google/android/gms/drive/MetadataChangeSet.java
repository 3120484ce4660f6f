// Stand-in for Drive's MetadataChangeSet: the title of a new file.
package com.google.android.gms.drive;

public class MetadataChangeSet {

    final String title;

    private MetadataChangeSet(String title) {
        this.title = title;
    }

    public static class Builder {

        private String title;

        /**
         * The title, which names the stored file.
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * The MIME type: the local Drive keeps none.
         */
        public Builder setMimeType(String mimeType) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }
}
