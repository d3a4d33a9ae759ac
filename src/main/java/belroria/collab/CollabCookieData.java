/*
 * Holds a user name, session key and id, club member info and an integer state, and converts them
 * to and from JSON with the sdicons mapper. getJson renders compact JSON and wraps mapping errors
 * in BelroRiaException. createCollabCookieDataFromJson reads one JSON value from a string and maps
 * it back into a new instance.
 */
package belroria.collab;

import com.sdicons.json.mapper.JSONMapper;
import com.sdicons.json.mapper.MapperException;
import com.sdicons.json.model.JSONValue;
import com.sdicons.json.parser.JSONParser;

import belroria.BelroRiaException;
import belroria.collab.club.CollabClubMemberInfo;

import java.io.StringReader;

public class CollabCookieData {
    String userName;
    String sidKey;
    int sid;
    CollabClubMemberInfo memberInfo;
    int state;
    
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getSidKey() {
		return sidKey;
	}
	public void setSidKey(String sidKey) {
		this.sidKey = sidKey;
	}
	public int getSid() {
		return sid;
	}
	public void setSid(int sid) {
		this.sid = sid;
	}
	public CollabClubMemberInfo getMemberInfo() {
		return memberInfo;
	}
	public void setMemberInfo(CollabClubMemberInfo memberInfo) {
		this.memberInfo = memberInfo;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	
	/**
	 * Compact, non-indented output keeps the cookie short. Mapping errors are wrapped in
	 * BelroRiaException.
	 */
	public String getJson() throws BelroRiaException {
		try {
			String json = JSONMapper.toJSON(this).render(false);
			return json;
		}
		catch (MapperException me) {
			throw new BelroRiaException(me, "Error getting JSON response for CollabCookieData");
		}
	}
	
	/**
	 * Only the first JSON value in the string is read. Any parse or mapping failure is printed to
	 * standard error and then rethrown unchanged.
	 */
	public static CollabCookieData createCollabCookieDataFromJson(String json) throws Exception {
		StringReader sReader = new StringReader(json);
		
	    try {
	      JSONParser jsonParser = new JSONParser(sReader);
	      JSONValue value = jsonParser.nextValue();
	      
	      return (CollabCookieData)(JSONMapper.toJava(value, CollabCookieData.class));
	    } catch (Exception e) {
	      e.printStackTrace();
	      throw e;
	    }
	}
	
   
}
