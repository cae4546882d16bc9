package com.galtavio.push;

/**
 * Holds the number of one-second ticks after which a queued send times out.
 */
public class IMConstants {
	/** 发送队列的超时计数，队列定时器每秒计数一次，达到该值时执行超时回调*/
	public static int CMD_TIME_OUT_COUNT = 10;
}
