package belroria.collab;

/**
 * A message sent to a client outside the messages of its current session, for example the notice
 * that session 'sid' has new messages. Each field has a getter/setter pair for the JSON mapper.
 */
public class CollabMessage {
	String message;
	long sid;
	String messageFrom;

	public CollabMessage() {
	}

	public CollabMessage(String message, long sid, String messageFrom) {
		this.message = message;
		this.sid = sid;
		this.messageFrom = messageFrom;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getSid() {
		return sid;
	}

	public void setSid(long sid) {
		this.sid = sid;
	}

	public String getMessageFrom() {
		return messageFrom;
	}

	public void setMessageFrom(String messageFrom) {
		this.messageFrom = messageFrom;
	}
}
