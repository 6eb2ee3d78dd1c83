// Stand-in for the Bukkit API, written for ObtaVex from its calls; not Bukkit's code.
package org.bukkit;

public enum Material {
    AIR, BOOK, WRITABLE_BOOK, WRITTEN_BOOK, PAPER, EMERALD_BLOCK, REDSTONE_BLOCK, GRAY_STAINED_GLASS_PANE
}
