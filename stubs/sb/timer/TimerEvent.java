/* Stand-in for the maker's framework (sb.*), which no registry serves: a small working replacement written from this project's callers. */
package sb.timer;

/**
 * The event handed to a {@link TimerAction} when its scheduled time comes. The project's actions
 * only receive it (and are also run by hand with null), so it carries nothing.
 */
public class TimerEvent {
}
