// Stand-in for the K analytics SDK's TCF v1 purpose ids (an internal the first commit lacks).
package com.k.basemanager.Privacy;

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
