package com.htc.ptg.rpc;

/**
 * A project the client is attached to.
 */
public class Project {
    /**
     * Key used for task counts and details.
     */
    public String master_url = "";
    public String project_name = "";
    public double host_total_credit;
    /**
     * Count of tasks completed successfully.
     */
    public int njobs_success;
    public boolean attached_via_acct_mgr;
    public boolean suspended_via_gui;
    public boolean dont_request_more_work;
}
