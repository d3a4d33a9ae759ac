/*
 * Gives one shared entry point that builds UserStats on request, running a fresh query on each
 * call with no caching.
 */
package belroria.subscriber.stats;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserStatsManager {

	private static UserStatsManager __instance;
	/**
	 * Created on the first call and returned on every later call.
	 */
	public static UserStatsManager getInstance() {
		if (__instance == null)
			__instance = new UserStatsManager();
		return __instance;
	}

	Logger _logger = LoggerFactory.getLogger(UserStatsManager.class);
	private UserStatsManager() {
	}


	public UserStats getUserStats(String id,
			boolean uniqueIt, Calendar beginCal, Calendar endCal) throws Exception {
		
		_logger.debug("Creating Solutions Stats Data for '" + id + "'");
		
		UserStats userStats = new UserStats(id, uniqueIt , beginCal, endCal);
				
		return userStats;
	}

}
