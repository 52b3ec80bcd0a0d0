package com.welbefen.opendoor;

/**
 * 开门结果回调，在主线程执行
 */
public interface UnLockCallBack {
    /**
     * @param result the lock's answer (0, 1, 2), or 3 no codes, 5 no lock, 6 timed out, 7 no
     *               answer, 8 only other buildings' locks
     */
    void onUnlockResult(int result);
}
