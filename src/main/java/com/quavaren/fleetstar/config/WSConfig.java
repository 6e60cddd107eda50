/*
 * Builds web-service endpoint addresses by appending paths to one shared base: one asks for the
 * driver Android app version, the other for server time.
 */
package com.quavaren.fleetstar.config;

/**
 * The Class WSConfig.
 */
public class WSConfig {

    /**
     * The Constant API_BASE_URL.
     */
    static final String API_BASE_URL = "https://tracking-service.example/Mservice.svc/";
    /**
     * The Constant APP_VERSION_EMP.
     */
    public static final String APP_VERSION_EMP = API_BASE_URL
            + "GetAppVersion?vcrAppType=DRIVER&vcrPlatform=ANDROID";

    /**
     * Unlike the version endpoint, this one adds no query parameters.
     */
    public static final String SERVER_TIME = API_BASE_URL
            + "GetServerDateTime";
}
