/*
 * Fetches the gateway reply on a new thread and hands it to a YunConnection.ImUrlResult, so
 * callers never block on the network.
 */
package com.galtavio.utils;

import com.galtavio.push.IMConfig;
import com.galtavio.push.YunConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IMHttpUtil {
	/**
	 * 在子线程中向网关（系统属性 im.gate.url，默认 IMConfig.url）请求mqtt服务器地址
	 * @param params 附加在网关地址后的请求参数
	 * @param result 成功时得到返回的json，失败（无法连接、非200）时得到错误信息
	 */
	public static void getImUrl(final String params, final YunConnection.ImUrlResult result) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body;
				try {
					// The property is read on every call, so changing im.gate.url, as the tests
					// do, affects the next request without a restart.
					HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("im.gate.url", IMConfig.url) + params).openConnection();
					conn.setConnectTimeout(10 * 1000);
					conn.setReadTimeout(10 * 1000);
					int code = conn.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK) {
						result.OnError("http " + code);
						return;
					}
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					// read returns -1 at end of stream, which ends the loop; with a 1024-byte
					// buffer it never returns 0.
					for (int n; (n = in.read(buf)) > 0; ) {
						out.write(buf, 0, n);
					}
					in.close();
					body = out.toString("UTF-8");
				} catch (Exception e) {
					LogUtil.getInstance().log("IMHttpUtil", "getImUrl", e);
					result.OnError(String.valueOf(e.getMessage()));
					return;
				}
				// Called after the try block, so an exception thrown inside OnSuccess is not
				// caught here and is not reported a second time through OnError.
				result.OnSuccess(body);
			}
		}).start();
	}
}
