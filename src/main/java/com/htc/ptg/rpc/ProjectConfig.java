package com.htc.ptg.rpc;

/**
 * What a project's server says of itself before an account is made there.
 */
public class ProjectConfig {
    /**
     * The project's name as reported by its server.
     */
    public String name = "";
}
