// Stand-in for the Bukkit API, written for ObtaVex from its calls; not Bukkit's code.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
