/*
 * Represents one participant polling a CollabSession. It pulls messages newer than its own
 * lastUpdate from the session's shared queue, drops those excluded for it and gathers the rest in
 * collabChanges until clearChanges empties the list. Each poll advances lastUpdate to the newest
 * message seen and restamps lastPollTime, which feeds the poll-interval label. A listener can be
 * attached and fired to signal changes, and the social extension is loaded on first use.
 */
package belroria.collab;

import belroria.BelroRiaException;
import belroria.collab.club.CollabClubMemberInfo;
import belroria.collab.social.SocialExtension;
import belroria.collab.social.SocialExtensionImplDefault;
import belroria.whiteboard.Chalk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollabSessionClient {
		Logger _logger = LoggerFactory.getLogger(CollabSessionClient.class);
		
		CollabSession session;
		CollabSessionClientListener changeListener;		
		String id;
		SocialExtension socialExtension;
		
		String name;
		/**
		 * Time of the newest message seen, starting at creation, so messages queued earlier are
		 * never delivered by getNewChanges.
		 */
		long lastUpdate;
		long lastTimeWasChecked;
		
		/**
		 * Accumulated deliveries, guarded by this object's lock, kept until clearChanges.
		 */
		List<CollabMessageContext> collabChanges = new ArrayList<CollabMessageContext>();
		Chalk theChalk;

		public CollabSessionClient() {
		}

		public CollabSessionClient(String id, CollabSession session) {
			this.id = id;
			this.session = session;
			lastUpdate = System.currentTimeMillis();

			_logger.debug("Creating new CollabSessionClient: " + this);
		}

		@Override
		public String toString() {
				SocialExtension fb = getSocialExtension(); 
			String socialInfo = fb!=null? fb.toString(): "";
				return "client id: " + id + ",  Name: " + name + ", last interval: " + getLastPollInfoLabel() + ",  last update: " + getLastUpdate() + ", session_key: "
				 + session.getSessionKey() + ", Social Extension: " + socialInfo;
		}

		public CollabClubMemberInfo getMemberInformation() throws BelroRiaException {
			return new CollabClubMemberInfo(id);
		}

		
		/**
		 * Check to see if this client is a tutor
		 * 
		 * <p>All clients are currently considered tutors
		 * 
		 * @return true
		 */
		public boolean isATutor() {
			// Because this returns true, the tutor check in lockWhiteboardChalk never rejects a
			// client.
			return true;
		}

		public CollabSessionClientListener getSessionChangeListener() {
			return changeListener;
		}
		
		/**
		 * Last interval in seconds/millis/etc since last GET request
		 * @return a label for the last interval
		 */
		public String getLastPollInfoLabel() {
			// The interval is divided as a long before becoming a double. For example, 150000 ms
			// gives 2 and "2.0 minutes ago", 90000 gives 1 and "1 minute ago", and 45000 gives 0,
			// falling to "45 seconds ago".
			long lastPollInterval = getLastPollInterval();
			if(lastPollInterval == 0) {
				return "no interval";
			}
			
			double mintues = lastPollInterval/(60*1000);
			if(mintues > 0) {				
				if(mintues > 1)
					return mintues + " minutes ago";
				else
					return "1 minute ago";
			} else {				
				return lastPollInterval/1000 + " seconds ago"; 
			}
		}
		public CollabSession getSession() {
			return session;
		}

		public void setSession(CollabSession session) {
			this.session = session;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public long getLastUpdate() {
			return lastUpdate;
		}

		/**
		 * Restamped by every setLastUpdate, so the poll interval measures time since the last
		 * advance.
		 */
		long lastPollTime=System.currentTimeMillis();
		public synchronized void setLastUpdate(long lastUpdate) {
			this.lastUpdate = lastUpdate;
			lastPollTime = System.currentTimeMillis();
		}

		public synchronized void setSessionChangeListener(CollabSessionClientListener listener) {
			this.changeListener = listener;
		}

		public synchronized void fireSessionHasChanges() {
			// The listener is invoked while holding this client's lock.
			if (changeListener != null)
				changeListener.sessionHasChanged();
		}

		public synchronized List<CollabMessageContext> getCollabChanges() {
			// Returns a copy so callers can iterate without the lock.
			return new ArrayList<CollabMessageContext>(collabChanges);
		}

		public synchronized void clearChanges() {
			collabChanges.clear();
		}
		
		MessageComparator comparator = new MessageComparator();
		/**
		 * The same instance is returned to every client with nothing new, so callers must not
		 * modify it.
		 */
		public static List<CollabMessageContext> __emptyList = new ArrayList<CollabMessageContext>();
		
		/**
		 * Fetches newer messages, sorts them and advances lastUpdate to the greatest time. For
		 * example, with lastUpdate 1000 and messages at 1005 and 1010, it ends at 1010.
		 */
		public List<CollabMessageContext> getNewChanges() throws BelroRiaException {

			lastTimeWasChecked = System.currentTimeMillis();
			
			long lastUpdateLocal = getLastUpdate();
			
			CollabMessageContext[] changes = getSession().getNewMessages(lastUpdateLocal);
			if (changes != null && changes.length > 0) {
				Arrays.sort(changes, comparator);
				
				for (CollabMessageContext context : changes) {
					if (context.getMessageTime() > lastUpdateLocal) {
						lastUpdateLocal = context.getMessageTime();
						setLastUpdate(lastUpdateLocal);
						_logger.debug(this.getId() + ": CollabSessionClient lastUpdate changed: " + lastUpdateLocal);
	
					}
				}
				
				// filter out any 'excludes'
				List<CollabMessageContext> onlyIncluded = new ArrayList<CollabMessageContext>();
				for(CollabMessageContext context: changes) {					
					// Exclusions are set per message, as requestWhiteboardChalk does for the
					// requester.
					if(context.isExcludeFromClient(this)==false) {
						onlyIncluded.add(context);
					}
				}
				
				if (onlyIncluded.size() > 0) {
					synchronized (this) {
						for(int i=0;i<onlyIncluded.size();i++) {
							// Skips entries already held, so a message is not added twice before
							// clearChanges.
							if(!collabChanges.contains(onlyIncluded.get(i))) {
								collabChanges.add(onlyIncluded.get(i));
							}
						}						
						_logger.debug(String.format(this.getId() + " session has %d changes!", collabChanges.size()));
					}
				} else {					
					try {
						// Reached when every new message was excluded. The marker takes the
						// already advanced lastUpdate field, so its time equals the newest skipped
						// message.
						CollabMessageContext solContext = new CollabMessageContext(this.getSession().getSessionKey().getSid(), lastUpdate, null, "Records Skipped", "$SYS$", null);
						synchronized(this) {
							collabChanges.add(solContext);	
						}
						
					} catch(Exception e) {
						_logger.info("Error informing clients of excluded data",e);
					}
					
				}
				
				synchronized (this) {
					// Returns everything accumulated since the last clearChanges, not just this
					// poll's messages.
					return new ArrayList<CollabMessageContext>(collabChanges);
				}
			} else {
				// With no new messages, the empty list is returned even if collabChanges still
				// holds undelivered entries.
				return __emptyList;
			}

		}

		public long getLastPollInterval() {
			return System.currentTimeMillis() - lastPollTime;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public SocialExtension getSocialExtension() {
			// Loaded once on first use, unless a value was already set.
			if(this.socialExtension == null) {				
				this.socialExtension = SocialExtensionImplDefault.getSocialExtensionForClient(id);
			}
			return this.socialExtension;
		}
		
		public void setFacebookUser(SocialExtension user) {
			this.socialExtension = user;
		}
}
