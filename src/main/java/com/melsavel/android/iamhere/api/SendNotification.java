package com.melsavel.android.iamhere.api;

/**
 * A push for the user with number toNumber, sent in fromName's name for the zone zoneName.
 */
public class SendNotification {
    private String toNumber;
    private String fromName;
    private String zoneName;
    private String message;

    public SendNotification(String toNumber, String fromName, String zoneName, String message) {
        this.toNumber = toNumber;
        this.fromName = fromName;
        this.zoneName = zoneName;
        this.message = message;
    }
}
