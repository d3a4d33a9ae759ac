/*
 * Collects what is known about one past collaborator, a client id plus the user names and sessions
 * seen with it. findPreviousCollaboratorsForClient fills it with one addUserName and one addSid
 * call per result row. Both add methods ignore duplicates, so repeated rows do not grow the lists.
 */
package belroria.collab;

import java.util.ArrayList;
import java.util.List;

public class CollaboratorInfo {

    String clientId;
    List<String> userNames = new ArrayList<String>();
    List<CollabSessionKey> sids = new ArrayList<CollabSessionKey>();
    
    public String getClientId() {
        return clientId;
    }
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
    public List<String> getUserNames() {
        return userNames;
    }
   
    public List<CollabSessionKey> getSids() {
        return this.sids;
    }
    /**
     * Joins each key's getHumanKey() with ", "; with no sids the result is "".
     */
    public String getSidsAsString() {
        String out="";
        for(CollabSessionKey key: this.sids) {
            if(out.length() > 0) { out += ", "; }
            out += key.getHumanKey();            
        }
        return out;
    }
    public void setSids(List<CollabSessionKey> sids) {
        this.sids = sids;
    }
    
    /**
     * Duplicates are detected by numeric sid only, so a second call for the same sid with a
     * different key is ignored.
     */
    public void addSid(int sid, String sidKey) {
        for(CollabSessionKey k: sids) {
            if(k.getSid() == sid) return;
        }
        sids.add(new CollabSessionKey(sid,sidKey));
    }
    
    public void addUserName(String userName) {
        if(!userNames.contains(userName)) {
            userNames.add(userName);
        }
    }
    
    /**
     * The first name leads and the rest go in parentheses, for example ["ann","bob","cy"] gives
     * "ann (bob, cy)" and ["ann"] gives just "ann".
     */
    public String getUserNamesAsString() {
        String out = "";
        if(userNames.size() > 0) {
            String un = userNames.get(0);
            for(int i=1;i<userNames.size();i++) {
                if(out.length() > 0) { out += ", "; }
                out += userNames.get(i);
            }
            out = un + (out.length() == 0 ? "" : " (" + out + ")");
        }
        return out;
    }
}
