package belroria.bookindex;

import belroria.ProblemID;

/**
 * Renders the link of one problem in a book index page (the templates' $linkRenderer): by
 * default a direct link to the problem's solution in the tutor.
 */
public class ProblemLinkImplDirect {

    public ProblemLinkImplDirect() {
    }

    public String getSolutionHref(ProblemID pid) {
        return "/tutor/?pid=" + pid.getGUID();
    }
}
