/*
 * Empty public class in the collab package with no members.
 */
package belroria.collab;

public class CollabSessionPublic {
}
