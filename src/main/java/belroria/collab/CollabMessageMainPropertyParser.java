package belroria.collab;

import belroria.BelroRiaUtilities;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sb.util.SbException;
import sb.util.SbUtilities;

/**
 * Reads the properties common to every request sent to the collaboration servlet: the action, the
 * client id, the user name, the login info, the session (tutor) id and the location JSON. Other
 * parameters are read through getParameterValue.
 * 
 * <p>The client id and the login info are taken from the request or, when absent, from the
 * cookies 'hm_client_id' and 'belroria_registration'. A client without an id gets a new one,
 * which is stored in the 'hm_client_id' cookie.
 */
public class CollabMessageMainPropertyParser {

	HttpServletRequest request;
	String actionType;
	String clientId;
	String userName;
	String loginInfo;
	int tutorId;
	String locationJson;

	public CollabMessageMainPropertyParser(HttpServletRequest request, HttpServletResponse response) throws SbException {
		this.request = request;
		actionType = request.getParameter("action");
		if (actionType == null || actionType.length() == 0) {
			throw new SbException("'action' must be specified");
		}
		clientId = BelroRiaUtilities.getPropertyOrCookie("hm_client_id", request);
		if (clientId == null || clientId.length() == 0) {
			clientId = CollabManager.getInstance().createClientId();
			Cookie cookie = new Cookie("hm_client_id", clientId);
			cookie.setPath("/");
			response.addCookie(cookie);
		}
		userName = request.getParameter("user");
		loginInfo = BelroRiaUtilities.getPropertyOrCookie("belroria_registration", request);
		tutorId = SbUtilities.getInt(request.getParameter("sid"));
		locationJson = request.getParameter("location");
	}

	public String getActionType() {
		return actionType;
	}

	public String getClientId() {
		return clientId;
	}

	public String getUserName() {
		return userName;
	}

	/** The registration info 'subscriber_id:type', or "" if there is none */
	public String getLoginInfo() {
		return loginInfo;
	}

	/** The collaboration session id (parameter 'sid'), 0 if not given */
	public int getTutorId() {
		return tutorId;
	}

	public String getLocationJson() {
		return locationJson;
	}

	public String getParameterValue(String name) {
		return request.getParameter(name);
	}
}
