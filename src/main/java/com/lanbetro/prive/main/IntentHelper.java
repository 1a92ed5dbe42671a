/*
 * Accepts an activity in its constructor but keeps no state and does no work.
 */
package com.lanbetro.prive.main;

public class IntentHelper {
    public IntentHelper(Activity activity) {
    }
}
