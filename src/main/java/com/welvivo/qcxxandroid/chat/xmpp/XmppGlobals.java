/*
 * Holds the XMPP connection settings read by XmppService and builds the shared topic key for a
 * pair of users.
 */
package com.welvivo.qcxxandroid.chat.xmpp;

/**
 * XMPP 服务器设置（主机、端口、域名）和聊天主题的生成。
 */
public class XmppGlobals {
	/** XMPP 服务器地址 */
	public static String host = "127.0.0.1";
	/** XMPP 服务器端口 */
	public static int port = 5222;
	/** XMPP 域名，用户的 JID 为 userId@domain */
	public static String domain = "localhost";

	/**
	 * 两个用户之间的聊天主题：两个 id 排序后拼接，所以 (a, b) 和 (b, a) 得到同一个主题。
	 */
	public static String getChatTopic(String userIdA, String userIdB) {
		// Comparison is lexicographic, not numeric: ids "12" and "3" give "12_3".
		if (userIdA.compareTo(userIdB) <= 0) {
			return userIdA + "_" + userIdB;
		}
		return userIdB + "_" + userIdA;
	}
}
