// Stand-in for the K analytics SDK's TCF v2 constants (an internal the first commit lacks): purpose and
// special feature ids.
package com.k.basemanager.Privacy;

public final class TCFV2 {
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

    public enum SpecialFeature {
        PRECISE_GEOLOCATION(1), DEVICE_SCANNING(2);

        private final int id;

        SpecialFeature(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
