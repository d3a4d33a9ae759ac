/*
 * Runs one background thread per instance that sweeps every active collaboration session held by
 * CollabSessionManager. Calling getInstance() creates that instance and starts its thread, which
 * CollabTutorServlet does at init. Each pass handles sessions in one of two ways. An empty session
 * older than two minutes is dropped from the manager's active list. Any other session has its old
 * records purged and each client that has not polled recently removed. The flusher hook stops the
 * current thread through the volatile abortThread flag and builds a fresh instance, so a flush
 * restarts the watcher rather than ending it.
 */
package belroria.collab;

import belroria.flusher.Flushable;
import belroria.flusher.BelroriaFlusher;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollabSessionWatcher {

	//Constants
	static final int COLLAB_SESSION_CHECK_INTERVAL= 15000;  		// 15 seconds between checks
	/**
	 * 10 * 60 * 1000 = 600,000; a client whose getLastPollInterval() is greater than this is
	 * removed from its session.
	 */
	static final int MAX_INACTIVE_CLIENT = 10 * 60 * 1000;  		// max client inactive before removal
	/**
	 * 10 * 60 * 1000000 = 600,000,000, which still fits in an int, and is passed to purgeRecords
	 * on every pass, so that method decides its unit.
	 */
	static final int COLLAB_MESSAGE_MAX_AGE = 10 * 60 * 1000000;  	// time message will live in history
	
    private static CollabSessionWatcher __instance;

    /**
     * Get instance
     * 
     * @return instance
     */
    public static synchronized CollabSessionWatcher getInstance() {
        if (__instance == null) {
            __instance = new CollabSessionWatcher();
        }
        return __instance;
    }
    static {
        // The old thread only sees the flag when the loop next checks it, which can be up to one
        // check interval later, so for a short time the old and new threads can both be running.
        BelroriaFlusher.getInstance().addFlushable(new Flushable() {  public void flush() { 
            
            if(__instance != null) {
                __instance.setAbortThread(true);
            }
            __instance = null;
            
            // Re-creating the instance here starts a new monitor thread straight away, without
            // waiting for the next getInstance() caller.
            CollabSessionWatcher.getInstance();
        } });

    }

    Map<String, CollabSessionClient> collabSessions;

    /** logging */
    Logger _logger = LoggerFactory.getLogger(CollabSessionWatcher.class);

    /** collaborarion session we are monitoring */
    CollabSession collabSession;

    /** set to stop the monitor thread */
    volatile boolean abortThread;

    /** prevent construction */
    private CollabSessionWatcher() {
        this.collabSessions = new HashMap<String, CollabSessionClient>();
        
        // Starting the thread in the private constructor ties one monitor thread to each instance
        // that getInstance() creates.
        Thread monitor = new Thread() {
        	
        	/**
        	 * Every COLLAB_SESSION_CHECK_INTERVAL, remove empty old sessions, purge old
        	 * messages and remove inactive clients, until the thread is aborted.
        	 * @see java.lang.Thread#run()
        	 */
            public void run() {
                _logger.info("Starting CollabSessionWatcher thread, interval: " + COLLAB_SESSION_CHECK_INTERVAL);
                
                // abortThread is volatile, so a write from the flusher's thread is seen here
                // without locking.
                while(abortThread == false) {
                    try {
                        long timeStart = System.currentTimeMillis();
                        CollabSession[] collabSessions = CollabSessionManager.getInstance().getAllActiveCollaborationSessions();
                        for(CollabSession collabSession: collabSessions) {

                            Collection<CollabSessionClient> clients = collabSession.getAllClients();
                            // For example, a session with no clients created 90,000 ms ago is
                            // kept, while one created 130,000 ms ago is more than 2*60*1000 old
                            // and is removed.
                            if(clients.size() == 0 && (System.currentTimeMillis() - collabSession.createTime) > 2*60*1000) {
                                _logger.debug("removing old session due to no clients: " + collabSession.toString());
                                // This only takes the session off the active map; unlike
                                // removeCollabSession it does not call invalidateSession().
                                CollabSessionManager.getInstance().removeCollabSessionAsActive(collabSession);
                            }
                            else {
                                collabSession.purgeRecords(COLLAB_MESSAGE_MAX_AGE);
                                                            
                                
                                for(CollabSessionClient client: clients) {
                                    if(client.getLastPollInterval() > MAX_INACTIVE_CLIENT) {
                                        _logger.info("Removing client due to inactivity: " + client);
                                        collabSession.removeClient(client);
                                    }
                                }
                            }
                        }
                        Long timeEnd = System.currentTimeMillis() - timeStart;
                        _logger.debug("**********************************************************************CollabSessionWatcher loop time: " + timeEnd);        
                        // The sleep comes last, so the first sweep runs as soon as the thread
                        // starts; an exception thrown before this line skips the sleep, and the
                        // next pass begins at once.
                        Thread.sleep(COLLAB_SESSION_CHECK_INTERVAL);
                    } catch(Exception e) {
                        _logger.info("Error checking collab changes",e);
                    }
                }
                _logger.info("CollabSessionWatcher ended, abort thread: " + abortThread);
            }
        };
        
        monitor.setName("CollabSessionWatcher");
        monitor.start();
    }

    
    /**
     * Setting true makes the run loop exit after it finishes its current pass and sleep.
     */
    protected void setAbortThread(boolean yesNo) {
        this.abortThread=yesNo;
    }
}
