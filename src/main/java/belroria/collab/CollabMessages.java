package belroria.collab;

import com.sdicons.json.mapper.JSONMapper;
import com.sdicons.json.mapper.MapperException;

import belroria.BelroRiaException;

import java.util.List;

/**
 * A list of CollabMessage and the time it was made, sent to the client as JSON.
 */
public class CollabMessages {
	List<CollabMessage> messages;
	long lastUpdate;

	public List<CollabMessage> getMessages() {
		return messages;
	}

	public void setMessages(List<CollabMessage> messages) {
		this.messages = messages;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getJson() throws BelroRiaException {
		try {
			return JSONMapper.toJSON(this).render(false);
		} catch (MapperException me) {
			throw new BelroRiaException(me, "Error getting JSON response for CollabMessages");
		}
	}
}
