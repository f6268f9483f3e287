package com.solvelio.android.helper;

/**
 * First-run values of the run settings, written under the "initSettings" guard by the splash,
 * sign-in and register screens.
 */
public class DefaultSettings {

    /**
     * Seconds counted down before a run starts; the settings screen offers 0, 3, 5 and 10.
     */
    public static final int RUN_COUNTDOWN = 3;

    /**
     * Voice feedback and pausing for calls start on. Auto-pause starts off.
     */
    public static final boolean VOICE_FEEDBACK = true;

    public static final boolean PAUSE_RUN_FOR_CALL = true;

    public static final boolean AUTO_PAUSE_RUN = false;

    /**
     * Stored as "showConnectBiibOnStartUp"; while true, the splash checks the profile before
     * opening the main screen.
     */
    public static final boolean SHOW_CONNECT_BIIB = true;
}
