package net.telvira.pojavlaunch.multirt;

/** An installed Java runtime, named by its folder. */
public class Runtime {
    public final String name;

    public Runtime(String name) { this.name = name; }
}
