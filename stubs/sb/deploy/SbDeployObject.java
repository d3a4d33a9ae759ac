/* Stand-in for the maker's framework (sb.*), which no registry serves: a small working replacement written from this project's callers. */
package sb.deploy;

/**
 * The record being deployed (edited) in the maker's admin record editor, handed to the project's
 * deploy actions. They only receive it, so it carries nothing here.
 */
public class SbDeployObject {
}
