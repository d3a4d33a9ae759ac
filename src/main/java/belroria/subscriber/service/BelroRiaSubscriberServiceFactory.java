/*
 * Maps service names to the subclass that handles them and builds instances from that map. create
 * looks up the class registered for a name, instantiates it reflectively and attaches the named
 * service definition from HmServiceManager.
 */
package belroria.subscriber.service;

import belroria.BelroRiaException;

import java.util.HashMap;
import java.util.Map;

/** Factory of BelroRiaSubscriber Service instances
 *
 */
public class BelroRiaSubscriberServiceFactory {
    /**
     * Static, shared registry seeded with four names; addServiceType adds a name or replaces the
     * class already mapped to it.
     */
    static Map<String,Class> serviceTypes;
    
    static {
    	serviceTypes = new HashMap<String,Class>();
    	serviceTypes.put("solution", BelroRiaSubscriberServiceSolution.class);
    	serviceTypes.put("tutoring", BelroRiaSubscriberServiceTutoring.class);
    	serviceTypes.put("video_all", BelroRiaSubscriberServiceVideoAll.class);
    	serviceTypes.put("video_school", BelroRiaSubscriberServiceVideoSchool.class);
    }
    
    public static void addServiceType(String serviceName, Class clazz) {
    	serviceTypes.put(serviceName,clazz);
    }
    
    public static BelroRiaSubscriberService create(String serviceName) throws BelroRiaException {
        try {
        	// a defined service with no class of its own is a plain service
        	Class clazz = serviceTypes.containsKey(serviceName) ? serviceTypes.get(serviceName) : BelroRiaSubscriberService.class;
        	// newInstance needs a public no-argument constructor; a failure here, or in the
        	// definition lookup below, is rethrown as BelroRiaException naming only the service.
        	BelroRiaSubscriberService service = (BelroRiaSubscriberService)clazz.newInstance();
            service.setService(HmServiceManager.getInstance().getServiceDefinition(serviceName));
    		return service;
    	}
    	catch(Exception e) {
    		throw new BelroRiaException("Could not create service: " + serviceName);
    	}
    }
    
}
