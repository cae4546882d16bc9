/*
 * 替身（stand-in）：本库所连的两个服务器在此无法获得，这里是它们的一个小的可用替身。
 * - 网关：HTTP GET /gateHandler，返回 IM 服务器的主机 {"url":"127.0.0.1"}
 * - IM 服务器：127.0.0.1:1883 上的 MQTT，帧用 mqtt-client 自带的 org.fusesource.mqtt.codec 编解码
 * 启动：mvn -B -q test-compile exec:java -Dexec.args="<网关端口> <userId:token> ..."
 */
package com.galtavio.stubs;

import com.sun.net.httpserver.HttpServer;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.codec.CONNACK;
import org.fusesource.mqtt.codec.CONNECT;
import org.fusesource.mqtt.codec.DISCONNECT;
import org.fusesource.mqtt.codec.MQTTFrame;
import org.fusesource.mqtt.codec.PINGREQ;
import org.fusesource.mqtt.codec.PINGRESP;
import org.fusesource.mqtt.codec.PUBLISH;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImServerStub {
	private final int gatePort;
	/** userId → token */
	private final Map<String, String> users = new HashMap<>();
	/** userId → 当前连接 */
	public final Map<String, Conn> online = new ConcurrentHashMap<>();
	/** session id → updateSession 存下的成员 */
	private final Map<String, JSONArray> members = new ConcurrentHashMap<>();
	/** 收到的每条 PUBLISH 的内容 */
	public final List<String> received = new CopyOnWriteArrayList<>();
	private HttpServer gate;
	private ServerSocket broker;
	private Thread acceptor;

	public ImServerStub(int gatePort, String... userTokens) {
		this.gatePort = gatePort;
		for (String userToken : userTokens) {
			String[] pair = userToken.split(":", 2);
			users.put(pair[0], pair[1]);
		}
	}

	public static void main(String[] args) throws Exception {
		String[] userTokens = new String[args.length - 1];
		System.arraycopy(args, 1, userTokens, 0, userTokens.length);
		new ImServerStub(Integer.parseInt(args[0]), userTokens).start();
		System.out.println("gateway http://127.0.0.1:" + args[0] + "/gateHandler, IM server tcp://127.0.0.1:1883");
		Thread.currentThread().join();
	}

	public void start() throws IOException {
		broker = new ServerSocket();
		broker.setReuseAddress(true);
		broker.bind(new InetSocketAddress("127.0.0.1", 1883));
		gate = HttpServer.create(new InetSocketAddress("127.0.0.1", gatePort), 0);
		gate.createContext("/gateHandler", exchange -> {
			byte[] body = ("{\"url\":\"" + broker.getInetAddress().getHostAddress() + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		gate.start();
		acceptor = new Thread(() -> {
			try {
				while (true) {
					new Conn(broker.accept()).start();
				}
			} catch (IOException closed) {
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** 像服务器宕机一样关闭所有连接 */
	public void stop() throws Exception {
		gate.stop(0);
		broker.close();
		acceptor.join();
		for (Conn conn : online.values()) {
			conn.socket.close();
		}
	}

	class Conn extends Thread {
		final Socket socket;
		String user;
		String clientId;

		Conn(Socket socket) {
			this.socket = socket;
			setDaemon(true);
		}

		@Override
		public void run() {
			try (Socket s = socket) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				while (true) {
					int header = in.readUnsignedByte();
					int length = 0;
					for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
						b = in.readUnsignedByte();
						length |= (b & 0x7f) << shift;
					}
					byte[] body = new byte[length];
					in.readFully(body);
					MQTTFrame frame = new MQTTFrame(new Buffer(body)).header((byte) header);
					// SUBSCRIBE, UNSUBSCRIBE and PUBACK frames fall through this switch
					// unanswered, and no PUBLISH gets a PUBACK whatever its QoS, whereas an MQTT
					// broker answers SUBSCRIBE with SUBACK and acknowledges a QoS 1 PUBLISH with
					// PUBACK.
					switch (frame.messageType()) {
						case CONNECT.TYPE:
							if (!connect(new CONNECT().decode(frame))) {
								return;
							}
							break;
						case PUBLISH.TYPE:
							publish(new PUBLISH().decode(frame));
							break;
						case PINGREQ.TYPE:
							write(new PINGRESP().encode());
							break;
						case DISCONNECT.TYPE:
							return;
					}
				}
			} catch (Exception closed) {
			} finally {
				if (user != null) {
					online.remove(user, this);
				}
			}
		}

		/** 未知用户回 4，token 错误回 5；同一用户从另一设备登录时踢出旧连接 */
		private boolean connect(CONNECT connect) throws IOException {
			String token = users.get(String.valueOf(connect.userName()));
			int code = token == null ? 4 : token.equals(String.valueOf(connect.password())) ? 0 : 5;
			write(new MQTTFrame(new Buffer(new byte[]{0, (byte) code})).commandType(CONNACK.TYPE));
			if (code != 0) {
				return false;
			}
			user = connect.userName().toString();
			clientId = connect.clientId().toString();
			Conn old = online.put(user, this);
			if (old != null) {
				if (!old.clientId.substring(1).equals(clientId.substring(1))) {
					old.push(old.topic(), "{\"returnCode\":10}");
				}
				old.socket.close();
			}
			push(topic(), "{\"returnCode\":11}");
			return true;
		}

		/** 回执给发送者；updateSession 存成员；sendMessage 推给会话中其他在线成员 */
		private void publish(PUBLISH publish) throws Exception {
			String payload = publish.payload().utf8().toString();
			received.add(payload);
			String topic = publish.topicName().toString();
			String session = topic.substring(topic.lastIndexOf('/') + 1);
			JSONObject message;
			try {
				message = new JSONObject(payload);
			} catch (JSONException notJson) {
				return;								//不是JSON的消息不回执
			}
			String cmd = message.optString("cmd");
			if ("updateSession".equals(cmd) && message.optJSONArray("members") != null) {
				members.put(session, message.getJSONArray("members"));
			}
			push(topic, new JSONObject().put("y2wMessageId", message.optString("y2wMessageId"))
					.put("cmd", cmd).put("returnCode", 20).toString());
			JSONArray sessionMembers = members.get(session);
			if ("sendMessage".equals(cmd) && sessionMembers != null) {
				String body = new JSONObject().put("sessionId", session).put("from", user)
						.put("message", message.opt("message")).toString();
				for (int i = 0; i < sessionMembers.length(); i++) {
					Conn member = online.get(sessionMembers.optString(i));
					if (member != null && member != this) {
						member.push(topic, body);
					}
				}
			}
		}

		String topic() {
			return "y2w/client/" + clientId.substring(1);
		}

		/**
		 * Writes the PUBLISH straight to this connection whether or not the client subscribed to
		 * the topic, while an MQTT broker delivers only to matching subscriptions.
		 */
		void push(String topic, String body) throws IOException {
			write(new PUBLISH().qos(QoS.AT_MOST_ONCE).topicName(new UTF8Buffer(topic))
					.payload(new Buffer(body.getBytes(StandardCharsets.UTF_8))).encode());
		}

		synchronized void write(MQTTFrame frame) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write(frame.header());
			int length = 0;
			for (Buffer buffer : frame.buffers) {
				length += buffer.length;
			}
			do {
				int digit = length & 0x7f;
				length >>>= 7;
				bytes.write(length > 0 ? digit | 0x80 : digit);
			} while (length > 0);
			for (Buffer buffer : frame.buffers) {
				bytes.write(buffer.data, buffer.offset, buffer.length);
			}
			OutputStream out = socket.getOutputStream();
			out.write(bytes.toByteArray());
			out.flush();
		}
	}
}
