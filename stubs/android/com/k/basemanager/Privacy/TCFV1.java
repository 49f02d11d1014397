// Stand-in for the K analytics SDK's TCF v1 constants (an internal the first commit lacks): purpose ids.
package com.k.basemanager.Privacy;

public final class TCFV1 {
    public enum Purpose {
        STORAGE_AND_ACCESS(1);

        private final int id;

        Purpose(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
