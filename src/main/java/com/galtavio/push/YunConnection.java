/*
 * Keeps one MQTT link to the IM server: gateway lookup, connect, sends with receipts, and
 * automatic reconnect. connect checks the token, uid and network, asks the gateway for a host,
 * then mQttConnect opens the link. The tracer checks the first received frame for rejection codes,
 * and a published returnCode 11 marks the link connected. publish queues each message under a
 * fresh id. A one-second timer counts queued entries toward a timeout, and a handler resends after
 * ten seconds; receipts in onPublish remove entries. Network broadcasts, disconnects and one auth
 * error post delayed reconnects through IMHandler, gated by allowReconnect and a non-empty
 * clientId.
 */
package com.galtavio.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.galtavio.imlib.ConnectionReturnCode;
import com.galtavio.imlib.ConnectionStatus;
import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.galtavio.imlib.SendReturnCode;
import com.galtavio.message.IMMessage;
import com.galtavio.utils.IMHttpUtil;
import com.galtavio.utils.IMStringUtil;
import com.galtavio.utils.Json;
import com.galtavio.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Tracer;
import org.fusesource.mqtt.codec.MQTTFrame;

public class YunConnection {
	private String TAG = YunConnection.class.getSimpleName();
	/**
	 * Built from the gateway reply in connect. reConnect's short path reuses the last value
	 * without asking the gateway again.
	 */
	private String MQTT_HOST_PORT = "";
	/**
	 * Null before the first mQttConnect and after disConnect; publish reports SRC_TIMEOUT while it
	 * is null.
	 */
	public CallbackConnection connection;
	private MQTT mqtt = null;
	/**
	 * Empty means no connection was started or disConnect ran. reConnect then does a full connect,
	 * and the delayed-reconnect sites schedule nothing.
	 */
	private String clientId = "";
	private Context context = null;
	private String appKey = "";
	private String token = "";
	private String uid = "";

	private IMClient.OnMessageReceiveListener messageReceiveListener = null;
	private IMClient.onConnectionStatusChanged connectionStatusChanged = null;
	private NetWorkBroadCastReceiver mConnectivityChanged;


	/**
	 * While true, the 10 s and 15 s retries are not scheduled and IMHandler skips reconnect
	 * messages, so only the network-restored broadcast brings the link back.
	 */
	private boolean allowReconnect = false;		//网络断开时置为true，网络恢复后触发重连
	private int reconnectingTimes = 0;
	private String logFileName = "yunCon.txt";

/* ****************************************************************************
 *    消息发送队列
 * ****************************************************************************
 * */
	private ConcurrentHashMap<String, SendQueue> sendQueueHashMap = new ConcurrentHashMap<String, SendQueue>();
	/**
	 * Created by the first queued send and cancelled once a tick finds the queue empty; null means
	 * no timer is running.
	 */
	private Timer sendQueueTimer;
	private TimerTask sendQueueTask;
/* ****************************************************************************
 *     构造方法
 * ****************************************************************************/
	public YunConnection(Context context){
		this.context = context;
		// This Handler and resendmqtt take no Looper argument, so they bind to the thread that
		// builds this object, and that thread needs a Looper.
		imHandler = new IMHandler();
	}


/* ****************************************************************************
 *    网络改变Receiver
 * ****************************************************************************/
	public class NetWorkBroadCastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			try {
				if (networkInfo != null && networkInfo.isConnected()) {
					//网络恢复，之前断开过则重连
					LogUtil.getInstance().log(TAG, "networkInfo=" + networkInfo.getTypeName(), null);
					// A connected broadcast without an earlier loss does nothing. The flag is
					// cleared before posting, because IMHandler's case 3 ignores the request while
					// it is true.
					if (allowReconnect) {
						allowReconnect = false;
						imHandlerSend(3, 0);
					}
				}else {
					// Setting the flag blocks the timed reconnects elsewhere until the network
					// comes back.
					allowReconnect = true;
					connectionStatusChanged.onChanged(ConnectionStatus.CS_NETWORK_DISCONNECTED,0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private boolean ismqttConnected = false;
	private boolean isreconnect = false;
	private boolean issuccessed = false;
	private boolean isconnectting = false;
	private boolean connectone = true;
/* ****************************************************************************
 *   连接接口
 * ****************************************************************************/
	final Callback connectCallBack = new Callback() {
		// Success is not reported here; the link counts as connected only when the server
		// publishes returnCode 11 (see onPublish).
		@Override
		public void onSuccess(Object o) {
		}

		@Override
		public void onFailure(Throwable throwable) {
			String strfail = throwable.getMessage();
			// Only a failure whose message is exactly "Already connected" is reported as
			// connected; this callback ignores every other connect failure.
			if(strfail!=null&&strfail.equals("Already connected")){
				reconnectingTimes = 0;
				connectionStatusChanged.onChanged(ConnectionStatus.CS_CONNECTED,0);
			}else{
				return;
			}
		}
	};

	final Callback disConnectCallBack = new Callback() {
		@Override
		public void onSuccess(Object o) {
		}
		@Override
		public void onFailure(Throwable throwable) {
		}
	};

	final Listener connectListener = new Listener() {
		@Override
		public void onConnected() {
		}

		@Override
		public void onDisconnected() {
			// Flags are cleared first so a later mQttConnect is not stopped by its isconnectting
			// guard.
			ismqttConnected = false;
			isconnectting = false;

			if(connectionStatusChanged!=null){
				connectionStatusChanged.onChanged(ConnectionStatus.CS_DISCONNECTED,0);
			}
			LogUtil.getInstance().log(TAG, "disconnected 连接已断开", null);
			if (connection != null) {
				connection.disconnect(disConnectCallBack);
			}
			//非网络断开且未主动断开时，10秒后重连
			if (!allowReconnect && !IMStringUtil.isEmpty(clientId)) {
				// After ten seconds IMHandler calls reConnect, which returns at once if the link
				// came back in the meantime.
				imHandlerSend(3, 10*1000);
			}
		}

		@Override
		public void onPublish(UTF8Buffer topic, Buffer payload, Runnable ack) {
			String msgBody = payload.utf8().toString();
			String topicName = topic.toString();
			Json json = new Json(msgBody);
			String returnCode  = json.getStr("returnCode");

			//注意以下顺序
			//1、返回消息包含y2wMessageId的，为发送回执，从队列移除后调监听；
			//2、returnCode为10：被踢出，断开连接；
			//3、returnCode为11：连接成功，若已连接则直接return；
			//4、其他： 调onMessage监听；

			if(msgBody.contains("y2wMessageId")){
				// Receipts are matched by id. An id that is no longer queued (timed out, or
				// replaced by a resend's new id) is dropped without any callback.
				String y2wMessageId = json.getStr("y2wMessageId");
				SendQueue sendQueue = sendQueueHashMap.get(y2wMessageId);
				if (sendQueue != null) {
					removeQueue(y2wMessageId);
					if (messageReceiveListener != null) {
						// The sent message text is passed in the msgId slot, and referMsgId is
						// empty.
						messageReceiveListener.onMessage(msgBody, sendQueue.getImSession(), sendQueue.getMessage(), "");
					}
				}
			}else if(!IMStringUtil.isEmpty(returnCode) && Integer.parseInt(returnCode)==ConnectionReturnCode.CRC_KICKED){
				// The client id minus its 0/1 prefix must appear in the topic, so only a kick
				// aimed at this client counts. For example, client id "11abc" is matched against
				// topics containing "1abc".
				String sendId = clientId.substring(1);
				if(sendId!=null){
					if(topicName!=null && topicName.contains(sendId)){
						// disConnect empties clientId, so no reconnect is scheduled after a kick.
						disConnect();
						if(connectionStatusChanged != null){
							connectionStatusChanged.onChanged(ConnectionStatus.CS_DISCONNECTED,ConnectionReturnCode.CRC_KICKED);
						}
					}
				}
			}else if(!IMStringUtil.isEmpty(returnCode) && Integer.parseInt(returnCode)==ConnectionReturnCode.ACCEPT_CONNECT) {
				isconnectting = false;
				if(ismqttConnected){
					// A repeated returnCode 11 while already connected returns here, before
					// ack.run and without a second CONNECTED report.
					return;
				}

				ismqttConnected = true;
				LogUtil.getInstance().log(TAG, "connected", null);
				connectionStatusChanged.onChanged(ConnectionStatus.CS_CONNECTED,0);
			/**---------------------------------------------------------------------------
			 *    连接成功 reset 重连次数
			 * ------------------------------------------------------------------------*/
				reconnectingTimes = 0;
				// Makes later client ids start with "1" until the next connect() resets it.
				issuccessed = true;
			}else{
				if (messageReceiveListener != null) {			//返回有其他值（例如监听消息/测试消息）
					// Any other message gets an empty IMSession and empty ids.
					messageReceiveListener.onMessage(msgBody, new IMSession(), "", "");
				}
			}
			ack.run();
		}



		@Override
		public void onFailure(Throwable throwable) {
			LogUtil.getInstance().log(TAG, "onFailure", throwable);
		}

	};

	/**
	 * The first call gives "0" + sign + a random UUID. Later calls keep everything after the first
	 * character and set the prefix to "1" if a connect succeeded since the last connect() call,
	 * else "0"; for example "01x" becomes "11x". The UUID survives reconnects until disConnect
	 * empties clientId.
	 */
	private String getClientId() {
		String pre = "";
		if (IMStringUtil.isEmpty(clientId)) {
			pre = "0";
			clientId = pre + IMConfig.Mqtt_client_sign + UUID.randomUUID().toString();
		}else{
			clientId = clientId.substring(1);
			if(issuccessed){
				pre = "1";
			}else{
				pre = "0";						//只要发现没有连接成功过
			}
			clientId = pre + clientId;
		}

		return clientId;
	}

	private void mQttConnect(final String appKey, final String token, final String uid, final IMClient.onConnectionStatusChanged connectionStatusChanged, final IMClient.OnMessageReceiveListener messageReceiveListener){
		try{
			// Stops overlapping attempts; reConnect and onDisconnected clear isconnectting before
			// a new attempt can pass.
			if(isconnectting){
				return;
			}
			// Arms the tracer to read the next received frame as the connect reply.
			connectone = true;
			isconnectting = true;

			// The MQTT object and its tracer are built once until disConnect nulls them. Host and
			// credentials are reset on every attempt, so a token passed to reConnect takes effect.
			if(mqtt == null){
				mqtt = new MQTT();
				TracerEntity tracerEntity = new TracerEntity();
				mqtt.setTracer(tracerEntity);
			}
			mqtt.setHost(MQTT_HOST_PORT);
			mqtt.setUserName(uid);
			mqtt.setPassword(token);
			mqtt.setCleanSession(true);		//清除会话
			mqtt.setClientId(getClientId());


			connection = mqtt.callbackConnection();
			connection.listener(connectListener);
			// CONNECTING is reported before connect starts, so a result always follows it.
			connectionStatusChanged.onChanged(ConnectionStatus.CS_CONNECTING,0);
			connection.connect(connectCallBack);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hooks received frames so the first frame after each mQttConnect can be checked for a
	 * rejection code.
	 */
	class TracerEntity extends Tracer{
		@Override
		public void debug(String message, Object[] args) {
			super.debug(message, args);
		}

		@Override
		public void onReceive(MQTTFrame frame) {
			super.onReceive(frame);
			//只处理连接后收到的第一帧（连接返回码）
			if(connectone) {
				connectone = false;
				try {
					String receivemsg = frame.buffers[0].toString();
					// The text of the frame's first buffer, minus its first four characters, must
					// parse as an integer. Anything else throws and is ignored.
					int receivecode = Integer.parseInt(receivemsg.substring(4).trim());
					// Codes 2 to 6 end the attempt with DISCONNECTED and that code, and schedule
					// no retry, so a new token or a new call is needed. Codes not listed fall
					// through untouched.
					switch (receivecode){
						case ConnectionReturnCode.CRC_UID_INVALID:			//uid无效
						case ConnectionReturnCode.CRC_IDENTIFIER_REJECTED:			//被拒绝的识别码
						case ConnectionReturnCode.CRC_TOKEN_INVALID:			//token无效
						case ConnectionReturnCode.CRC_TOKEN_HAS_EXPIRED:	//token已过期
						case ConnectionReturnCode.CRC_UNACCEPTABLE_PROTOCOL_VERSION:			//不可接受的协议版本
							ismqttConnected = false;
							isconnectting = false;
							reconnectingTimes = 1;
							connectionStatusChanged.onChanged(ConnectionStatus.CS_DISCONNECTED,receivecode);
							break;
						case ConnectionReturnCode.CRC_AUTHENTICATION_SEVER_ERROR:			//授权服务器错误，15秒后重连
							ismqttConnected = false;
							isconnectting = false;
							reconnectingTimes = 1;
							// Skipped while the network is marked lost, or after disConnect
							// emptied clientId.
							if (!allowReconnect && !IMStringUtil.isEmpty(clientId)) {
								imHandlerSend(3, 15 * 1000);
							}
							break;
					}
				} catch (Exception e) {

				}
			}
		}

		@Override
		public void onSend(MQTTFrame frame) {
			super.onSend(frame);
		}
	}
/* ****************************************************************************
 *    方法
 * ****************************************************************************/
	private void registerNetWorkReceiver(){
		// Registers at most once until unregisterNetWorkReceiver runs. With a null context, the
		// receiver object is created but never registered.
		if (mConnectivityChanged == null) {
			mConnectivityChanged = new NetWorkBroadCastReceiver();
			//注册广播监听网络状态变化
			if (context != null)
				context.registerReceiver(mConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}

	}
	private void unregisterNetWorkReceiver(){
		if(context != null && mConnectivityChanged != null){
			context.unregisterReceiver(mConnectivityChanged);
		}
		// Nulling the field lets a later connect register again.
		mConnectivityChanged = null;
	}
/* ****************************************************************************
 *   连接
 * ****************************************************************************/
	/**
	 * IM服务器的连接
	 * @param onConnectionStatusChanged 连接状态变化的回调
	 * @param messageReceiveListener  消息接收监听器
	 */
	public synchronized void connect(final String appKey, final String token, final String uid, final IMClient.onConnectionStatusChanged onConnectionStatusChanged, final IMClient.OnMessageReceiveListener messageReceiveListener){

		// Credentials and listeners are stored before validation so reConnect can repeat this call
		// later. issuccessed is reset so the next client id starts with "0".
		this.appKey = appKey;
		this.token = token;
		this.uid = uid;
		issuccessed = false;
		this.connectionStatusChanged = onConnectionStatusChanged;
		this.messageReceiveListener = messageReceiveListener;

		// Registered before the checks, so it stays registered even when a check fails.
		registerNetWorkReceiver();

		// The checks run in the order token, uid, network; the first failure is reported once and
		// the method returns.
		if(IMStringUtil.isEmpty(token)){
			onConnectionStatusChanged.onChanged(ConnectionStatus.CS_DISCONNECTED,ConnectionReturnCode.CRC_TOKEN_INVALID);
			return;
		}

		if(IMStringUtil.isEmpty(uid)){
			onConnectionStatusChanged.onChanged(ConnectionStatus.CS_DISCONNECTED,ConnectionReturnCode.CRC_UID_INVALID);
			return;
		}

		if(!isNetWorkAble()){
			onConnectionStatusChanged.onChanged(ConnectionStatus.CS_NETWORK_DISCONNECTED,0);
			return;
		}

		//先从网关获取mqtt服务器地址
		IMHttpUtil.getImUrl("", new ImUrlResult() {
			@Override
			public void OnSuccess(String result) {

				Json json = new Json(result);
				String url = json.getStr("url");
				MQTT_HOST_PORT = "tcp://"+url+":1883";
				mQttConnect(appKey, token, uid, onConnectionStatusChanged, messageReceiveListener);
			}

			@Override
			public void OnError(String error) {
				// No retry is scheduled after a gateway failure.
				onConnectionStatusChanged.onChanged(ConnectionStatus.CS_DISCONNECTED,ConnectionReturnCode.CRC_REQUEST_GATEERROR);
			}
		});
	}


	public interface ImUrlResult{
		public void OnSuccess(String result);
		public void OnError(String error);
	}

/* ****************************************************************************
 *   重连
 * ****************************************************************************/
	/**
	 * 重连接，已连接时不做处理
	 * @param Imtoken 新的token，为空时沿用原token
	 */
	public synchronized void reConnect(String Imtoken){
		// A null or empty token keeps the stored one; IMClient's no-argument reconnect passes
		// null.
		if(Imtoken!=null && Imtoken.length()>0){
			token = Imtoken;
		}
		if(ismqttConnected){					//已经连接 不再重连
			return;
		}
		//是否调过初始connect/ mqtt初始化
		if(mqtt==null || IMStringUtil.isEmpty(clientId)){
			// With no MQTT object or no client id (never connected, or after disConnect), a full
			// connect runs, including a new gateway lookup.
			connect(appKey,token,uid,connectionStatusChanged,messageReceiveListener);
			return;
		}
		isreconnect = true;
		if(connection != null){

			connection.disconnect(disConnectCallBack);
			// Flags are cleared after the disconnect so mQttConnect's guard lets the new attempt
			// through on the last known host.
			ismqttConnected = false;
			isconnectting = false;
			mQttConnect(appKey,token,uid,connectionStatusChanged,messageReceiveListener);
		}else{
			// Without a connection object, everything is torn down and connect starts over.
			disConnect();
			connect(appKey,token,uid,connectionStatusChanged,messageReceiveListener);
		}
	}
/* ****************************************************************************
 *   发送接口
 * ****************************************************************************/
	public void sendMessage(IMSession session, String message, IMClient.SendCallback sendCallback){
		// Both send paths go through publish with a tick count starting at 0.
		publish(session, message, sendCallback, CmdType.sendMessage.toString(), null, 0);
	}

	public void updateSession(IMSession session, String message, IMClient.SendCallback sendCallback, String members){
		publish(session, message, sendCallback, CmdType.updateSession.toString(), members, 0);
	}

	/**
	 * A resend calls this again with the stored count, so the timeout counter keeps running across
	 * attempts.
	 */
	private void publish(final IMSession session, final String message,final IMClient.SendCallback sendCallback, String type, String members, int count){
		//校验session

		 if(session==null){
			 // The validation order decides the code: null session 23 (with null passed back),
			 // empty id 24, empty mts 25, no connection 21. None of these queue anything.
			 sendCallback.onReturnCode(SendReturnCode.SRC_SESSION_INVALID,session,message);
			 return;
		 }else if(IMStringUtil.isEmpty(session.getId())){
			 sendCallback.onReturnCode(SendReturnCode.SRC_SESSION_ID_INVALID,session,message);
			 return;
		 }else if(IMStringUtil.isEmpty(session.getMts())){
			 sendCallback.onReturnCode(SendReturnCode.SRC_SESSION_MTS_INVALID,session,message);
			 return;
		 }else if(connection==null){		//未连接或已断开
			 sendCallback.onReturnCode(SendReturnCode.SRC_TIMEOUT,session,message);
			 return;
		 }

		// Each attempt gets a fresh id, so after a resend a receipt for the earlier attempt no
		// longer matches.
		final String y2wMessageId = UUID.randomUUID().toString();

		//API 发送数据
		String content = null;
		 if(CmdType.sendMessage.toString().equals(type)){
			content  = IMMessage.buildMessage(y2wMessageId ,session.getMts(),message);
		 }else if(CmdType.updateSession.toString().equals(type)){
			content = IMMessage.buildUpdateSession(y2wMessageId, session.getMts(), session.isForce(), message, members);
		 }

		// The entry is queued before publishing so that an early receipt in onPublish finds it.
		addQueue(y2wMessageId, session, message, sendCallback, type, members, count);
		//10秒内未收到回执则重发（沿用计数）
		Message remsg = new Message();
		remsg.what = 1;
		remsg.obj = y2wMessageId;
		// An entry resent with a carried count of 10 times out on the next timer tick.
		resendmqtt.sendMessageDelayed(remsg,10*1000);
		//发送消息到主题(session_id)
		connection.publish("y2w/session/"+session.getId(), content.getBytes(), QoS.AT_MOST_ONCE, false, new Callback() {
			@Override
			public void onSuccess(Object o) {
				sendCallback.onReturnCode(SendReturnCode.SRC_SUCCESS,session,message);
			}
			@Override
			public void onFailure(Throwable throwable) {
				sendCallback.onReturnCode(SendReturnCode.SRC_TIMEOUT,session,message);
			}
		});
	}

	/**
	 * Acts only on an entry still queued (no receipt and no timeout yet): it removes the entry and
	 * publishes it again with its stored fields.
	 */
	Handler resendmqtt = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				case 1:
					String y2wMessageId = (String)msg.obj;
					if(!IMStringUtil.isEmpty(y2wMessageId)){
						SendQueue sendQueue = sendQueueHashMap.get(y2wMessageId);
						if(sendQueue!=null){
							sendQueueHashMap.remove(y2wMessageId);
							// publish checks again, so a resend after disConnect reports
							// SRC_TIMEOUT.
							publish(sendQueue.getImSession(),sendQueue.getMessage(),sendQueue.getSendCallback(),sendQueue.getType(),sendQueue.getMembers(),sendQueue.getCount());
						}
					}
					break;
			}

		}
	};


	enum CmdType{
		sendMessage,//发送数据
		updateSession//更新数据
	}


	private void addQueue(String y2wMessageId, IMSession imSession, String message, IMClient.SendCallback sendCallback, String type, String members, int count){
		SendQueue sendQueue = new SendQueue();
		sendQueue.setImSession(imSession);
		sendQueue.setMessage(message);
		sendQueue.setSendCallback(sendCallback);
		sendQueue.setCount(count);
		sendQueue.setType(type);
		sendQueue.setMembers(members);

			if(sendQueueHashMap.containsKey(y2wMessageId)){
				sendQueueHashMap.remove(y2wMessageId);
				sendQueueHashMap.put(y2wMessageId, sendQueue);
			}else{
				sendQueueHashMap.put(y2wMessageId, sendQueue);
			}
			// Starts the timer through IMHandler; this does nothing if the timer is already
			// running.
			imHandlerSend(1, 0);
	}

	private void removeQueue(String y2wMessageId){
		sendQueueHashMap.remove(y2wMessageId);
	}
/* ****************************************************************************
 *   断开
 * ****************************************************************************/
	/**
	 * 断开连接
	 */
	public void disConnect() {
		mqtt = null;
		isreconnect = false;
		// Emptied before the connection is dropped, so a following onDisconnected schedules no
		// retry and reConnect falls back to a full connect.
		clientId = "";
		ismqttConnected = false;
		isconnectting = false;

		unregisterNetWorkReceiver();
		if(connection!=null){
			connection.disconnect(disConnectCallBack);
			// Later sends now report SRC_TIMEOUT.
			connection = null;
		}
	}
/* ****************************************************************************
 *    系统调用
 * ****************************************************************************/

	public class IMHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Codes: 1 starts the send timer, 2 stops it, and 3 reconnects with the current token
			// unless the network is marked lost.
			switch (msg.what){
				case 1:
					sendQueueTimerOpen();
					break;
				case 2:
					sendQueueTimerClose();
					break;
				case 3://重连
					if(!allowReconnect){
						reConnect(token);
					}
					break;
			}
		}
	}
	private IMHandler imHandler;
	private void sendQueueTimerOpen(){
		try {
			if(sendQueueTimer==null){
				sendQueueTimer = new Timer(true);
					sendQueueTask=new TimerTask() {
						@Override
					public void run() {
						sendListDeal();
						}
					};
				// The daemon timer ticks every second from now. A cancelled Timer cannot be
				// scheduled again, so close drops it and open builds a new one.
				sendQueueTimer.schedule(sendQueueTask, 0, 1*1000);
			}
		} catch (Exception ex) {
		}
	}

	private void sendQueueTimerClose(){
		try {
			if(sendQueueTimer!=null){
				sendQueueTimer.cancel();
					sendQueueTimer = null;
					sendQueueTask = null;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Runs on the timer thread. Each tick adds one to every entry's count and times out any entry
	 * whose count equals CMD_TIME_OUT_COUNT, so an entry added at 0 times out on its eleventh
	 * tick. Keys are removed after the loop, and an empty map stops the timer.
	 */
	private void sendListDeal(){
		try{
			if(sendQueueHashMap.size()>0){
				List<String> keyList = new ArrayList<>();
				for (Map.Entry<String, SendQueue> entry : sendQueueHashMap.entrySet()) {
					SendQueue sq = entry.getValue();
					if(sq.getCount() == IMConstants.CMD_TIME_OUT_COUNT){
						keyList.add(entry.getKey());
						//超次，移除队列
						sq.getSendCallback().onReturnCode(SendReturnCode.SRC_TIMEOUT, sq.getImSession(), sq.getMessage());
					}else{
						sq.setCount(sq.getCount()+1);
					}
				}

				for (String key:keyList) {
					sendQueueHashMap.remove(key);
				}

			}else{
				imHandlerSend(2,0);
			}
		}catch (Exception ex){

		}
	}

	/**
	 * A delay of 0 posts at once; any other value is a delay in milliseconds.
	 */
	private void imHandlerSend(int what,long delayed){
		if(imHandler!=null){
				if(delayed==0){
					imHandler.sendEmptyMessage(what);
				}else{
					Message msg = new Message();
					msg.what = what;
					imHandler.sendMessageDelayed(msg,delayed);
				}
		}
	}

	/**
	 * 检查当前网络是否可用
	 * @return 网络已连接时为true
     */
	public boolean isNetWorkAble(){
		// Without a context the network counts as unavailable, so connect reports
		// CS_NETWORK_DISCONNECTED.
		if(context == null)
			return false;
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if(networkInfo != null && networkInfo.isConnected())
			return true;
		return false;
	}
}
