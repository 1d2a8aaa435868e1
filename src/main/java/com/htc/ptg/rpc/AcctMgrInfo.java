package com.htc.ptg.rpc;

/**
 * The account manager the client uses, if any.
 */
public class AcctMgrInfo {
    /**
     * Empty strings by default, never null.
     */
    public String acct_mgr_name = "";
    public String acct_mgr_url = "";
}
