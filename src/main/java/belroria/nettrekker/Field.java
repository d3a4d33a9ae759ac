package belroria.nettrekker;

/** represents a field name, e.g. URL
 * 
 */
class Field {
    /**
     * Only the name is set here. The value stays null until assigned.
     */
    public Field(String str) {
        fieldName = str;
    }
    
    String fieldName;
    String value;
}
