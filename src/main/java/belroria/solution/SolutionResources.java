/*
 * Tracks what a solution needs as extra resources: tokens that need a mouse-over, and string
 * resources keyed by their text. Both are filled by repeated add calls and read back as arrays.
 */
package belroria.solution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SolutionResources {
    List _mouseOversNeeded = new ArrayList();
    Map _stringResources = new HashMap();

    Solution solution;

    public SolutionResources() {
    }

    public SolutionResources(Solution solution) {
        this.solution = solution;
    }

    public void needMouseOver(BelroRiaToken token) {
        // The linear contains check uses equals, so a token is added only once and the list keeps
        // first-seen order.
        if (!_mouseOversNeeded.contains(token))
            _mouseOversNeeded.add(token);
    }

    public BelroRiaToken[] getMouseOvers() {
        return (BelroRiaToken[]) _mouseOversNeeded.toArray(new BelroRiaToken[_mouseOversNeeded
                .size()]);
    }

    public String addStringResource(String stringResource) {
        // Adding the same text twice returns the same key, because the existing StringResource is
        // reused.
        StringResource sr = (StringResource) _stringResources.get(stringResource);
        if (sr == null) {
            sr = new StringResource(stringResource);
            _stringResources.put(stringResource, sr);
        }
        return sr.getResourceKey();
    }

    public StringResource[] getStringResources() {
        // The array follows HashMap order, which is unspecified and unrelated to insertion order.
        return (StringResource[]) _stringResources.values().toArray(
                new StringResource[_stringResources.size()]);
    }
}
