package belroria.system;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

/**
 * Finds the JMX MBean server of the servlet container.
 */
public class BelroriaMBeanUtil {

    /** The domain the container (Tomcat) registers its MBeans in. */
    static final String CONTAINER_DOMAIN = "Catalina";

    /**
     * @return the MBean server that holds the container's MBeans (the platform one or any other
     *         created in this JVM), or null when there is none, as outside Tomcat
     */
    public static MBeanServer getMBeanServer() {
        List<MBeanServer> servers = new ArrayList<MBeanServer>(MBeanServerFactory.findMBeanServer(null));
        MBeanServer platform = ManagementFactory.getPlatformMBeanServer();
        if (!servers.contains(platform))
            servers.add(0, platform);
        for (MBeanServer mbs : servers) {
            for (String domain : mbs.getDomains()) {
                if (CONTAINER_DOMAIN.equals(domain))
                    return mbs;
            }
        }
        return null;
    }
}
