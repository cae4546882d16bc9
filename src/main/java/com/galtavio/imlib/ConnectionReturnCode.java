/*
 * Integer reason codes sent as the second argument of the connection-status callback.
 * YunConnection reads codes 2 to 7 from the first frame received after a connect, and codes 10 and
 * 11 from a published returnCode field. It also reports 4, 5, 101 and 10 itself.
 */
package com.galtavio.imlib;

/**
 * Code 101 is raised locally when the gateway lookup for the server address fails.
 */
public class ConnectionReturnCode {
    /**
     * 标识符被拒绝
     */
    public static final int CRC_IDENTIFIER_REJECTED = 2;
    /**
     * 不接受的协议版本
     */
    public static final int CRC_UNACCEPTABLE_PROTOCOL_VERSION = 3;
    /**
     * uid无效
     */
    public static final int CRC_UID_INVALID = 4;
    /**
     * token无效
     */
    public static final int CRC_TOKEN_INVALID = 5;
    /**
     * token已过期
     */
    public static final int CRC_TOKEN_HAS_EXPIRED = 6;
    /**
     * 授权服务器错误
     */
    public static final int CRC_AUTHENTICATION_SEVER_ERROR = 7;
    /**
     * 被踢出
     */
    public static final int CRC_KICKED = 10;
    /**
     * 服务端已接受连接
     */
    public static final int ACCEPT_CONNECT = 11;
    /**
     * 服务不可用
     */
    public static final int CRC_SERVER_UNAVAILABLE = 99;
    /**
     * 服务端错误
     */
    public static final int CRC_SERVER_INTERNAL_ERROR = 100;
    /**
     * 请求网关错误
     */
    public static final int CRC_REQUEST_GATEERROR = 101;
}
