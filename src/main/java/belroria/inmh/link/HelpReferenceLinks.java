/*
 * Holds one parsed set of help reference links: a link type, an optional path prefix, and the
 * HelpReferenceLink entries with their linked items. parseXml builds this object tree from XML
 * with Commons Digester and hands back the root. processLinks passes the set to
 * HelpReferenceLinkProcessor, which writes the links to the database. main chains these steps for
 * a single file named on the command line.
 */
package belroria.inmh.link;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.digester.Digester;

import sb.logger.SbLogger;
import sb.logger.SbLoggerListenerImplVerbose;
import sb.util.SbFile;

/**
 * <p>
 * When using the Digester, there must be one top level object at the root that
 * is returned and this object represents one full set of links for a given book
 * (probably).
 */
public class HelpReferenceLinks {
    /**
     * The order in the XML is kept, and the processor handles pages in this order.
     */
    List<HelpReferenceLink> referencesLinks = new ArrayList<HelpReferenceLink>();
    /**
     * Applies to every item in the set: it picks how titles are resolved and is stored as
     * link_type.
     */
    String type;
    String fileBase;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void addReferenceLink(HelpReferenceLink referenceLink) {
        referencesLinks.add(referenceLink);
    }

    public List<HelpReferenceLink> getReferenceLinks() {
        return referencesLinks;
    }

    public void processLinks() throws Exception {
        HelpReferenceLinkProcessor processor = new HelpReferenceLinkProcessor(this);
        processor.processLinks();
    }

    public static HelpReferenceLinks parseXml(File inputFile) throws Exception {
        // The file's lines are joined with "\n" and parsed exactly like the String overload.
        return parseXml(new SbFile(inputFile).getFileContents().toString("\n"));
    }

    public static HelpReferenceLinks parseXml(String xml) throws Exception {
        Digester digester = new Digester();
        digester.setValidating(false);

        digester.addObjectCreate("help-reference-links", "belroria.inmh.link.HelpReferenceLinks");

        // Digester copies each XML attribute to the bean property of the same name, so type and
        // fileBase attributes on the root reach setType and setFileBase.
        digester.addSetProperties("help-reference-links");

        // help-reference-link
        digester.addObjectCreate("help-reference-links/help-reference-link", "belroria.inmh.link.HelpReferenceLink");
        digester.addSetProperties("help-reference-links/help-reference-link");

        // linked-item
        digester.addObjectCreate("help-reference-links/help-reference-link/linked-item", "belroria.inmh.link.LinkedItem");
        digester.addSetProperties("help-reference-links/help-reference-link/linked-item");
        // Set-next rules fire when an element ends, so each LinkedItem is added to its enclosing
        // HelpReferenceLink only after its attributes are set. Each HelpReferenceLink is added to
        // the root in the same way.
        digester.addSetNext("help-reference-links/help-reference-link/linked-item", "addLinkedItem");

        digester.addSetNext("help-reference-links/help-reference-link", "addReferenceLink");

        StringReader reader = new StringReader(xml);
        Object o = digester.parse(reader);
        // Digester returns the root object, which is null when the document's root element is not
        // help-reference-links.
        if (o == null) {
            throw new Exception("Could not create HelpReferenceLinks");
        }
        return (HelpReferenceLinks) o;

    }

    public static void main(String[] argv) {
        try {
            SbLogger.addLogListener(new SbLoggerListenerImplVerbose(null));
            if (argv.length != 1) {
                throw new Exception("Usage: HelpReferenceLinks FILE");
            }
            String xml = new SbFile(argv[0]).getFileContents().toString("\n");
            HelpReferenceLinks helpReferenceLinks = HelpReferenceLinks.parseXml(xml);
            helpReferenceLinks.processLinks();
            System.out.println("Help Reference Links processed");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The exit status is 0 whether processing succeeded or failed; failures show only as a
        // printed stack trace.
        System.exit(0);
    }

    public String getFileBase() {
        return fileBase;
    }

    public void setFileBase(String fileBase) {
        this.fileBase = fileBase;
    }
}
