package com.htc.ptg.rpc;

/**
 * The application a task runs.
 */
public class App {
    /**
     * Empty until set, never null.
     */
    public String name = "";

    public String getName() {
        return name;
    }
}
