/*
 * Caches templates so each file is read once per key. getTemplate goes through the lazily made
 * singleton, whose default template directory is read from the properties when it is first
 * created.
 */
package belroria;

import java.util.HashMap;
import java.util.Map;

import sb.util.SbException;

/** Manages a set of templates for use in generating model solutions.
 * 
 * Caches each opened template by name and template directory.
 * 
 *
 */
public class HmTemplateManager  {
    private static HmTemplateManager _instance;
    public static HmTemplateManager getInstance() {
        if (_instance == null) {
        _instance = new HmTemplateManager();
        }
        return _instance;
    }

    public static HmTemplate getTemplate(String sTemplateDir, String sName) throws SbException {
    return getInstance().getTemplateAux(sTemplateDir,sName);
    }

    Map _mapTemplates;
    String _sTemplateDirectory;

    private HmTemplateManager() {
    _mapTemplates = new HashMap();
    _sTemplateDirectory = BelroRiaProperties.getInstance().getDefaultBelroriaTutorTemplate();
    }

    /**
     * The key is the name alone when no directory is given, otherwise name_dir; for example
     * "a.html" with "t1" gives key "a.html_t1" and file "t1/a.html", while a null directory reads
     * from the default directory under key "a.html".
     */
    public HmTemplate getTemplateAux(String sTemplateDir, String sName) throws SbException {
    String sTempKey =  sName;
    if (sTemplateDir != null){
        sTempKey = sTempKey = sTempKey + "_" + sTemplateDir;
    } else {
        sTemplateDir = _sTemplateDirectory;
    }
        HmTemplate template = (HmTemplate)_mapTemplates.get(sTempKey);
        if (template == null) {
            String sFile = sTemplateDir;
            sFile += "/" + sName;
            template = new HmTemplate(sFile);
            _mapTemplates.put(sTempKey,template);
            BelroRiaLogger.logMessage("debug","Template opened: " + sFile,"");
        }
        
        return template;
    }

    /**
     * After flush the next request for each key reads its file again.
     */
    public void flush() {
        _mapTemplates.clear();
    }

}
