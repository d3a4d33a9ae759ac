package belroria.collab;

import com.sdicons.json.mapper.JSONMapper;
import com.sdicons.json.mapper.MapperException;

import belroria.BelroRiaException;

import java.util.List;

/**
 * The JSON answer sent to a collaboration client: a status ("OK" or an error status) with either
 * a message or the session messages. Each field has a getter/setter pair, which the JSON mapper
 * uses to write it.
 */
public class CollabSessionClientResponse {
	String status;
	String message;
	List<CollabMessageContext> messages;
	String clientId;
	int numConnectedClients;

	public CollabSessionClientResponse() {
	}

	public CollabSessionClientResponse(String status, String message) {
		this.status = status;
		this.message = message;
	}

	public CollabSessionClientResponse(String status, List<CollabMessageContext> messages) {
		this.status = status;
		this.messages = messages;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<CollabMessageContext> getMessages() {
		return messages;
	}

	public void setMessages(List<CollabMessageContext> messages) {
		this.messages = messages;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public int getNumConnectedClients() {
		return numConnectedClients;
	}

	public void setNumConnectedClients(int numConnectedClients) {
		this.numConnectedClients = numConnectedClients;
	}

	public String getJson() throws BelroRiaException {
		try {
			return JSONMapper.toJSON(this).render(false);
		} catch (MapperException me) {
			throw new BelroRiaException(me, "Error getting JSON response for CollabSessionClientResponse");
		}
	}
}
