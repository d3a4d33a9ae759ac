/*
 * Builds one StepUnit from a solution XML unit element: the first element child names the kind
 * (hint, step, proofstep or question) and supplies the token-replaced text, and the matching
 * subclass is constructed against the solution. Question and proof-step units pull extra data from
 * descendants of the unit element, and an optional figure attribute adds one figure.
 */
package belroria;

import belroria.solution.Solution;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sb.util.SbUtilities;
import sb.xml.SbXMLDocumentBase;

/** Factory that creates an instance of a <code>StepUnit</code> subclass. */
public class StepUnitFactory
{

	/** Private constructor */
	private StepUnitFactory() {
	}

	/** Creates a StepUnit from the specified dom element of the solution's XML.
	 * 
	 * @param solution The solution this instance will be part of.
	 * @param eleUnit DOm element 
	 * @return The created instance.
	 * @throws BelroRiaException
	 */
	public synchronized static StepUnit create(Solution solution, Element eleUnit) throws BelroRiaException {

		String sStepUnitText = null;
		String sType = null;

		try {

			StepUnit unit = null;

			Node nodeElement = eleUnit.getFirstChild();
			// Whitespace text nodes are skipped to reach the first element child; with none, the
			// walk runs past the last sibling and the failure surfaces as a wrapped factory error.
			while (!(nodeElement instanceof Element)) {
				nodeElement = nodeElement.getNextSibling();
			}

			sStepUnitText = SbXMLDocumentBase.getElementText((Element)nodeElement);
			sStepUnitText = BelroRiaTokenReplacements.doReplacements(solution.getSolutionResources(),sStepUnitText);

			sType = nodeElement.getNodeName();

			if (sType.equals("hint")) {
				String sHintText = sStepUnitText;
				unit = new Hint(solution, sHintText);
			} else if (sType.equals("step")) {
				String sStepText = sStepUnitText;
				unit = new Step(solution, sStepText);
			} else if (sType.equals("proofstep")) {
				String sPostulateText = sStepUnitText;
				// A missing number attribute fails here and is wrapped as a factory error.
				String sPostNumber = nodeElement.getAttributes().getNamedItem("number").getNodeValue();
				NodeList nlJust = eleUnit.getElementsByTagName("justification");
				if (nlJust.getLength() == 0) {
					throw new BelroRiaException("ProofStep without 'justification'");
				}
				String sJustification = SbXMLDocumentBase.getElementText((Element) nlJust.item(0));
				unit = new ProofStep(solution, sPostulateText, sPostNumber, sJustification);
			} else if (sType.equals("question")) {

				String sQuestionText = sStepUnitText;
				Question question = new Question(solution, sQuestionText);
				unit = question;

				// Guesses are found anywhere under the unit element; each needs a response
				// element, and its correct attribute is parsed by SbUtilities.
				NodeList nlGuesses = eleUnit.getElementsByTagName("guess");
				int iGuessCount = nlGuesses.getLength();

				if (iGuessCount == 0) {
					throw new BelroRiaException("No guesses have been defined for question: " + sQuestionText);
				}

				for (int iGuess = 0; iGuess < iGuessCount; iGuess++) {
					Element eleGuess = (Element) nlGuesses.item(iGuess);

					boolean bCorrect = SbUtilities.getBoolean(eleGuess.getAttribute("correct"));
					String sGuess = BelroRiaTokenReplacements.doReplacements(solution.getSolutionResources(), SbXMLDocumentBase.getElementText(eleGuess));
					Element eleResponse = (Element) eleGuess.getElementsByTagName("response").item(0);
					String sResponse = BelroRiaTokenReplacements.doReplacements(solution.getSolutionResources(), SbXMLDocumentBase.getElementText(eleResponse));

					Guess guess = new Guess(solution, sGuess, sResponse, bCorrect);
					question.addGuess(guess);
				}
			} else {
				throw new BelroRiaException("Unknown StepUnit type: " + sType);
			}

			// The figure comes from the type element, not the unit element; DOM returns an empty
			// string for an absent attribute, so no figure is added then.
			String sFigure = ((Element) nodeElement).getAttribute("figure");

			if (sFigure != null && sFigure.length() > 0) {
				unit.addFigure(new Figure(sFigure));
			}
			return unit;
		} catch (BelroRiaException he) {
			throw he;
		} catch (Exception e) {
			// Other failures are wrapped with the type name, which is still null if the failure
			// came before the type was read.
			throw new BelroRiaException(e, "Error creating StepUnit '" + sType + "' in factory");
		}
	}
}
