/*
 * Declares an empty class with no fields or methods.
 */
package belroria.collab.club.notification;

public class MD5 {
}
