package belroria.facebook;

import com.facebook.api.schema.User;

import belroria.collab.CollabSessionClient;
import belroria.collab.social.SocialUser;
import belroria.flusher.Flushable;
import belroria.flusher.BelroriaFlusher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access to the Facebook users of collaboration clients.
 * 
 * <p>Facebook itself (a sign-in service) is not contacted: a user is known by its uid alone, and
 * a mini-feed story is written to the log instead of being published.
 */
public class HmFaceBookManager {

	private static HmFaceBookManager __instance;

	public static HmFaceBookManager getInstance() {
		if (__instance == null) {
			__instance = new HmFaceBookManager();
		}
		return __instance;
	}

	static {
		BelroriaFlusher.getInstance().addFlushable(new Flushable() {
			public void flush() {
				__instance = null;
			}
		});
	}

	Logger _logger = LoggerFactory.getLogger(HmFaceBookManager.class);

	private HmFaceBookManager() {
	}

	/** Get the Facebook user with this uid */
	public User getUserInfo(long uid) {
		User user = new User();
		user.setUid(uid);
		return user;
	}

	/** Publish a story about this client joining a collaboration session, if the client is a
	 *  Facebook user.
	 */
	public void sendMiniFeedStoryAboutUser(CollabSessionClient client) throws Exception {
		SocialUser user = client.getSocialExtension().getUserInfo();
		if (user.getUid() == null || user.getUid().longValue() == 0) {
			return; // not a Facebook user
		}
		_logger.info(String.format("Mini-feed story for Facebook user %s: joined collaboration session %s",
				user.getUid(), client.getSession().getSessionKey()));
	}
}
