/*
 * Declares an empty class with no fields or methods.
 */
package FendeTix;

public class KSNetObjectUtil {
}
