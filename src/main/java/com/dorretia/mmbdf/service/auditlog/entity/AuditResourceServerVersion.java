/*
 * Holds one server-side resource version for the whole process in a static volatile field. It is
 * null until set, and each set replaces it for all threads.
 */
package com.dorretia.mmbdf.service.auditlog.entity;

/**
 * @功能说明：记录当前资源服务端的版本号
 */
public class AuditResourceServerVersion {
    /**
     * 服务端的资源版本号
     */
    private static volatile String serverVersion = null;

    public static String getServerVersion() {
        return serverVersion;
    }

    public static void setServerVersion(String version) {
        serverVersion = version;
    }
}
