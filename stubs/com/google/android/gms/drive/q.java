// Stand-in for Drive's MetadataChangeSet: the title of a new file.
package com.google.android.gms.drive;

public class q {

    final String title;

    private q(String title) {
        this.title = title;
    }

    public static class a {

        private String title;

        /**
         * The title, which names the stored file.
         */
        public a d(String title) {
            this.title = title;
            return this;
        }

        /**
         * The MIME type: the local Drive keeps none.
         */
        public a c(String mimeType) {
            return this;
        }

        public q b() {
            return new q(title);
        }
    }
}
