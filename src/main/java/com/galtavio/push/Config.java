/*
 * Holds a shared constant giving the MQTT broker's network address.
 */
package com.galtavio.push;

/**
 * mqtt配置类
 */

public class Config {

    public static final String Mqtt_HOST_PORT = "tcp://203.0.113.10:1883";


}
