/*
 * Result of a session request: success flag, message and session list, returned exactly as passed
 * in.
 */
package jp.ralrerio.pairing;

import java.util.List;

/**
 * セッション要求の結果
 */
public class SessionInfo {

	private final boolean result;
	private final String message;
	private final List<Session> sessions;

	public SessionInfo(boolean result, String message, List<Session> sessions) {
		this.result = result;
		this.message = message;
		this.sessions = sessions;
	}

	public boolean isResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}

	public List<Session> getSessions() {
		return sessions;
	}
}
