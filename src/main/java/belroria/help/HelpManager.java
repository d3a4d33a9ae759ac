package belroria.help;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import sb.xml.SbXMLDocumentBase;

/**
 * The help texts handed to the tutor (getTutorIndexHelp) and to the book indexes
 * (getBookIndexHelp). Each is read once from a class path resource
 * (belroria/help/tutor_index_help.xml, belroria/help/book_index_help.xml):
 * 
 * <pre>
 * &lt;help&gt;
 *   &lt;group key="default"&gt;&lt;![CDATA[html]]&gt;&lt;/group&gt;
 *   &lt;group key="textcode"&gt;&lt;![CDATA[html]]&gt;&lt;/group&gt;
 * &lt;/help&gt;
 * </pre>
 */
public class HelpManager {
    /** Key of the group used when no other group matches */
    public static final String DEFAULT_KEY = "default";

    private static HelpManager __tutorIndexHelp;
    private static HelpManager __bookIndexHelp;

    Map<String, HelpGroup> _groups = new HashMap<String, HelpGroup>();

    private HelpManager(String resource) {
        try {
            InputStream in = HelpManager.class.getClassLoader().getResourceAsStream(resource);
            if (in == null) {
                return;
            }
            try {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                NodeList nl = doc.getElementsByTagName("group");
                for (int i = 0; i < nl.getLength(); i++) {
                    Element ele = (Element) nl.item(i);
                    String key = ele.getAttribute("key");
                    _groups.put(key, new HelpGroup(key, SbXMLDocumentBase.getElementText(ele)));
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not read help resource '" + resource + "'", e);
        }
    }

    public static synchronized HelpManager getTutorIndexHelp() {
        if (__tutorIndexHelp == null) {
            __tutorIndexHelp = new HelpManager("belroria/help/tutor_index_help.xml");
        }
        return __tutorIndexHelp;
    }

    public static synchronized HelpManager getBookIndexHelp() {
        if (__bookIndexHelp == null) {
            __bookIndexHelp = new HelpManager("belroria/help/book_index_help.xml");
        }
        return __bookIndexHelp;
    }

    /**
     * The group of this key: the group named by the key itself, else the one with the longest key
     * the key starts with (a book's group serves the GUIDs of its solutions), else the default
     * group; null if there is none.
     */
    public HelpGroup getGroupOrDefault(String key) {
        if (key != null) {
            HelpGroup group = _groups.get(key);
            if (group != null) {
                return group;
            }
            String best = null;
            for (String k : _groups.keySet()) {
                if (k.length() > 0 && key.startsWith(k) && (best == null || k.length() > best.length())) {
                    best = k;
                }
            }
            if (best != null) {
                return _groups.get(best);
            }
        }
        return _groups.get(DEFAULT_KEY);
    }
}
