/*
 * Fetches help items for a solution guid from inmh_map and inmh_link, and adds a default item for
 * each resource type that has no match. A single shared instance holds an optional per-guid cache,
 * and flush() drops the instance along with that cache. getHelpItemsUnion gathers items across
 * several problems, keeps only the requested types, and passes them to mapResourcesIntoTypes to be
 * grouped by main type.
 */
package belroria.inmh;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.ProblemID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Get the INeedMoreHelp entries for a given solution guid.
 *
 *
 */
public class INeedMoreHelpManager {

    /**
     * Created on the first getInstance call; after flush() sets it to null, the next call builds a
     * new instance with an empty cache.
     */
    private static INeedMoreHelpManager __instance;

    public static void flush() {
        __instance = null;
    }

    public static INeedMoreHelpManager getInstance() {
        if (__instance == null) {
            __instance = new INeedMoreHelpManager();
        }
        return __instance;
    }

    /**
     * Keyed by guid and filled only by calls made with useCache true; entries stay until flush()
     * drops the whole instance.
     */
    Map<String, INeedMoreHelpItem[]> _cache = new HashMap<String, INeedMoreHelpItem[]>();

    /** Get the needmorehelp items using the guid as the key to the item
     *
     * @param pid
     * @return Array of INeedMoreHelpItems
     * @throws BelroRiaException
     *
     */
    public synchronized INeedMoreHelpItem[] getHelpItems(String pid)
            throws BelroRiaException {
        
    	// Always bypasses the cache, so each call queries the database and nothing is stored.
    	return getHelpItems(pid,false);       
    }

    
    /**
     * With useCache, a cached array is returned as is, so every caller shares that same array.
     * lookupHelpItems never returns null, so a cached entry is never null.
     */
    public synchronized INeedMoreHelpItem[] getHelpItems(String guid, boolean useCache)
    	throws BelroRiaException {
        try {
            INeedMoreHelpItem[] items = null;
            if(useCache) {
            	items = _cache.get(guid);
            }
            if (items == null) {
                items = lookupHelpItems(guid);
                if(useCache) {
                	_cache.put(guid, items);
                }
            }
            return items;
        } catch (Exception e) {
            throw new BelroRiaException(e, "Error getting help items");
        }
    }

    /** Load items from database based on passed guid.
     *
     * @param guid
     * @return Array of INeedMoreHelpItems
     * @throws BelroRiaException
     */
    public INeedMoreHelpItem[] lookupHelpItems(String guid)
            throws BelroRiaException {

        // The union returns each mapped file as a "review" link, plus any inmh_link rows tied to
        // those files with their own link type. Rows are sorted by link type, then title.
        String sqlUnionQuery = "select distinct m.title, 'review' as link_type, m.file as link_key from inmh_map m where m.guid = ? "
                + " union select distinct  l.link_title as title, link_type, link_key from "
                + " inmh_map m, inmh_link l where m.guid = ? and "
                + " l.file = m.file "
                + " ORDER BY link_type, title";
        try {
            List<INeedMoreHelpItem> items = new ArrayList<INeedMoreHelpItem>();

            Connection conn = BelroRiaProperties.getInstance()
                    .getDataSourceObject().getSbDBConnection().getConnection();
            // Holds the connection's monitor while the statement runs, so other code that locks
            // the same connection object waits.
            synchronized (conn) {
                PreparedStatement ps = conn.prepareStatement(sqlUnionQuery);
                try {
                    ps.setString(1, guid);
                    ps.setString(2, guid);
                    ResultSet rs = ps.executeQuery();
                    while (rs.next()) {
                        String title = rs.getString(1);
                        String type = rs.getString(2);
                        String key = rs.getString(3);
                        INeedMoreHelpItem hi =  INeedMoreHelpItemFactory.create(type, key, title);
                        items.add(hi);
                    }

                    // add a default item for every resource type that has no match
                    for(INeedMoreHelpResourceTypeDef resType: INeedMoreHelpResourceTypeDef.RESOURCE_TYPES) {
                    	// For example, if only "review" rows come back, video, activity, workbook
                    	// and cmextra each get one default item built from that type's default
                    	// file and title. These defaults are added after the database rows.
                    	boolean found = false;
                    	for(INeedMoreHelpItem item: items) {
                    		if(item.getType().equals(resType.getType())) {
                    			found = true;
                    			break;
                    		}
                    	}
                    	if(!found) {
                    		items.add(new INeedMoreHelpItem(resType.getType(),resType.getDefaultResource().getFile(),resType.getDefaultResourceTitle()));
                    	}                    	
                    }
                    
                } finally {
                    try {
                        ps.close();
                    } catch (Exception e) {
                    }
                }
            }

            return items.toArray(new INeedMoreHelpItem[items.size()]);
        } catch (Exception e) {
            throw new BelroRiaException(e, "Error looking up items");
        }
    }


    /**
     * 
     * @param problems
     * @param defTypeNames The resource types being asked for
     */
    public List<INeedMoreHelpResourceType> getHelpItemsUnion(List<ProblemID> problems, String [] defTypeNames) throws Exception {
    	
    	List<INeedMoreHelpItem> list = new ArrayList<INeedMoreHelpItem>();
    	
    	List<String> types = Arrays.asList(defTypeNames);
    	for(ProblemID pid: problems) {
    		
    		INeedMoreHelpItem[] items = getHelpItems(pid.getGUID());
    		for(INeedMoreHelpItem item: items) {
    			for(String t: types) {
    				if(item.getTitle() != null && t.equals(item.getType())) {
    		    		if(!list.contains(item)) {
    		    			list.add(item);
    		    		}    					
    				}
    			}    			
    		}
    	}
    	List<INeedMoreHelpResourceType> inmhTypes =  mapResourcesIntoTypes(list.toArray(new INeedMoreHelpItem[list.size()]));
    	return inmhTypes;
    }
    
    /**
     * Goes through RESOURCE_TYPES in list order and skips non-main types, so the groups come out
     * in the order video, review, activity. A type with no items is left out; for example, items
     * of types review and workbook yield a single review group.
     */
    public static List<INeedMoreHelpResourceType> mapResourcesIntoTypes(INeedMoreHelpItem [] inmhItems) {
    	
    	List<INeedMoreHelpResourceType> resourceTypes = new ArrayList<INeedMoreHelpResourceType>();
    	
    	for(INeedMoreHelpResourceTypeDef typeDef: INeedMoreHelpResourceTypeDef.RESOURCE_TYPES) {
    			
    		if(!typeDef.isMain()) {
    			continue;
    		}
    		
    		INeedMoreHelpResourceType resourceType = new INeedMoreHelpResourceType(typeDef);		
    		for(INeedMoreHelpItem match: inmhItems) {
    			
    			if(match.getType().equals(resourceType.getTypeDef().getType())) {
    				resourceType.addResource(match);
    			}
    		}	
    		if(resourceType.getResources().size() > 0)
    			resourceTypes.add(resourceType);
    	}
    	
    	return resourceTypes;
    }
}
