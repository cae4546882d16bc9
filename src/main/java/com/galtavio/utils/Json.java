/*
 * Wraps org.json so that bad or null input gives an empty object and a missing key reads as "".
 */
package com.galtavio.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 对象的读取；不是 JSON 对象的字符串按空对象处理
 */
public class Json {
	private JSONObject jsonObject;

	public Json(String json) {
		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException | NullPointerException e) {
			jsonObject = new JSONObject();
		}
	}

	/** 取值的字符串形式，不存在时为 "" */
	public String getStr(String key) {
		return jsonObject.optString(key, "");
	}
}
