/*
 * Records which app screen is current as one static int shared across the process, with named
 * constants 0 through 21 for the screens. setCurrentstate stores any int and getCurrentstate
 * returns it. Nothing checks the stored value against the constants, so an unknown code is kept as
 * given.
 */
package com.solmetix.tello.helper;

public class ScreenState {

    public static final int CHAT_SCREEN = 0;
    public static final int MESSAGE_SCREEN = 1;
    public static final int GROUP_SCREEN = 2;
    public static final int GROUP_INFO_SCREEN = 3;
    public static final int GROUP_MESSAGE_INFO_SCREEN = 4;
    public static final int NEW_GROUP_SCREEN = 5;
    public static final int ADD_PARTICIPANTS_SCREEN = 6;
    public static final int CONTACT_SCREEN = 7;
    public static final int FORWARD_TO_CONTACT_SCREEN = 8;
    public static final int ENTER_YOUR_NAME_SCREEN = 9;
    public static final int ENTER_NUMBER_SCREEN = 10;
    public static final int INITIALIZATION_SCREEN = 11;
    public static final int SMS_VERIFICATION_SCREEN = 12;
    public static final int CONTACT_INFO_SCREEN = 13;
    public static final int CONTACT_PROFILE_IMAGE_SCREEN = 14;
    public static final int PROFILE_SETTING_SCREEN = 15;
    public static final int PROFILE_INFO_SCREEN = 16;
    public static final int START_SCREEN = 17;
    public static final int SETTING_SCREEN = 18;
    public static final int FILE_CHOOSER_SCREEN = 19;
    public static final int ENTER_YOUR_STATUS_SCREEN = 20;
	public static final int CONTACT_INFO_PULLDOWNVIEW_SCREEN=21;

    /**
     * Starts at START_SCREEN (17) until the first setCurrentstate call. Because it is static,
     * every caller in the process shares this one value, and it is not saved when the process
     * ends.
     */
    private static int currentState = START_SCREEN;

    public static int getCurrentstate() {
        return currentState;
    }

    public static void setCurrentstate(int currentState) {
        ScreenState.currentState = currentState;
    }


}
