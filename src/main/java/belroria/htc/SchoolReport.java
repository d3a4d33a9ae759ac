/*
 * Holds an id field; the constructor takes an id and builds a select string over app_user.
 */
package belroria.htc;

public class SchoolReport {
    String _id;
    public SchoolReport(String id) {
        String sql = "SELECT * FROM app_user";
    }
}
