package com.htc.ptg.rpc;

/**
 * Answer to an account lookup or creation: error_num 0 with the account's authenticator, or the
 * error.
 */
public class AccountOut {
    /**
     * 0 on success; authenticator is only meaningful then.
     */
    public int error_num;
    public String authenticator = "";
}
