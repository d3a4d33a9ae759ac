package belroria.collab.social;

/**
 * A user's social profile: the uid in the social network, the names and the picture.
 */
public class SocialUser {
	Long uid;
	String firstName;
	String lastName;
	String pic;
	String name;

	public SocialUser(Long uid, String firstName, String lastName, String pic, String name) {
		this.uid = uid;
		this.firstName = firstName;
		this.lastName = lastName;
		this.pic = pic;
		this.name = name;
	}

	public Long getUid() {
		return uid;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getName() {
		return name;
	}
}
