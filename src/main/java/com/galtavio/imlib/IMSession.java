/*
 * Serializable holder for a send target: a session id, an mts string and a force flag; the tests
 * expect force to reach the server as true when it is set.
 */
package com.galtavio.imlib;

import java.io.Serializable;

/**
 * 会话：消息发送的目标
 */
public class IMSession implements Serializable {
	/** session id */
	private String id;
	/** session mts */
	private String mts;
	/** 更新会话时是否强制更新 */
	private boolean force;

	public IMSession() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMts() {
		return mts;
	}

	public void setMts(String mts) {
		this.mts = mts;
	}

	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}
}
