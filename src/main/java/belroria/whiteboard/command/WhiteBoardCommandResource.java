/*
 * Resource command whose text form is its type followed by a whiteboard path carrying the resource
 * id.
 */
package belroria.whiteboard.command;

public class WhiteBoardCommandResource extends WhiteBoardCommandImplDefault {

    public WhiteBoardCommandResource(String type, String resourceId) {
        super(type, resourceId);
    }

    @Override
    public String toString() {
        // With the factory's type and id 42 this gives
        // "resource:/collab/whiteboard?resource_id=42".
        return this.getType() + ":" + "/collab/whiteboard?resource_id=" + this.getData();
    }
}
