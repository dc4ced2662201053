/* Stand-in for the Paper API (not the real server): an ARGB colour. */
package org.bukkit;

public record Color(int alpha, int red, int green, int blue) {
    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color(alpha, red, green, blue);
    }
}
