/*
 * Process-wide registry that keeps PayPalIpnRequestWaiter objects under a string key until they
 * are looked up and removed. The single instance is created lazily inside a class-level lock.
 */
package belroria.paypal.ipn;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PayPalIpnManager {
	static private PayPalIpnManager __instance;
	static synchronized public PayPalIpnManager getInstance() {
		if(__instance == null)
			__instance = new PayPalIpnManager();
		return __instance;
	}
	
	/**
	 * Each map call locks the map. A repeated key replaces the earlier waiter, and an unknown key
	 * yields null.
	 */
	Map<String, PayPalIpnRequestWaiter> pendingRequests = Collections.synchronizedMap(new HashMap<String, PayPalIpnRequestWaiter>());
	
	private PayPalIpnManager() {
	}
	
	public PayPalIpnRequestWaiter getPendingRequest(String key) {
		return pendingRequests.get(key);
	}
	
	public void addPendingIpnRequest(String key, PayPalIpnRequestWaiter ipnRequest) {
		pendingRequests.put(key,ipnRequest);
	}
	
	public void removePendingRequest(String key) {
		pendingRequests.remove(key);
	}

}
