/*
 * Lazily built singleton that rewrites markers of the form <belroria:token=NAME .../> in text into
 * HTML img tags or entities. The token table is read once from token.map under the BelroRia home
 * directory, with mouse-over text taken from TokenMapManager. Calls go doReplacements, then
 * getInstance, then doReplacementsAux, then replaceTokens, and replaceTokens tells the caller's
 * SolutionResources which tokens need mouse-over support. The instance registers with
 * BelroriaFlusher, and flush empties the map and clears the singleton so the next getInstance
 * rereads the file.
 */
package belroria;

import belroria.flusher.Flushable;
import belroria.flusher.BelroriaFlusher;
import belroria.solution.BelroRiaToken;
import belroria.solution.SolutionResources;
import belroria.tokenmap.TokenMapManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import sb.util.SbFile;
import sb.util.SbMessage;
import sb.util.SbStringList;
import sb.util.SbUtilities;

public class BelroRiaTokenReplacements implements Flushable {
	private static BelroRiaTokenReplacements __instance;

	/** _mapTokens is the replacement tokens to build the ms type symbol */
	Map<String,BelroRiaToken> _mapTokens;

	/****************************************************************************
	 * Images for special symbols are stored in this DIR
	 */
	String _sSpecialCharImageDir;

	/** The alignment for the image - bottom, top, middle */
	String _sImageAlign;

	/**
	 * Supplies mouse-over text for each token name while the map is built; flush sets it to null.
	 */
	TokenMapManager _moManager;

	/**
	 * The manager must exist before buildTokenMap, which queries it for every token line, and the
	 * instance registers for flushing only after all loading succeeded.
	 */
	private BelroRiaTokenReplacements() throws BelroRiaException {
		try {
			_moManager = new TokenMapManager();
		} catch (Exception moE) {
			throw new BelroRiaException(moE, "Error building mouse over map");
		}
		_mapTokens = buildTokenMap();
		_sSpecialCharImageDir = BelroRiaProperties.getInstance().getProperty(
				"specialchar_image_dir", "/images/specialchars");

		_sImageAlign = BelroRiaProperties.getInstance().getProperty(
				"specialchar_image_align", "baseline");
		BelroriaFlusher.getInstance().addFlushable(this);
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance; after flush sets
	 * __instance to null, the next call builds a fresh one from the file.
	 */
	public static synchronized BelroRiaTokenReplacements getInstance()
			throws BelroRiaException {
		if (__instance == null) {
			__instance = new BelroRiaTokenReplacements();
		}
		return __instance;
	}

	public static String doReplacements(SolutionResources sresources,
			String sText) throws BelroRiaException {
		return getInstance().doReplacementsAux(sresources, sText);
	}

	/**
	 * Text without a marker is returned untouched. Any exception, including a marker with no
	 * closing '/>' or a null sText, is logged and the original text is returned, so callers never
	 * receive half-replaced text.
	 */
	public String doReplacementsAux(SolutionResources sresources, String sText)
			throws BelroRiaException {
		try {
			if (sText.indexOf("<belroria:token") > -1) {
				return replaceTokens(sresources, sText);
			} else {
				return sText;
			}
		} catch (Exception moE) {
			SbMessage.println(moE, "Error doing replacements");
			return sText;
		}
	}

	/** Counter used to give each generated token image a unique id */
	static int __imageId;

	/** replaceTokens takes a string and looks for character tokens in the
	 * string and replaces them with the appropriate HTML image and any mouseover
	 */
	private String replaceTokens(SolutionResources resources, String sText)
			throws BelroRiaException {
		if (_mapTokens == null || sText == null) {
			return sText;
		} else {
			String sNewString = "";
			String sTokVal = "";
			String sTok = "";
			String sDelimiterHead = "<belroria:token=";
			String sDelimiterTail = "/>";
			sNewString = sText;

			int iPlace = 0;

			while (true) {
				// Each replacement splices the marker out of sNewString, so searching again from
				// iPlace finds the next remaining marker.
				int iLeft = sNewString.indexOf(sDelimiterHead,iPlace);
				if (iLeft == -1) {
					return sNewString;
				}
				// A marker with no '/>' after it aborts the whole replacement with an exception.
				int iRight = sNewString.indexOf(sDelimiterTail,iLeft + 1);
				if (iRight == -1) {
					throw new BelroRiaException(
							"replaceTokens: end token not found");
				}
				
				
				// Trace: for '<belroria:token=tiFrac align=middle/>' the text between head and
				// tail is 'tiFrac align=middle'. fields[0] 'tiFrac' is the lookup name, and the
				// second '='-separated piece of fields[1] gives align 'middle'.
				iLeft += sDelimiterHead.length();
				sTok = sNewString.substring(iLeft,iRight);

				String []fields = sTok.split(" ");
				sTok = fields[0];
				
				/** allow alignment param via token e.g. align=top or align=bottom */
				String align = null;
				if(fields.length > 1) {
					align = SbUtilities.getToken(fields[1],2,"=");
				}
				
				// A missing or empty align falls back to the configured specialchar_image_align,
				// whose default is 'baseline'.
				if(align == null || align.length() == 0) {
					align=_sImageAlign;
				}
				
				sTokVal = null;
				
				String imageId;
				// The class-wide counter is advanced under the class lock so that concurrent
				// callers do not get the same id. An id is drawn for every marker, including
				// unknown ones.
				synchronized (BelroRiaTokenReplacements.class) {
					imageId = "token_" + __imageId++;
				}
				BelroRiaToken token = _mapTokens.get(sTok);
				if (token != null) {
					String mouseOverAttribute = "";
					if (token._mouseOver != null) {
						StringBuilder sb = new StringBuilder();
						// The handlers call functions on the parent window, passing this img's id
						// and the token's numeric key from the map's file order.
						sb.append(" onMouseOut='return parent.doMouseOut()' onMouseOver='return parent.doMouseOver" +				    		
							    		"(\"").append(imageId).append("\",").append(token._mouseOverKey).append(")'");
						mouseOverAttribute = sb.toString();

						// Records the token so the caller can emit its mouse-over data alongside
						// the HTML.
						resources.needMouseOver(token);
					}
					StringBuilder sb = new StringBuilder();
					// Produces for example <img id='token_0' class='text-bottom'
					// src='/images/specialchars/FILE' align='middle' >, with the directory from
					// specialchar_image_dir.
					sb.append("<img id='").append(imageId).append("' class='").append(token._cssClass).append("' src='");
					sb.append(_sSpecialCharImageDir).append("/")
						.append(token._sGifFile).append("' align='").append(align).append("' ")
							.append(mouseOverAttribute).append(">");
					sTokVal = sb.toString();
				} else {
					// 'nonbreakSpace' becomes &nbsp; even when the map lacks it; other unknown
					// names are logged and the marker is removed from the text.
					if (sTok.equalsIgnoreCase("nonbreakSpace")) {
						sTokVal = "&nbsp;";
					} else {
						SbMessage.println("Unknown token: " + sTok);
						sTokVal = "";
					}
				}

				if (sTokVal != null) {
					// The splice swaps the whole marker, from '<belroria:token=' through '/>', for
					// the value.
					String sLeft = sNewString.substring(0,iLeft
							- sDelimiterHead.length());
					String sRight = sNewString.substring(iRight
							+ sDelimiterTail.length());
					sNewString = sLeft + sTokVal + sRight;
					
				} else {
					iPlace = iRight + sDelimiterTail.length();
				}
			}
		}
	}

	/** buildTokenMap builds a map of tokens and values for replacements
	 * 
	 * @return Map
	 */
	private Map<String, BelroRiaToken> buildTokenMap() throws BelroRiaException {
		try {
			Map<String,BelroRiaToken> map = new HashMap<String, BelroRiaToken>();
			SbUtilities.getImageClassLoader();

			
			String sFile = BelroRiaProperties.getInstance().getBelroRiaHome();
			sFile += "/web/etc/token.map";

			Logger.getLogger(getClass()).info("loading base token map: '" + sFile + "'");
			
			String stokenmap = new SbFile(sFile).getFileContents().toString("\n");
			String sTokens = "";
			String sSymbol = "";
			String sValue = "";
			String sToken = "";
			String sGifFile = "";

			SbStringList sblList = new SbStringList();
			sblList.addElements(stokenmap,"\n");
			int iTokKey = 0;
			while (sblList.isMore() == true) {
				sTokens = sblList.getNext();
				// Empty lines and lines starting with '#' are skipped.
				if (sTokens.length() > 0 && sTokens.charAt(0) != '#') {
					// Fields are colon-separated as symbol:value:token:gif:css. The third field is
					// the map key, so a repeated token name replaces the earlier entry but still
					// uses up a key number.
					sSymbol = SbUtilities.getToken(sTokens,1,":");
					sValue = SbUtilities.getToken(sTokens,2,":");
					sToken = SbUtilities.getToken(sTokens,3,":");
					sGifFile = SbUtilities.getToken(sTokens,4,":");
					String cssClass = SbUtilities.getToken(sTokens,5,":");
					// A missing or blank css field defaults to 'text-bottom'.
					if(cssClass == null || cssClass.trim().length() == 0) {
						cssClass = "text-bottom";
					}
					
					String mouseOver = _moManager.getMouseOverTextForToken(sToken);
					
					String key = Integer.toString(iTokKey++);
					BelroRiaToken token = new BelroRiaToken(key, sToken, sSymbol, sValue, sGifFile, mouseOver, cssClass);

					map.put(sToken, token);
				}
			}
			return map;

		} catch (Exception moE) {
			// Any failure, including a missing file, surfaces as a BelroRiaException, which the
			// constructor passes on to getInstance's caller.
			throw new BelroRiaException(moE,
					"Error building map of token replacements");
		}
	}
	
	public static void main(String[] args) {
		try {
			// The image class loader is set before the first getInstance because buildTokenMap
			// calls getImageClassLoader.
			SbUtilities.setImageClassLoader(ImageAnchor.class);
			SolutionResources sr = new SolutionResources();
		
			String s = BelroRiaTokenReplacements.doReplacements(sr,"This is a test <belroria:token=tiFrac align=middle/> And so is this");
			SbMessage.println(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void flush() {
		// Clearing the map also empties it for any caller still holding this instance; __instance
		// becoming null makes the next getInstance rebuild and re-register.
		_mapTokens.clear();
		_moManager = null;
		__instance=null;	    
	}
}
