// Stand-in for Bukkit's ChatColor: the colours the plug-in uses, written as the section sign and
// the colour's code.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    GOLD('6'), GREEN('a'), RED('c'), YELLOW('e');

    public static final char COLOR_CHAR = '\u00A7';
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "" + COLOR_CHAR + code;
    }

    /** Turns altColorChar followed by a colour or format code (such as "&c") into a real code. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        // This stub keeps the code letter's case, so "&C" becomes the section sign and C, while
        // Bukkit lowercases the letter.
        return text.replaceAll("(?i)" + Pattern.quote(String.valueOf(altColorChar)) + "(?=[0-9a-fk-orx])",
                String.valueOf(COLOR_CHAR));
    }
}
