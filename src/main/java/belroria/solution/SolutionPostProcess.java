package belroria.solution;

/**
 * Post-processing of a solution after it has been loaded or written. SolutionManager and
 * StaticWriter each hold one; no post-processing step is defined on it yet.
 */
public class SolutionPostProcess {

    public SolutionPostProcess() {
    }
}
