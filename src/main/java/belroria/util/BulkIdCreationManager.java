/*
 * Reports no conflict for any id: checkForConflicts returns false whatever bid is.
 */
package belroria.util;

public class BulkIdCreationManager {

    public static boolean checkForConflicts(int bid) {
        return false;
    }
    
}
