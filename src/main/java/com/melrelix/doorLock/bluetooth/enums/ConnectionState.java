/*
 * Lists the stages a lock connection passes through, including failed password writes, each paired
 * with the label that screens show for it.
 */
package com.melrelix.doorLock.bluetooth.enums;

/**
 * 锁的连接状态，getStateText 是列表和详情页显示的文字
 */
public enum ConnectionState {
    DeviceLinkStatus_Disconnect("断开"),
    DeviceLinkStatus_Connecting("连接中"),
    DeviceLinkStatus_Connected("已连接"),
    /**
     * Failure to connect, kept apart from Disconnect, which MLockBLEManager sets on a deliberate
     * close.
     */
    DeviceLinkStatus_ConnectFailed("连接失败"),
    DeviceLinkStatus_WriteTempPassword("写入临时密码"),
    DeviceLinkStatus_WriteTempPasswordComplete("已连接，临时密码已写入"),
    DeviceLinkStatus_WriteBindPasswordFailed("绑定密码错误"),
    DeviceLinkStatus_WriteAuthPasswordFailed("认证密码错误");

    /**
     * Fixed per constant at construction.
     */
    private final String stateText;

    ConnectionState(String stateText) {
        this.stateText = stateText;
    }

    public String getStateText() {
        return stateText;
    }
}
