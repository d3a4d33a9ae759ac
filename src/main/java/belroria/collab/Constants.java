package belroria.collab;

//Implement this interface to avoid always using string in the code
public interface Constants {
	/**
	 * Status string shared by classes that implement this interface.
	 */
	String OK = "OK";
}
