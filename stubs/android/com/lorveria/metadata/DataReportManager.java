// Stand-in for an internal of the LorveRia SDK that the first commit lacks: kinds of data report.
package com.lorveria.metadata;

public class DataReportManager {
    public enum ReportEventType { locations, visits, traces }
}
