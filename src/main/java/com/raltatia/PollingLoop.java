/*
 * Runnable that reads network types from the monitor's NetworkStateReader and notifies the
 * monitor's listener of the first type and of each later change, until the running thread is
 * interrupted.
 */
package com.raltatia;

public final class PollingLoop implements Runnable {
    public final NetworkStateMonitor monitor;

    // Polls the network type every 300 ms and reports changes.
    @Override
    public void run() {

        // The first reading is reported through onInitialNetworkType and becomes the baseline for
        // change detection.
        NetworkTypeInfo previous = monitor.networkStateReader.getNetworkType();

        if(monitor.listener != null)
            monitor.listener.onInitialNetworkType(previous);

        while (!Thread.currentThread().isInterrupted()) {

            NetworkTypeInfo current = monitor.networkStateReader.getNetworkType();

            // previous advances only when hasChanged says so, so each comparison is against the
            // last reported value, not the last poll.
            if (NetworkStateMonitor.hasChanged(monitor,previous,current)) {
                previous = current;
                // listener is read on every pass, and a null listener just skips the callback.
                if(monitor.listener != null)
                    monitor.listener.onNetworkTypeChanged(current);
            }

            ThreadSleeper.sleep(300L);
        }
    }

    public PollingLoop(NetworkStateMonitor networkStateMonitor) {
        this.monitor = networkStateMonitor;
    }
}
