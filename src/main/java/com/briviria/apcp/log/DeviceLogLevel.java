/*
 * Stores a method name given at construction and returns it alongside one fixed log tag.
 */
package com.briviria.apcp.log;

public class DeviceLogLevel {
    private String _receivingMethodName = null;

    public DeviceLogLevel(String methodName) {
        super();
        _receivingMethodName = methodName;
    }

    public String getReceivingMethodName() {
        return _receivingMethodName;
    }

    public String getLogTag() {
    		return "APCPromo";
    }
}
