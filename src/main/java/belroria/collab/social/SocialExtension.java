package belroria.collab.social;

/**
 * Source of the current user's social profile. Implementations return an empty user object when
 * there is no user.
 */
public interface SocialExtension {
	/** Get user info
	 * 
	 * @return object representing user information (empty user object if no user)
	 * 
	 * @throws Exception
	 */
	public SocialUser getUserInfo() throws Exception;
}
