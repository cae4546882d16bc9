/*
 * Builds the JSON text published to a session topic: a command name, a request id that the server
 * echoes in its receipt, the session mts, and the caller's payload.
 */
package com.galtavio.message;

import java.io.Serializable;

public class IMMessage implements Serializable {

	/** 发送消息或引用发送消息时，需要按如下格式拼装数据才可发送。 */
	public static String buildMessage(String msgId, String mts, String content){
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"cmd\":\"sendMessage\",");
		sb.append("\"y2wMessageId\":\""+msgId+"\",");
		// Only msgId is quoted. So mts "5" with content {"a":1} gives "mts":5,"message":{"a":1},
		// and both must already be valid JSON values.
		sb.append("\"mts\":"+mts+",");
		sb.append("\"message\":"+content);
		sb.append("}");
		return sb.toString();
	}

	/** 更新会话时，需要按如下格式拼装数据才可发送。 */
	public static String buildUpdateSession (String msgId, String mts,  boolean force, String content, String members) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"cmd\":\"updateSession\",");
		sb.append("\"y2wMessageId\":\""+msgId+"\",");
		sb.append("\"mts\":"+mts+",");
		sb.append("\"force\":"+force+",");
		sb.append("\"message\":"+content+",");
		// Java string concatenation turns a null members into "members":null.
		sb.append("\"members\":"+members);
		sb.append("}");
		return sb.toString();
	}
}
