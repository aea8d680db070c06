/*
 * Holds one game identifier in a static field shared across the program.
 */
package com.bz.updatedomestic.pluginloader;

public class ExtraParams {

    /**
     * Not final, so any code can reassign it at runtime.
     */
    public static String gameId = "YOUR_GAME_ID";
}
