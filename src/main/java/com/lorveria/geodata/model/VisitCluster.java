package com.lorveria.geodata.model;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;

/**
 * This class allows to cluster visits
 */
public class VisitCluster {
    /**
     * The center is the plain mean of the members' coordinates and is recomputed only in addVisit.
     */
    private ArrayList<SPTVisit> visits;
    private double avgLatitude;
    private double avgLongitude;

    /**
     * Public constructor
     */
    public VisitCluster() {
        this.visits = new ArrayList<SPTVisit>();
        this.avgLatitude = 0.0;
        this.avgLongitude = 0.0;
    }

    /**
     * Average latitude and longitude of the visits
     * in the cluster.
     */
    private void recomputeCenter() {
        // Visits at (48.0, 2.0) and (48.2, 2.4) give a center of (48.1, 2.2). Always called after
        // an add, so the size is at least 1.
        double avgLatitude = 0, avgLongitude =0;
        for (SPTVisit v : this.visits) {
            avgLatitude += v.getLatitude();
            avgLongitude += v.getLongitude();
        }
        this.avgLatitude = avgLatitude / this.visits.size();
        this.avgLongitude = avgLongitude / this.visits.size();
    }

    /**
     * Add visit to the cluster, thus extending the cluster.
     */
    public void addVisit(SPTVisit visit) {
        this.visits.add(visit);
        this.recomputeCenter();
    }

    /**
     * Compute the distance between a visit and the cluster's center.
     */
    public float distanceTo(SPTVisit visit) {
        Location thisLoc = new Location("");
        thisLoc.setLatitude(this.avgLatitude);
        thisLoc.setLongitude(this.avgLongitude);
        Location visitLoc = visit.toLocation();
        return thisLoc.distanceTo(visitLoc);
    }

    /**
     * Get the oldest visit in the cluster.
     */
    public SPTVisit getOldestVisit() {
        SPTVisit oldestClusteredVisit = null;
        SPTVisit visit = null;
        // The first visit is taken whatever its arrival. After that, a visit replaces it only if
        // its arrival is nonzero and earlier. If the first visit has arrival 0, the timestamp
        // becomes 0 and nothing replaces it. An empty cluster gives null.
        long oldestVisitTimestamp = System.currentTimeMillis();

        for (int i = 0; i < this.visits.size(); i++) {
            visit = this.visits.get(i);
            long arrivalDate = visit.getArrival();

            if (oldestClusteredVisit == null || ((arrivalDate != 0) && (oldestVisitTimestamp > arrivalDate))) {
                oldestVisitTimestamp = arrivalDate;
                oldestClusteredVisit = visit;
            }
        }
        return oldestClusteredVisit;
    }

    /**
     * Get only visits that match the filter in the cluster
     *
     * @return new cluster with visits that matched the filter
     */
    public VisitCluster filterVisits(Context context, SPTVisit.SPTVisitFilter filter) {
        // The result holds the same visit objects, not copies, and has its own center.
        VisitCluster clusterOfInterest = new VisitCluster();
        for (int i = 0; i < this.visits.size(); i++) {
            if (this.visits.get(i).matchesFilter(context, filter)) {
                clusterOfInterest.addVisit(this.visits.get(i));
            }
        }
        return clusterOfInterest;
    }

    /**
     * Remove the cluster's oldest visit.
     */
    public void removeOldestVisit() {
        SPTVisit oldVisit = this.getOldestVisit();
        // Removes the first match; on an empty cluster nothing is removed. The center is left
        // unchanged.
        this.visits.remove(oldVisit);
    }

    /**
     * @return the number of visits in the cluster
     */
    public int size() {
        return this.visits.size();
    }

    public double getAvgLatitude() {
        return this.avgLatitude;
    }

    public double getAvgLongitude() {
        return this.avgLongitude;
    }
}
