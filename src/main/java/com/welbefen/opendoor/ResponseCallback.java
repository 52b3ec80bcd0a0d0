package com.welbefen.opendoor;

import com.welbefen.opendoor.bean.LoadUnlockCodeRsp;

/**
 * 开门码下载结果回调，在主线程执行
 */
public interface ResponseCallback {
    /**
     * @param response the parsed answer, or null when the download or the parsing failed
     */
    void onPostNetReq(LoadUnlockCodeRsp response);
}
