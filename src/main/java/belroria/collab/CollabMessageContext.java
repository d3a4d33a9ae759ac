/*
 * Holds one chat message with its session id, time, sender, location and optional pointer. An
 * instance is built from raw location and pointer JSON strings, copied from another instance, or
 * mapped whole from a JSON document. Ordering uses message time alone. Equality compares time,
 * pointer, location, text, sender and session id.
 */
package belroria.collab;

import com.sdicons.json.mapper.JSONMapper;
import com.sdicons.json.model.JSONValue;
import com.sdicons.json.parser.JSONParser;

import belroria.BelroRiaException;

import java.io.StringReader;

/**
 * 
 * CollabMessageContext contains the information needed to display a message attached to a location within a solution page
 * Messages can be created at various locations within a solution page.  
 * The MessageContextLocation specifies where that location is and this object can be derived from information about an established CollabPointer
 * 
 *
 */
public class CollabMessageContext implements Comparable<CollabMessageContext>{
	
	int sid;
	long messageTime;
	int messageId;
	String  message;
	MessageContextLocation messageLocation;
	String messageFrom;
	CollabPointer collabPointer;

	public CollabMessageContext() throws Exception {
		super();
	}
	
	public CollabMessageContext(int sid, long messageTime, String messageLocation, String message, String messageFrom, String collabPointerJson) throws Exception {
		this.sid = sid;
		this.messageTime = messageTime;
		this.message=message;
		// A null or empty location falls back to this instance's _defaultLocation, which is
		// already set because field initializers run before the constructor body.
		this.messageLocation=messageLocation != null && messageLocation.length() > 0 ? MessageContextLocation.fromJson(messageLocation) : _defaultLocation;
		this.messageFrom = messageFrom;
		
		// A null or empty pointer string leaves collabPointer null, which equals treats as a
		// distinct value.
		if (collabPointerJson != null && collabPointerJson.length() > 0) {
			StringReader sReader = new StringReader(collabPointerJson);
			
		    try {
		      JSONParser jsonParser = new JSONParser(sReader);
		      JSONValue value = jsonParser.nextValue();
		      
		      this.collabPointer = (CollabPointer)(JSONMapper.toJava(value, CollabPointer.class));
		    } catch (Exception e) {
		      // Parse or mapping errors are wrapped with the raw pointer text included in the
		      // message.
		      throw new BelroRiaException(e, "Invalid pointer: " + collabPointerJson);
		    } 	
		}
	}
	
	/**
	 * Shallow copy: the location and pointer objects are shared with the source, so changing one
	 * changes both. excludeClient is not copied and stays null.
	 */
	public CollabMessageContext(CollabMessageContext copy) {
		this.messageId = copy.messageId;
		this.sid = copy.sid;
		this.messageTime = copy.messageTime;
		this.messageLocation = copy.messageLocation;
		this.message = copy.message;		
		this.messageFrom = copy.messageFrom;
		this.collabPointer = copy.collabPointer;
	}


	public int getSid() {
		return sid;
	}
	public void setSid(int sid) {
		this.sid = sid;
	}

	public String getMessage() {
		return message;
	}

	public CollabPointer getCollabPointer() {
		return collabPointer;
	}

	/**
	 * Indented output, unlike the compact rendering used for cookie data.
	 */
	public String getJson() throws Exception {
		return JSONMapper.toJSON(this).render(true);
	}
	
	public void setMessage(String message) {
		this.message = message;
	}

	public void setCollabPointer(CollabPointer collabPointer) {
		this.collabPointer = collabPointer;
	}


	/**
	 * For sid 5, message "hi" and time 1000, this gives "5 hi, 1000".
	 */
	public String toString() {
		return String.format("%s %s, %d", sid, message, messageTime);
	}


	/**
	 * messageId and excludeClient are ignored here, so two copies that differ only in id compare
	 * equal.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof CollabMessageContext))
			return false;
		CollabMessageContext other = (CollabMessageContext) obj;

		if (this.messageTime != other.messageTime)
			return false;

		if (collabPointer == null) {
			if (other.collabPointer != null)
				return false;
		} else if (!collabPointer.equals(other.collabPointer))
			return false;

		if (messageLocation == null) {
			if (other.messageLocation != null)
				return false;
		} else if (!messageLocation.equals(other.messageLocation))
			return false;

		if (message == null) {
			if (other.message != null)
				return false;
		} else if (!message.equals(other.message))
			return false;
		if (messageFrom == null) {
			if (other.messageFrom != null)
				return false;
		} else if (!messageFrom.equals(other.messageFrom))
			return false;
		if (sid != other.sid)
			return false;
		return true;
	}
	
	/**
	 * client is read only when excludeClient is set. For example, with excludeClient "c7", a
	 * client whose id is "c7" is excluded and any other client is not.
	 */
	public boolean isExcludeFromClient(CollabSessionClient client) {
		if (excludeClient != null && excludeClient.equals(client.getId()))
			return true;
		return false;
	}


	@SuppressWarnings("resource")
	public static CollabMessageContext fromJson(String json) throws Exception {
		StringReader sReader = new StringReader(json);
		
	    try {
	      JSONParser jsonParser = new JSONParser(sReader);
	      JSONValue value = jsonParser.nextValue();
	      
	      return (CollabMessageContext)(JSONMapper.toJava(value, CollabMessageContext.class));
	    } catch (Exception e) {
	      e.printStackTrace();
	      throw e;
	    } 
	}
	
	public String getMessageFrom() {
		return messageFrom;
	}

	public void setMessageFrom(String messageFrom) {
		this.messageFrom = messageFrom;
	}

	public long getMessageTime() {
		return messageTime;
	}

	public void setMessageTime(long messageTime) {
		this.messageTime = messageTime;
	}

	/**
	 * Sorts by ascending time, with a null argument placed after this one. Two messages with the
	 * same time compare as 0 whatever their text.
	 */
	public int compareTo(CollabMessageContext o) {
		if (o == null) return -1;
		int diff = Long.compare(this.getMessageTime(), o.getMessageTime());
		return diff; 
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public MessageContextLocation getMessageLocation() {
		return messageLocation;
	}

	public void setMessageLocation(MessageContextLocation messageLocation) {
		this.messageLocation = messageLocation;
	}
	
	public String getExcludeClient() {
		return excludeClient;
	}


	public void setExcludeClient(String excludeClient) {
		this.excludeClient = excludeClient;
	}

	/**
	 * Declared last but initialized before any constructor body runs, so the string-based
	 * constructor can fall back to it.
	 */
	MessageContextLocation _defaultLocation = new MessageContextLocation();

	String excludeClient;
	
}
