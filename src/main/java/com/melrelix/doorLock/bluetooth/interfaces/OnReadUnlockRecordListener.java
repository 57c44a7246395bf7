package com.melrelix.doorLock.bluetooth.interfaces;

import com.melrelix.doorLock.bluetooth.model.RawUnlockRecord;

/**
 * 读取LOG的回调
 *
 */
public interface OnReadUnlockRecordListener {
    /**
     * 读取到最新的一条开锁记录
     */
    void newestUnlockRecord();

    /**
     * 读取到一条开锁记录
     *
     * @param record 开锁记录
     */
    void readUnlockRecord(RawUnlockRecord record);

    /**
     * 读取完成
     *
     * @param record 最后一条记录
     */
    void readRecordComplete(RawUnlockRecord record);

    /**
     * 此锁尚未存有开锁记录
     */
    void emptyUnlockRecord();
}
