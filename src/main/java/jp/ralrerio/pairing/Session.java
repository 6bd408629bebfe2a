/*
 * Keeps the host, port and security token of one session; the constructor accepts further values
 * but does not keep them.
 */
package jp.ralrerio.pairing;

/**
 * 応答の1セッション分の接続先
 */
public class Session {

	private final String host;
	private final int port;
	private final String securityToken;

	public Session(String host, int port, String securityToken, int slotId, int index, String nickName, String password, String clientProfile) {
		this.host = host;
		this.port = port;
		this.securityToken = securityToken;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getSecurityToken() {
		return securityToken;
	}
}
