/*
 * Stand-in for the Backendless SDK's device registration: the id push registration gave this
 * device. See Backendless.
 */
package com.backendless;

public class DeviceRegistration {
    private final String deviceId;

    public DeviceRegistration(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
