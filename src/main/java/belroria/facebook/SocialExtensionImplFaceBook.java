package belroria.facebook;

import com.facebook.api.schema.User;

import belroria.collab.social.SocialExtension;
import belroria.collab.social.SocialUser;

/**
 * Social extension of a client who is connected to a Facebook user.
 */
public class SocialExtensionImplFaceBook implements SocialExtension {

	User user;

	public SocialExtensionImplFaceBook(User user) {
		this.user = user;
	}

	public SocialUser getUserInfo() throws Exception {
		return new SocialUser(user.getUid(), user.getName(), "", "", user.getName());
	}

	public String toString() {
		return String.format("%s %s", user.getUid(), user.getName());
	}
}
