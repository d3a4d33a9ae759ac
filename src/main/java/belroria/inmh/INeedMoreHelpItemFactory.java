package belroria.inmh;

/** A factory for creating INeedMoreHelpItems from the type, key and title of an inmh_map/inmh_link row.
 */
public class INeedMoreHelpItemFactory {

    /**
     * Workbook items get INeedMoreHelpItemWorkbook (which knows its grade level); every other type
     * a plain INeedMoreHelpItem. The key becomes the item's file.
     */
    public static INeedMoreHelpItem create(String type, String key, String title) {
        if ("workbook".equals(type)) {
            return new INeedMoreHelpItemWorkbook(key, title);
        }
        return new INeedMoreHelpItem(type, key, title);
    }
}
