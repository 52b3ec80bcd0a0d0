/*
 * Fields keep Java defaults where the parser leaves them; a refusal has null unLockCodes.
 */
package com.welbefen.opendoor.bean;

import java.util.List;

/**
 * The code server's answer to an unlock code request, as UnlockCodeApi.parser fills it.
 */
public class LoadUnlockCodeRsp {
    public boolean success;
    public String msg;
    public List<String> unLockCodes;
}
