package belroria.help;

/**
 * One help text (HTML) of a HelpManager, shown by the tutor or book index pages of the books its
 * key names.
 */
public class HelpGroup {
    String _key;
    String _html;

    public HelpGroup(String key, String html) {
        _key = key;
        _html = html;
    }

    public String getHtml() {
        return _html;
    }
}
