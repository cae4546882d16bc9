/*
 * Fixed connection settings; the client sign becomes the second character of every MQTT client id.
 */
package com.galtavio.push;

public class IMConfig {
	public static final String Mqtt_HOST_PORT = "tcp://203.0.113.10:1883";
	public static final String url = "http://imgate.example/gateHandler";
	//clientId 第二位的标识，默认为"1"
	public static final String Mqtt_client_sign = "1";
}
