package belroria.solution;

/**
 * The rendered parts of a solution: the main HTML (the tutor page or fragment) and the optional
 * data (e.g. the tutor_data.js script), which is null when no data template was given.
 */
public class SolutionParts {
    String _mainHtml;
    String _data;

    public SolutionParts() {
    }

    public String getMainHtml() {
        return _mainHtml;
    }

    public void setMainHtml(String mainHtml) {
        _mainHtml = mainHtml;
    }

    public String getData() {
        return _data;
    }

    public void setData(String data) {
        _data = data;
    }
}
