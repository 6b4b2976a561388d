package com.lanmetra.thechurchapp.dataObjects;

/**
 * One metric event for the server, such as a push notification "received" (type
 * "notification_event"). It is sent as JSON with these field names.
 */
public class MetricData {
    /**
     * The field names are the JSON keys, so renaming one changes what the server receives.
     */
    public String type;
    public String subtype;
    public String action;
    public String context;
    public String id;

    public MetricData() {
    }
}
