/*
 * Caches the service definitions from HM_SERVICE in a lazily built singleton, and reads and writes
 * each subscriber's rows in SUBSCRIBERS_SERVICES. getServices builds service objects through
 * BelroRiaSubscriberServiceFactory and may merge in services owned by the subscriber's linked
 * school account. getAllServices pads that list with blank entries for every defined service still
 * absent. addNewService replaces a subscriber's row for one service in a transaction, carrying
 * over unexpired time, then installs the service and records the purchase plan. A registered flush
 * clears the cached instance, so definitions are reloaded on the next getInstance call.
 */
package belroria.subscriber.service;

import belroria.BelroRiaException;
import belroria.flusher.Flushable;
import belroria.flusher.BelroriaFlusher;
import belroria.subscriber.BelroRiaSubscriber;
import belroria.subscriber.BelroRiaSubscriberManager;
import belroria.subscriber.PurchasePlan;
import belroria.util.HMConnectionPool;
import belroria.util.sql.SqlUtilities;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sb.util.SbUtilities;

public class HmServiceManager {

    static {
        // Runs once at class load; after a flush drops the cached singleton, the next getInstance
        // reads HM_SERVICE again.
        BelroriaFlusher.getInstance().addFlushable(new Flushable() {
			
			public void flush() {
				__instance=null;
			}
		});
    }
    
	static public String SERVICE_TUTORING = "tutoring";
	static public String SERVICE_VIDEO_ALL = "video_all";
	static public String SERVICE_VIDEO_HS = "video_hs";
	static public String SERVICE_SOLUTION = "solution";

	private static HmServiceManager __instance;

	/**
	 * An instance whose definition load failed (allServices null) is returned but not cached, so
	 * each later call retries the database read until one succeeds.
	 */
	public static HmServiceManager getInstance() {
		HmServiceManager inst = __instance;
		if (inst == null) {
			inst = new HmServiceManager();
			if (inst.allServices != null)
				__instance = inst;
		}
		return inst;
	}

	List<HmService> allServices = null;
    Logger _logger = LoggerFactory.getLogger(HmServiceManager.class);
	
	/**
	 * Load errors are logged rather than thrown, leaving allServices null; getInstance relies on
	 * that null to decide not to cache.
	 */
	private HmServiceManager() {
		try {
			allServices = readAllServices();
		} catch (Exception e) {
		    _logger.warn("Error initializing services", e);
		}
	}

	public List<HmService> getAllServices() {
		return allServices;
	}

	/**
	 * Linear search by exact, case-sensitive name over the cached list; an unknown name throws
	 * BelroRiaExceptionSubscriberServiceNotFound carrying that name.
	 */
	public HmService getServiceDefinition(String name) throws Exception {
		for (HmService s : allServices) {
			if (s.getName().equals(name))
				return s;
		}
		throw new BelroRiaExceptionSubscriberServiceNotFound(name);
	}

	/**
	 * Builds one HmServiceImplDefault per HM_SERVICE row, sorted by service_name; SQL NULLs in
	 * cost, metered and unit_size arrive as 0 through the JDBC primitive getters.
	 */
	private List<HmService> readAllServices() throws Exception {
		Connection conn = null;
		Statement stmt = null;
		List<HmService> services = new ArrayList<HmService>();
		try {
			conn = HMConnectionPool.getConnection();
			stmt = conn.createStatement();
			String sql = "select service_name, service_cost, is_metered, unit_size, unit_type,service_label from HM_SERVICE order by service_name";
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				HmServiceImplDefault service = new HmServiceImplDefault();
				service.setName(rs.getString(1));
				service.setCost(rs.getDouble(2));
				service.setMetered(rs.getInt(3));
				service.setUnitSize(rs.getInt(4));
				service.setUnitType(rs.getString(5));
				service.setLabel(rs.getString(6));

				services.add(service);
			}
			return services;
		} finally {
			SqlUtilities.releaseResources(null, stmt, conn);
		}
	}

	/**
	 * Returns the subscriber's own services plus those linked-account services whose definition
	 * the subscriber does not already hold.
	 */
	public List<BelroRiaSubscriberService> getServices(String id) throws BelroRiaException {
	    return getServices(id,false);
	}
	
	/**
	 * Same as getServices, but keeps linked-account services even when the subscriber owns the
	 * same service, so one service can appear twice.
	 */
	public List<BelroRiaSubscriberService> getLatestServices(String id) throws BelroRiaException {
		return getServices(id,true);
	}

	/** Get all service that student is subscribed to.
	 * 
	 * Add 'empty' services for any missing services,
	 * 
	 * @param id
	 * @return
	 * @throws BelroRiaException
	 */
	public List<BelroRiaSubscriberService> getAllServices(String id) throws BelroRiaException {
		
		List<BelroRiaSubscriberService> services = getServices(id);
		// The count comparison is a shortcut: when the list already has as many entries as there
		// are definitions, no padding is done. Example: 4 definitions and 2 held services yield 2
		// blank factory-made entries bound to the subscriber.
		if(services.size() != getAllServices().size()) {
			// there are some missing, find them
			
			/** Build default services.
			 * 
			 */
			BelroRiaSubscriber sub = BelroRiaSubscriberManager.findSubscriber(id);
			
			for(HmService s: getAllServices()) {
				boolean found=false;
				for(BelroRiaSubscriberService srv: services) {
					// Matching is by service name, so an owned or linked entry for a service
					// suppresses its blank entry.
					if(srv.getService().getName().equals(s.getName())) {
						found = true;
						break;
					}
				}
				if(found==false) {
					BelroRiaSubscriberService newSub = BelroRiaSubscriberServiceFactory.create(s.getName());
					newSub.setSubscriber(sub);
					services.add(newSub);	
				}				
			}
		}
		return services;
	}
	
	/**
	 * Rows the factory rejects with BelroRiaException are logged and skipped. Any other failure is
	 * logged and rethrown wrapped, so the caller gets either the list or an exception.
	 */
	public List<BelroRiaSubscriberService> getServices(String id,boolean includeDups) throws BelroRiaException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		BelroRiaSubscriber sub = BelroRiaSubscriberManager.findSubscriber(id);
		

		List<BelroRiaSubscriberService> services = new ArrayList<BelroRiaSubscriberService>();
		List<HmService> currAvailServices=new ArrayList<HmService>();
		try {
			conn = HMConnectionPool.getConnection();
			String sql = "select * from SUBSCRIBERS_SERVICES ss where subscriber_id = ? order by service_name";
			ps = conn.prepareStatement(sql);
			ps.setString(1, id);
			rs = ps.executeQuery();
			while (rs.next()) {
				String serviceName = rs.getString("service_name");
				try {

					BelroRiaSubscriberService service = BelroRiaSubscriberServiceFactory.create(serviceName);
	
					service.setSubscriber(sub);
					service.setDateExpire(new Date(rs.getDate("date_expire").getTime()));
					service.setReferrer(rs.getString("referrer"));
					service.setStatus(rs.getString("status"));
					service.setUsage(rs.getInt("usage_count"));
					// Rows read from the subscriber's own records are marked as not coming from a
					// linked account.
					service.setFromLinkedAcct(false);
	
					services.add(service);
					// Collects the definitions the subscriber owns, used below to suppress linked
					// duplicates.
					currAvailServices.add(service.getService());
				} catch (BelroRiaException hme) {
				    _logger.warn("Error getting service info", hme);
				}
			}
			// Linked services are merged when duplicates are requested or when the own list does
			// not match the number of definitions. Example: 4 definitions, subscriber owns
			// tutoring and video_all, linked school owns video_all and solution. With includeDups
			// false only solution is added (3 entries); with true both are added (4 entries,
			// video_all twice).
			if ((includeDups||services.size() != allServices.size()) && sub.getLinkedAccount() != null) {
				BelroRiaSubscriber linkedSub = null;
				 
				{
					// The linked account value is passed to findSubscriberSchoolByIdPassword to
					// resolve the linked school subscriber.
					linkedSub = BelroRiaSubscriberManager.findSubscriberSchoolByIdPassword(sub.getLinkedAccount());
				}
				if (linkedSub == null) {
				    _logger.warn("linked school '" + sub.getLinkedAccount() + "' does not exist for '" + sub.getId());
				} else {
					List<BelroRiaSubscriberService> linkedServices = linkedSub.getServices();
					for (BelroRiaSubscriberService linkedService : linkedServices) {
					    if(!includeDups && currAvailServices.contains(linkedService.getService())) {
					        continue;
					    }
					    
						// Linked entries are rebound to this subscriber and flagged; addNewService
						// checks that flag before carrying over remaining time.
						linkedService.setSubscriber(sub);
						linkedService.setFromLinkedAcct(true);
						services.add(linkedService);
					}
				}
			}
		} catch (Exception e) {
            _logger.error(String.format("*** Error getting services for subscriber_id: %s",id), e);
			throw new BelroRiaException(e, "Error getting services");
		} finally {
			SqlUtilities.releaseResources(rs, ps, conn);
		}

		return services;
	}

	/**
	 * Expects service to have a service definition set; plan supplies the default expiry and the
	 * name and amount for the plan tracker.
	 */
	public void addNewService(BelroRiaSubscriber sub, BelroRiaSubscriberService service, PurchasePlan plan)
			throws BelroRiaException {

		if (service.getDateExpire() == null)
			service.setDateExpire(plan.getExpiration());

		// A missing status defaults to 'A', the value the unique-services query treats as active.
		if (service.getStatus() == null)
			service.setStatus("A");

		/**
		 * if the service already exists and is not from a linked account, take the
		 * remaining time until its current expiration and add it to the new
		 * service's expiration
		 * 
		 */
		long prevExpireDate = 0;
		// Remaining time carries over only from the subscriber's own, non-linked copy. Example:
		// current expiry 10 days from now and plan expiry 365 days from now give a stored expiry
		// about 375 days out; an already expired copy adds 0.
		BelroRiaSubscriberService currService = sub.getService(service.getService().getName());
		if(currService != null &&  !SbUtilities.getBoolean(currService.getFromLinkedAcct())) {
			prevExpireDate = currService.getDateExpire().getTime() - System.currentTimeMillis();
			if(prevExpireDate<0) {
				prevExpireDate=0;
			}
		}
			
		Connection conn = null;

		PreparedStatement stmt = null;

		try {
			conn = HMConnectionPool.getConnection();

			// Turning auto-commit off groups the delete and insert, so a failed insert leaves the
			// previous row in place after rollbackIfPending.
			conn.setAutoCommit(false);
			/**
			 * first remove any previous record of this service
			 */
			
			PreparedStatement stmtDel = null;
			try {
				String sql = "delete from SUBSCRIBERS_SERVICES where subscriber_id = ? and service_name = ?";
				stmtDel = conn.prepareStatement(sql);
				stmtDel.setString(1, sub.getId());
				stmtDel.setString(2, service.getService().getName());
				// Removes existing rows for this subscriber and service name, so the insert below
				// replaces rather than adds.
				stmtDel.executeUpdate();
			} finally {
				SqlUtilities.releaseResources(null, stmtDel, null);
			}

			String sql = "insert into SUBSCRIBERS_SERVICES(subscriber_id, service_name, date_created,status, date_expire, referrer)VALUES(?,?,?,?,?,?)";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, sub.getId());
			stmt.setString(2, service.getService().getName());
			java.sql.Date createDate = null;
			// The creation date comes from the service when set, otherwise the current time.
			if (service.getDateCreated() != null) {
				createDate = new java.sql.Date(service.getDateCreated().getTime());
			} else {
				createDate = new java.sql.Date(System.currentTimeMillis());
			}
			stmt.setDate(3, createDate);
			stmt.setString(4, service.getStatus());
			
			java.sql.Date expireDate = new java.sql.Date(service.getDateExpire().getTime()+prevExpireDate);
			stmt.setDate(5, new Date(expireDate.getTime()));
			stmt.setString(6, service.getReferrer());

			int rows = stmt.executeUpdate();
			// Throwing here, before commit, leaves auto-commit off, so the finally block rolls
			// back the delete.
			if (rows != 1) {
				throw new BelroRiaException("Subscriber service was not added");
			}
			conn.commit();
			// Restoring auto-commit marks the transaction done, so rollbackIfPending does nothing
			// on this path and the later plan insert commits by itself.
			conn.setAutoCommit(true);

			// Runs only after the row is committed; an exception from here on does not undo that
			// row.
			service.installService(sub,plan);

			String msg = "service " + service.getService().getName() + " added: " + service.getStatusMessage()
					+ " (" + plan.getName() + ")";
			sub.addComment(msg);

			/**
			 * update the plan tracker
			 */

			PreparedStatement stmtPlan = null;
			// Plan-tracking failures are only printed; they do not fail the service addition.
			try {
				sql = "insert into SUBSCRIBERS_SERVICES_PLAN(subscriber_id, plan_name, date_created, amount)values(?,?,?,?);";
				stmtPlan = conn.prepareStatement(sql);
				stmtPlan.setString(1, sub.getId());
				stmtPlan.setString(2, plan.getName());
				stmtPlan.setDate(3, new Date((System.currentTimeMillis())));
				stmtPlan.setInt(4, SbUtilities.getInt(plan.getAmount()));
				stmtPlan.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				SqlUtilities.releaseResources(null, stmtPlan, null);
			}
		} catch (BelroRiaException hme) {
			// BelroRiaException passes through unchanged. Other exceptions are wrapped.
			throw hme;
		} catch (Exception e) {
			e.printStackTrace();
			throw new BelroRiaException(e, "Error saving service plan info");
		} finally {
			rollbackIfPending(conn);
			SqlUtilities.releaseResources(null, stmt, conn);
		}
	}

	/**
	 * Treats auto-commit being off as an unfinished transaction: it rolls back and restores
	 * auto-commit before the connection is released. It logs rather than throws, so the original
	 * error is not masked.
	 */
	private void rollbackIfPending(Connection conn) {
		try {
			if (conn != null && !conn.getAutoCommit()) {
				conn.rollback();
				conn.setAutoCommit(true);
			}
		} catch (Exception e) {
			_logger.warn("Error rolling back service change", e);
		}
	}

	/**
	 * Active rows only (status 'A', date_expire in the future): the subscriber's own, flagged 0,
	 * plus the linked account's active services that the subscriber does not actively hold,
	 * flagged 1. All three parameters are the subscriber id.
	 */
	private static final String SELECT_UNIQUE_SERVICES_SQL = "select service_name, ss.payment_method, ss.date_expire, ss.referrer, ss.status, 0 as from_linked_acct, null as linked_account from SUBSCRIBERS_SERVICES ss where ss.subscriber_id = ?   and ss.date_expire > now() and ss.status = 'A' union select service_name, ss.payment_method, ss.date_expire, ss.referrer, ss.status, 1 as from_linked_acct, ss.subscriber_id as linked_account from SUBSCRIBERS_SERVICES ss, (select linked_account from SUBSCRIBERS where id = ?) la where la.linked_account is not null and ss.subscriber_id = la.linked_account   and ss.date_expire > now() and ss.status = 'A'   and service_name not in (     select service_name from SUBSCRIBERS_SERVICES a     where a.subscriber_id = ? and a.date_expire > now() and a.status = 'A'   ) order by linked_account, service_name";

	/**
	 * For each service name, the row with the latest date_expire regardless of status: for the
	 * subscriber (flag 0) and for its linked account (flag 1). Linked rows are not excluded when
	 * the subscriber holds the same service.
	 */
	private static final String SELECT_LATEST_SERVICES_SQL = "select ss.service_name, ss.payment_method, ss.date_expire, ss.referrer, ss.status, 0 as from_linked_acct, null as linked_account "+
											 "from SUBSCRIBERS_SERVICES ss "+
											 "where ss.subscriber_id = ?  "+
											 "  and ss.date_expire = (select max(date_expire) from SUBSCRIBERS_SERVICES where service_name = ss.service_name "+
											 "  and subscriber_id = ?) "+
											 "union "+
											 "select ss.service_name, ss.payment_method, ss.date_expire, ss.referrer, ss.status, 1 as from_linked_acct, ss.subscriber_id as linked_account "+ 
											 "from SUBSCRIBERS_SERVICES ss, (select linked_account from SUBSCRIBERS where id = ?) la "+
											 "where la.linked_account is not null and ss.subscriber_id = la.linked_account "+	
											 "  and ss.date_expire = (select max(date_expire) from SUBSCRIBERS_SERVICES where service_name = ss.service_name"+ 
											 "  and subscriber_id = la.linked_account) "+
											 "order by linked_account, service_name";

    /**
     * Reads through SELECT_UNIQUE_SERVICES_SQL. Unlike getServices, a factory failure on any row
     * fails the whole call, and the linked flag comes from the query.
     */
    public List<BelroRiaSubscriberService> getServicesOld(String id) throws BelroRiaException {
		Connection conn = null;

		PreparedStatement ps = null;
		ResultSet rs = null;

		BelroRiaSubscriber sub = BelroRiaSubscriberManager.findSubscriber(id);
		
		List<BelroRiaSubscriberService> services = new ArrayList<BelroRiaSubscriberService>();
		try {
			conn = HMConnectionPool.getConnection();
			ps = conn.prepareStatement(SELECT_UNIQUE_SERVICES_SQL);
			ps.setString(1, id);
			ps.setString(2, id);
			ps.setString(3, id);
			rs = ps.executeQuery();
			while (rs.next()) {
				String serviceName = rs.getString(1);
				BelroRiaSubscriberService service = BelroRiaSubscriberServiceFactory.create(serviceName);
				service.setSubscriber(sub);
				service.setDateExpire(new Date(rs.getDate(3).getTime()));
				service.setReferrer(rs.getString(4));
				service.setStatus(rs.getString(5));
				service.setFromLinkedAcct(rs.getInt(6) > 0);

				services.add(service);
			}
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error getting services");
		} finally {
			SqlUtilities.releaseResources(rs, ps, conn);
		}

		return services;
	}

    /**
     * Reads through SELECT_LATEST_SERVICES_SQL; a null expiry leaves the service's expiry unset
     * instead of failing.
     */
    public List<BelroRiaSubscriberService> getLatestServicesOld(String id) throws BelroRiaException {
		Connection conn = null;

		PreparedStatement ps = null;
		ResultSet rs = null;

		BelroRiaSubscriber sub = BelroRiaSubscriberManager.findSubscriber(id);
		
		List<BelroRiaSubscriberService> services = new ArrayList<BelroRiaSubscriberService>();
		try {
			conn = HMConnectionPool.getConnection();
			
			ps = conn.prepareStatement(SELECT_LATEST_SERVICES_SQL);
			ps.setString(1, id);
			ps.setString(2, id);
			ps.setString(3, id);
			
			rs = ps.executeQuery();
			while (rs.next()) {
				String serviceName = rs.getString(1);
				BelroRiaSubscriberService service = BelroRiaSubscriberServiceFactory.create(serviceName);
				if(rs.getDate(3)!=null)					
					service.setDateExpire(new Date(rs.getDate(3).getTime()));
				
				service.setSubscriber(sub);
				service.setReferrer(rs.getString(4));
				service.setStatus(rs.getString(5));
				service.setFromLinkedAcct(rs.getInt(6) > 0);

				services.add(service);
			}
		} catch (Exception e) {
			throw new BelroRiaException(e, "Error getting latest services");
		} finally {
			SqlUtilities.releaseResources(rs, ps, conn);
		}

		return services;
	}
}
