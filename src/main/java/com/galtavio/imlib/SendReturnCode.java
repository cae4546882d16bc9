package com.galtavio.imlib;

/**
 * Code passed to SendCallback.onReturnCode. SRC_SUCCESS only means the publish was written. The
 * server's reply arrives separately through onMessage, and the same message can still end in
 * SRC_TIMEOUT.
 */
public class SendReturnCode {
	/** 发送成功 */
	public static final int SRC_SUCCESS = 20;
	/** 发送超时 */
	public static final int SRC_TIMEOUT = 21;
	// Server：
	/** 调用了无效的 server 端接口 */
	public static final int SRC_CMD_INVALID = 22;
	// Session：
	/** session无效 */
	public static final int SRC_SESSION_INVALID = 23;
	/** 错误的 session id */
	public static final int SRC_SESSION_ID_INVALID = 24;
	/** 错误的 session mts */
	public static final int SRC_SESSION_MTS_INVALID = 25;
	/** 服务器上该session不存在 */
	public static final int SRC_SESSION_ON_SERVER_NOT_EXIST = 26;
	/** 客户端 session mts 已失效 */
	public static final int SRC_SESSION_MTS_ON_CLIENT_HAS_EXPIRED = 27;
	/** 服务端 session mts 已失效 */
	public static final int SRC_SESSION_MTS_ON_SERVER_HAS_EXPIRED = 28;
	/** 错误的 session members 值 */
	public static final int SRC_SESSION_MEMBERS_INVALID = 29;

	public static final int UPDATE_MESSAGE = 1000;
}
