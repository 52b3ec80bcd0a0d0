/*
 * Converts a raw server response string into a LoadUnlockCodeRsp; implemented by UnlockCodeApi.
 */
package com.welbefen.opendoor;

import com.welbefen.opendoor.bean.LoadUnlockCodeRsp;

/**
 * 用于解析，返回为了应对不同返回的解析工具
 */

public interface ResponseParser {
    public LoadUnlockCodeRsp parser(String response);
}
