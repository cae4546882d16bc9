package com.galtavio.imlib;

/**
 * Value passed as the first argument of onChanged. The values are not contiguous, so don't treat
 * them as a range.
 */
public class ConnectionStatus {
	/** 0显示：连接中  请稍候 */
	public static final int CS_CONNECTING = 0;
	/** 1显示：已连接 */
	public static final int CS_CONNECTED = 1;
	/** 2显示：重连中  请稍候 */
	public static final int CS_RECONNECTING = 2;
	/** 3显示：未连接  请检查网络  点击重试 */
	public static final int CS_NETWORK_DISCONNECTED = 3;
	/** 100显示：未连接  点击重试 */
	public static final int CS_DISCONNECTED = 100;
}
