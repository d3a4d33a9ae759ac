/*
 * Converts a plain text list into an INMH XML index. Blank lines separate blocks: the first line
 * of each block becomes a help-reference, and each further line becomes a help-item. The book code
 * and the input and output paths are fixed in main, and the result is written pretty-printed with
 * JDOM.
 */
package belroria.inmh;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import sb.util.SbFile;
import sb.util.SbUtilities;

/** Convert text file in format:
 * 
   Solving Equations
   Solving Systems of Equations
 * 
 * To an inmh format xml
 */
public class RawToXML {

	public static void main(String[] args) {
		try {
			String book="brown97";
			String f="/dev/local/belroria/inmh/raw.txt";
			String out="/dev/local/belroria/inmh/index.inmh";
			
			String raw[] = new SbFile(f).getFileContents().getArray();
			
			Element inmh = new Element("inmh");
			Document doc = new Document(inmh);
			
			String range=null;
			String item = null;
			
			Element helpRef=null,helpItems=null;
			
			// While reset is true, the next non-blank line starts a new reference. For example,
			// the lines "Algebra" and "Solving Equations" give range book + ",Algebra" and an item
			// with file "solving_equations.html" and title "Solving Equations".
			boolean reset=true;
			int tr = raw.length;
		    for(int r=0;r<tr;r++) {
		    	String line = raw[r];
		    	// Several blank lines in a row just keep reset true, so no empty references are
		    	// created.
		    	if(line.trim().length() == 0) {
		    		reset = true;
		    		continue;
		    	}
		    	if(reset) {
		    		helpRef = new Element("help-reference");
		    		helpItems = new Element("help-items");
		    		helpRef.addContent(helpItems);
		    		helpRef.setAttribute(new Attribute("range",book + "," + line));
		    		inmh.addContent(helpRef);
		    		reset=false;
		    		continue;
		    	}
		    	Element helpItem = new Element("help-item");
		    	// File name is the line in lower case with spaces replaced by underscores, plus
		    	// ".html".
		    	String file = SbUtilities.replaceSubString(line.toLowerCase()," ","_") + ".html";
		    	
		    	helpItem.setAttribute("file", file);
		    	helpItem.setAttribute("title", line);
		    	helpItems.addContent(helpItem);
		    }
		    
		    try {
				  XMLOutputter outputter = new XMLOutputter( Format.getPrettyFormat() );
				  FileWriter fw = new FileWriter(new File(out));
				  outputter.output( doc, fw );
				  fw.close();
				}
			    catch (IOException e) {
			      e.printStackTrace();
			    }
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
	    	
		System.out.println("Complete!");

	}
}
