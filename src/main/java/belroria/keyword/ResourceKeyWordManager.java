package belroria.keyword;

import belroria.BelroRiaLogger;
import belroria.BelroRiaProperties;
import belroria.ProblemID;
import belroria.flusher.Flushable;
import belroria.flusher.BelroriaFlusher;
import belroria.solution.Solution;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.client.data.SbRecordSet;
import sb.client.data.SbRecordSetRow;
import sb.logger.SbLogger;
import sb.logger.SbLoggerListenerImpl;
import sb.util.SbFile;
import sb.util.SbUtilities;

/**
 * Main entry point for accessing keyword matching for resources
 */
public class ResourceKeyWordManager implements Flushable {

  private static ResourceKeyWordManager __instance;

  /**
   * Built on first use; flush clears it so the next call reloads keywords from the database.
   */
  public static ResourceKeyWordManager getInstance() throws Exception {
    if (__instance == null)
      __instance = new ResourceKeyWordManager();
    return __instance;
  }

  ResourceSet resourceSet = new ResourceSet();
  Logger logger = LoggerFactory.getLogger(ResourceKeyWordManager.class);

  private ResourceKeyWordManager() throws Exception {
    // Registered before loading so a later flush drops this instance.
    BelroriaFlusher.getInstance().addFlushable(this);
    loadKeyWordsFromDatabase();
  }

  /**
   * Limit on the number of resource matches for one solution
   */
  final static int MAX_RESOURCES = 35;

  /**
   * Return a list of resource matches for the solution pid.
   */
  public List<ResourceMatch> getResourcesFor(ProblemID pid) throws Exception {

    // A solution file that cannot be read gives an empty text.
    return getResourcesFor(pid, getSolutionText(pid));
  }

  public List<ResourceMatch> getResourcesFor(Solution solution)
      throws Exception {
    return getResourcesFor(solution.getID(), solution.toString());
  }

  public List<ResourceMatch> getResourcesFor(ProblemID pid, String solutionText)
      throws Exception {
    return getResourcesFor(pid, solutionText, 0);
  }
  /**
   * Return a list of resource matches for a given solution text string,
   * limited to resourceId when it is greater than zero
   */
  public List<ResourceMatch> getResourcesFor(ProblemID pid, String solutionText, int resourceId)
      throws Exception {

    // At most one match per resource: the first sequence that hits.
    List<ResourceMatch> matches = new ArrayList<ResourceMatch>();

    try {
      for (Resource resource : resourceSet.getResources()) {
    	  // A resourceId of zero or less means every resource.
    	  if(resourceId > 0) {
    		  if(resource.getId() != resourceId) {
    			  continue;
    		  }
    	  }

        boolean found = false;
        for (ResourceKeyWordSet kwSet : resource.getKeyWordSets()) {
          if (found)
            break;

          for (KeyWordSequence kwSequence : kwSet.getKeyWordSequences()) {

            if (kwSequence.containsKeyWord(solutionText)) {
              // Checked before adding, so up to MAX_RESOURCES matches are kept; the next hit stops
              // the scan and the partial list is returned, with the overflow only logged.
              if (matches.size() >= MAX_RESOURCES) {
                throw new KeyWordExceptionTooManyResources(pid, matches.size());
              }
              matches.add(new ResourceMatch(resource, kwSequence));
              found = true;
              break;
            }
          }
        }
      }
    } catch (KeyWordExceptionTooManyResources tooMany) {
      logger.info(tooMany.getMessage(), tooMany);
    }
    return matches;
  }

  /**
   * Each row with non-empty keywords becomes one resource with a single keyword set. Any error,
   * including an unknown type, is printed and rethrown so no partly loaded manager is kept.
   */
  private void loadKeyWordsFromDatabase() throws Exception {
    logger.info("Loading keywords into memory");
    try {
      String sql = "select * from RESOURCE_KEYWORDS";
      SbRecordSet rs = BelroRiaProperties.getInstance().getDataSourceObject()
          .getSbDBConnection().createRecordSet("", sql);

      int loaded = 0;

      for (int i = 0; i < rs.getTotalRowCount(); i++) {
        SbRecordSetRow row = rs.getRow(i);
        int id = SbUtilities.getInt(row.getString("resource_id"));
        String title = row.getString("resource_title");
        String type = row.getString("resource_type");
        String path = row.getString("resource_path");
        String keyWords = row.getString("resource_keywords");

        if (keyWords != null && keyWords.length() != 0) {
          Resource resource = ResourceFactory.createResourceOfType(type);
          resource.setKey(path);
          resource.setTitle(title);
          resource.setId(id);
          resource.setType(type);

          ResourceKeyWordSet ksSet = new ResourceKeyWordSet();
          ksSet.setKeyWordText(keyWords);
          resource.addKeyWordSet(ksSet);

          resourceSet.addResource(resource);
          loaded++;
        }
      }

      logger.info("Loaded " + loaded + " keywords into memory");

    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  @Override
  public void flush() {
    // The next getInstance builds a fresh manager.
    __instance = null;
  }

  private String getSolutionText(ProblemID pid) {
    try {
      String path = BelroRiaProperties.getInstance().getBelroRiaWebBase() + "/" +  pid.getSolutionPath_Full();
      String text = new SbFile(path).getFileContents().toString("\n");
      return text;
    } catch (Exception e) {
      BelroRiaLogger.logMessage(e, "Error getting solution text");
      return "";
    }
  }

  public static void main(String[] args) {
    try {
      SbUtilities.addOptions(args);
      SbLogger.addLogListener(new SbLoggerListenerImpl(null));
      
      // Defaults to 0, which updates all resources.
      int resourceId = SbUtilities.getInt(SbUtilities.getOption("0","-resource_id"));
      

      ResourceKeyWordUtils.updateSolutionResourceTable(resourceId);

    } catch (Exception e) {
      e.printStackTrace();
    }

    System.exit(0);
  }

}
