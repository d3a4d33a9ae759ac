/*
 * Contract for storing one send result per recipient.
 */
package belroria.util.mail.dao;

public interface EmailResultsDao {
	void create( String id, String recipient,  int result, String errMessage) throws Exception;
}
