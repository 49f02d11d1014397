/*
 * Holds the callback bookkeeping for one type and transition; the epoch start date lets the first
 * callback pass.
 */
package com.lorveria.geodata.places;

import java.util.Date;

import javax.annotation.Nullable;

public class PlaceState {
    @Nullable
    Date lastEventDate;
    int ignoredCount;

    public PlaceState() {
        this.lastEventDate = new Date(0);
        this.ignoredCount = 0;
    }
}
