package belroria;

/**
 * Who entered a solution and with which version of the solution compiler, as named by the
 * solution XML's <code>inputter</code> element (attributes <code>name</code> and
 * <code>compiler_version</code>). Stored in SOLUTIONS.INPUTTER by the loader.
 */
public class ProblemInputter {
    String _sName;
    String _sCompilerVersion;

    public ProblemInputter(String sName, String sCompilerVersion) {
        _sName = sName == null ? "" : sName;
        _sCompilerVersion = sCompilerVersion == null ? "" : sCompilerVersion;
    }

    public String getName() {
        return _sName;
    }

    public String getCompilerVersion() {
        return _sCompilerVersion;
    }

}
