package com.zalvinix.jsnunez87.interfaztablet.FCM;

/**
 * Constants for Instance ID and Google Cloud Messaging for the Quickstart.
 */

public class QuickstartPreferences {

    // Constants used by RegistrationIntentService
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    /**
     * Boolean key in the default SharedPreferences. RegistrationIntentService always writes it as
     * false.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";



}
