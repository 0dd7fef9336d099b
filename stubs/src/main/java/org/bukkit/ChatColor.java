// Stand-in for the Bukkit API (not the real library).
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'),
    GOLD('6'), GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'), MAGIC('k'), BOLD('l'), STRIKETHROUGH('m'),
    UNDERLINE('n'), ITALIC('o'), RESET('r');

    private static final char SECTION = '\u00a7';
    private static final String CODES = "0123456789abcdefklmnor";
    private static final Pattern STRIP = Pattern.compile("(?s)\u00a7.");
    private final char code;

    ChatColor(char code) { this.code = code; }
    @Override public String toString() { return new String(new char[] {SECTION, code}); }

    /** alt + a valid code character becomes the section sign + the lowercase code. */
    public static String translateAlternateColorCodes(char alt, String text) {
        char[] c = text.toCharArray();
        for (int i = 0; i < c.length - 1; i++) {
            if (c[i] == alt && CODES.indexOf(Character.toLowerCase(c[i + 1])) >= 0) {
                c[i] = SECTION;
                c[i + 1] = Character.toLowerCase(c[i + 1]);
            }
        }
        return new String(c);
    }

    /**
     * Removes the section sign with any following character here, whereas Bukkit strips only valid
     * color and format codes.
     */
    public static String stripColor(String text) { return text == null ? null : STRIP.matcher(text).replaceAll(""); }
}
