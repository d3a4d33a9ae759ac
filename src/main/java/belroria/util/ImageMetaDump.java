/*
 * Declares an empty public class with no fields or methods.
 */
package belroria.util;

public class ImageMetaDump {
}
