package belroria.bookindex;

/**
 * The default book index (loaded by name in BookIndex): the index page shows the tutor beside
 * the problem list, and a problem link opens its solution in that embedded tutor.
 */
public class BookIndexPropertiesBookTutorCombined extends BookIndexProperties {

    public BookIndexPropertiesBookTutorCombined() {
    }

    public String getTemplateForBookIndex() {
        return "bookindex/bookindex_tutor_combined.html";
    }
}
