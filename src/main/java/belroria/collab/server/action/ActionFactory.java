/*
 * Maps the action type named in an incoming collab message to the class that handles it, and
 * creates a fresh handler for each request. The table is filled once when the class loads and only
 * read afterwards. getAction looks the type up and instantiates the class reflectively.
 */
package belroria.collab.server.action;

import belroria.BelroRiaException;
import belroria.collab.CollabActionCreateException;
import belroria.collab.CollabActionNotFound;
import belroria.collab.CollabMessageMainPropertyParser;

import java.util.HashMap;
import java.util.Map;

/** Factory to create actions 
 *
 */
public class ActionFactory {
    
    /**
     * Keys are the exact action type strings clients send. Each value must be a class with an
     * accessible no-argument constructor that implements CollabServerAction.
     */
    private static Map<String,Class> __actionMap=new HashMap<String,Class>();  
    static {
        __actionMap.put("ask",AskAction.class);
        __actionMap.put("profanity_check",ProfanityAction.class);
        __actionMap.put("connect",ConnectAction.class);            
        __actionMap.put("disconnect",DisconnectAction.class);            
        __actionMap.put("previewEquation",EquationPreviewAction.class);            
        __actionMap.put("poll",PollAction.class);            
        __actionMap.put("rtt_ask",RTTAskAction.class);            
        __actionMap.put("request_rtt_cancel",RTTRequestCancelAction.class);            
        __actionMap.put("request_rtt",RTTRequestAction.class); 
        __actionMap.put("get_connected_users",ConnectedUsersAction.class);
        __actionMap.put("delete_collab_session",DeleteCollabSessionAction.class);
        __actionMap.put("delete_all_messages",DeleteMessagesAction.class);
        __actionMap.put("message_check",MessageCheckAction.class);
        __actionMap.put("invite",InviteAction.class);
        __actionMap.put("save",SaveAction.class);
        __actionMap.put("load",LoadAction.class);
        __actionMap.put("remove",RemoveAction.class);
        __actionMap.put("rtt_ask_background", AskRttBackgroundAction.class);
    }
    
    /** Get the action implementation class for the specified 'actionType in 'messageProperties'
     * 
     * @param messageProperties
     * @return
     * @throws BelroRiaException
     */
    public static CollabServerAction getAction(CollabMessageMainPropertyParser messageProperties) throws BelroRiaException {
        CollabServerAction collabAction = null;
        String actionType = messageProperties.getActionType();
        
        // An unknown type, or a null one, finds no entry and raises CollabActionNotFound.
        Class actionClass = __actionMap.get(actionType);
        if(actionClass == null) {
            throw new CollabActionNotFound("Action not found: " + actionType);            
        }
       
        try {
            // Builds a new object on every call, so an action can keep per-request state in
            // fields, as AskRttBackgroundAction does with rttRequest.
            collabAction = (CollabServerAction) actionClass.newInstance();
            return collabAction;
        } 
        catch (InstantiationException e) {
            throw new CollabActionCreateException("Can not Create Action: " + actionType);
        } 
        catch (IllegalAccessException e) {
            throw new CollabActionCreateException("Can not Create Action: " + actionType);
        }
        
    }
}
