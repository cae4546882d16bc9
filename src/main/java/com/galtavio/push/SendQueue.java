/*
 * Mutable record for one message waiting for its receipt: the target session, the message text,
 * the callback for its return codes, a counter for the queue timer, the command type and a members
 * string. It has no logic of its own; callers read and update these fields directly.
 */
package com.galtavio.push;

import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;

/**
 * 发送队列中的一条：等待回执的消息
 */
public class SendQueue {
	private IMSession imSession;
	private String message;
	private IMClient.SendCallback sendCallback;
	/** 队列定时器的计数 */
	private int count;
	/** CmdType：sendMessage / updateSession */
	private String type;
	/**
	 * Members kept as one string; the tests pass JSON array text such as ["alice","bob"] to
	 * updateSession.
	 */
	private String members;

	public IMSession getImSession() {
		return imSession;
	}

	public void setImSession(IMSession imSession) {
		this.imSession = imSession;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public IMClient.SendCallback getSendCallback() {
		return sendCallback;
	}

	public void setSendCallback(IMClient.SendCallback sendCallback) {
		this.sendCallback = sendCallback;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMembers() {
		return members;
	}

	public void setMembers(String members) {
		this.members = members;
	}
}
