/*
 * Contract for whiteboard commands: a type tag, its data and a serialized form.
 */
package belroria.whiteboard.command;

public interface WhiteBoardCommand {

    String getType();

    String getData();

    String getSerializedString();

}
