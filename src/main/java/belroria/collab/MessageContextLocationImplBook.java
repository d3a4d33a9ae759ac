/*
 * Location whose getType() always returns "book", whatever type field was set.
 */
package belroria.collab;

public class MessageContextLocationImplBook extends MessageContextLocation {
    public MessageContextLocationImplBook(String textCode, int page) {
        super(textCode,page);
    }
       
    public String getType() {
        return "book";
    }
}
