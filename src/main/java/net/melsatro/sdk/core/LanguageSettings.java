/*
 * Reads and writes the chosen language index as an int preference under key "8".
 */
package net.melsatro.sdk.core;

public class LanguageSettings {

    public static int getLanguageIndex() {
        return PrefUtils.getInt("8");
    }

    public static void setLanguageIndex(int index) {
        PrefUtils.putInt("8", index);
    }
}
