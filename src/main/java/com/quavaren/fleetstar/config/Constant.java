package com.quavaren.fleetstar.config;

/**
 * The Class Constant.
 */
public class Constant {

    /**
     * Intent filter for the current server time broadcast.
     */
    public static final String CURRENT_SERVER_TIME_MASTER_ACTIVITY_INTENT_FILTER = "master_activity_current_server_time";

    /**
     * Preference key to store the current server time.
     */
    public static final String CURRENT_SERVER_TIME_MASTER_PREFS = "master_activity_current_server_time_prefs";

    /**
     * Intent filter for the end trip buffer time broadcast.
     */
    public static final String END_TRIP_BUFFER_TIME_MASTER_ACTIVITY_INTENT_FILTER = "master_activity_end_trip_buffer_time";

    /**
     * Preference key to store the end trip buffer time.
     */
    public static final String END_TRIP_BUFFER_TIME_MASTER_PREFS = "master_activity_end_trip_buffer_time_prefs";

    /**
     * Intent filter for the expected trip start time broadcast.
     */
    public static final String EXP_START_TIME_MASTER_ACTIVITY_INTENT_FILTER = "master_activity_exp_start_time";

    /**
     * Preference key to store the expected trip start time.
     */
    public static final String EXP_START_TIME__PREFS = "master_activity_exp_start_time_prefs";

    /**
     * Intent filter for the expected trip end time broadcast.
     */
    public static final String EXP_END_TIME_MASTER_ACTIVITY_INTENT_FILTER = "master_activity_exp_end_time";

    /**
     * Preference key to store the expected trip end time.
     */
    public static final String EXP_END_TIME_MASTER_PREFS = "master_activity_exp_end_time_prefs";

    /**
     * The Constant HTTP_CONNECTION_TIME_OUT.
     */
    public static final int HTTP_CONNECTION_TIME_OUT = 10000;
}
