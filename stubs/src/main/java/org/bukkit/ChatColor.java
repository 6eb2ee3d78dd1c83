// Stand-in for the Bukkit API, written for ObtaVex from its calls; not Bukkit's code.
package org.bukkit;

public enum ChatColor {
    DARK_PURPLE('5'), GRAY('7'), GREEN('a'), RED('c'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
