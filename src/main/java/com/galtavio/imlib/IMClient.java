package com.galtavio.imlib;

import android.content.Context;

import com.galtavio.push.YunConnection;

public class IMClient {

	private String appKey;
	private String token;
	private String userId;
	private YunConnection yunConnection;
	private static Context _context;
	public interface onConnectionStatusChanged {

		/** @param connectionStatus
		 *          连接状态 {@link ConnectionStatus}：
		 *          0显示：连接中  请稍候 1显示：已连接 2显示：重连中  请稍候 3显示：未连接  请检查网络  点击重试 100显示：未连接  点击重试；
		 *      @param connectionReturnCode
		 *            {@link ConnectionReturnCode}
		 * */
		public void onChanged(int connectionStatus, int connectionReturnCode);
	}

	/**
	 * 消息监听接口
	 */
	public interface OnMessageReceiveListener {

		/**
		 * @param message 服务端返回的消息 （jsonString）
		 * @param session 返回消息的session
		 * @param msgId 该条回执对应的已发送消息内容 （如果没有，则为""）
		 * @param referMsgId 该条消息对应的引用消息id （如果没有，则为""）
		 */
		void onMessage(String message, IMSession session, String msgId, String referMsgId);
	}

	/**
	 * 发送消息监听
	 */
	abstract public static class SendCallback {
		/**
		 * @param returnCode {@link SendReturnCode}
		 * @param session 发送消息的session
		 * @param message 发送的消息（jsonString）
		 */
		public abstract void onReturnCode(int returnCode,IMSession session,String message);
	}


	/**
	 * Must run before any IMClient is constructed, because the constructor hands this context to
	 * YunConnection. With a null context, connect always reports CS_NETWORK_DISCONNECTED and no
	 * network receiver is registered.
	 */
	public static void init(Context context ){
		_context = context;
	}

	/**
	 * 定义开发者自己的用户标识为 userId，并为他们提供身份验证（token） 
	 * @param appKey 开发者申请的 appKey
	 * @param token 用户的身份验证 token
	 * @param userId 每个用户的唯一标识，由开发者自行设定
	 */
	public IMClient(String appKey, String token, String userId) {
		this.appKey = appKey;
		this.token = token;
		this.userId = userId;
		yunConnection = new YunConnection(_context);
	}

	/**
	 * IM服务器的连接
	 * @param onConnectionStatusChanged 连接状态变化的回调
	 * @param messageReceiveListener  消息接收监听器
	 */
	public void connect(onConnectionStatusChanged onConnectionStatusChanged, OnMessageReceiveListener messageReceiveListener){
		// Returns before the connection exists. CS_CONNECTED arrives later through onChanged, once
		// the gateway lookup and the server accept have completed.
		yunConnection.connect(appKey,token,userId,onConnectionStatusChanged, messageReceiveListener);
	}

	/**
	 * @param Imtoken token
	 */
	public void reconnect(String Imtoken) {
		yunConnection.reConnect(Imtoken);
	}
	
	public void reconnect() {
		// Null keeps the token from the last connect or reconnect.
		yunConnection.reConnect(null);
	}

	/**
	 * 发送消息接口
	 * (content 需要调用方处理加入引用的情况 )
	 * @param session 指定当前要操作的session
	 * @param content 发送的消息内容,jsonString类型
	 * @param sendCallback 发送信息的回调执行
	 */
	public void sendMessage(IMSession session, String content, SendCallback sendCallback){
		yunConnection.sendMessage(session,content, sendCallback);
	}

	/**
	 * 更新会话
	 * @param session 指定当前要操作的session
	 * @param members 被更新到session的成员集合（无更新情况下为null）
	 * @param content 发送的消息内容，jsonString类型
	 * @param sendCallback 发送信息的回调执行
	 */
	public void updateSession(IMSession session, String members, String content, SendCallback sendCallback){
		// Note the argument order: members moves to the end here.
		yunConnection.updateSession(session,content, sendCallback, members);
	}

	/**
	 * 断开连接，即所有接口都会不可用
	 */
	public void disConnect() {
		// Also clears the client id and the network receiver. A later reconnect therefore runs a
		// full connect, with a new gateway lookup and a new client id.
		yunConnection.disConnect();
	}
}
