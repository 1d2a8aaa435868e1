package com.htc.ptg.rpc;

/**
 * A task of an attached project, with the state of its run when it has one (active_task).
 */
public class Result {
    public String name = "";
    public String project_url = "";
    public App app = new App();
    /**
     * Execution details; the run fields below apply only when active_task is true.
     */
    public int state;
    public boolean ready_to_report;
    public boolean suspended_via_gui;
    public boolean project_suspended_via_gui;
    public double final_elapsed_time;
    public boolean active_task;
    /**
     * 1 means the task is executing, as ProjectsFragment reads it.
     */
    public int active_task_state;
    public float fraction_done;
    public double elapsed_time;
}
