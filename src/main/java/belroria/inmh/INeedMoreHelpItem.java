package belroria.inmh;

/**
 * One "I Need More Help" resource of a solution: its type (video, review, activity, workbook,
 * cmextra), its file (the key of the resource, e.g. a review page or a video number) and its title.
 * Filled by Digester from the help-item elements of an .inmh file, and by INeedMoreHelpItemFactory
 * from the inmh_map/inmh_link rows.
 */
public class INeedMoreHelpItem {

    String type;
    String file;
    String title;

    public INeedMoreHelpItem() {
    }

    public INeedMoreHelpItem(String type, String file, String title) {
        this.type = type;
        this.file = file;
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Grade level of the resource; -1 when the item has none (see INeedMoreHelpItemWorkbook).
     */
    public int getGradeLevel() {
        return -1;
    }

    /**
     * Two items are the same resource when type, file and title are equal.
     */
    public boolean equals(Object o) {
        if (!(o instanceof INeedMoreHelpItem)) {
            return false;
        }
        INeedMoreHelpItem i = (INeedMoreHelpItem) o;
        return same(type, i.type) && same(file, i.file) && same(title, i.title);
    }

    public int hashCode() {
        return (type + "|" + file + "|" + title).hashCode();
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public String toString() {
        return type + ": " + file + ", " + title;
    }
}
