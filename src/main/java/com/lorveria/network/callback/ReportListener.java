/*
 * Reporting callbacks: one per reported event type, one with an ApiError on failure, and one on
 * completion.
 */
package com.lorveria.network.callback;

import com.lorveria.metadata.ApiError;
import com.lorveria.metadata.DataReportManager;

public interface ReportListener {

    void onEventReported(DataReportManager.ReportEventType reportEventType);

    void onError(ApiError error);

    void onCompleted();
}
