/*
 * Stores and reads rows of RT_SESSION_RESOURCE that hold images or HTML for collab sessions. Image
 * bytes reach saveResource(byte[]) in one of two ways: from a stream, which is read fully into
 * memory, or from a URL, which checkPublicHttpUrl checks and getUrlResults then fetches. The
 * insert returns the generated resource id. getResourceImage and getResourceHtml read one column
 * back by that id. One lazily created instance is shared, and the flusher discards it so the next
 * getInstance builds a fresh one.
 */
package belroria.collab.resource;

import belroria.BelroRiaException;
import belroria.BelroRiaProperties;
import belroria.flusher.Flushable;
import belroria.flusher.BelroriaFlusher;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Provide access to resources send from within a collaboration session/collaboration
 * Desktop
 *
 */
public class CollabSessionResourceManager {

    /**
     * The shared instance; getInstance sets it and the flusher callback below clears it to null.
     */
    private static CollabSessionResourceManager __instance;
    /**
     * Pools HTTP connections for every HttpClient built in getUrlResults. It belongs to the class
     * rather than the instance, so a flush does not replace it.
     */
    static MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
    
    public static CollabSessionResourceManager getInstance() {
        if(__instance == null) {
            __instance = new CollabSessionResourceManager();
        }
        return __instance;
    }
    
    @SuppressWarnings("unused")
    Logger _logger = LoggerFactory.getLogger(CollabSessionResourceManager.class);
    
    static {
        // Registered once when the class loads. Each flush drops the instance, and the next
        // getInstance call creates a new one.
        BelroriaFlusher.getInstance().addFlushable(new Flushable() {
            @Override
            public void flush() { __instance=null; } 
        });
    }
    
    private CollabSessionResourceManager() {
        
    }
    
    /**
     * Returns resource_html for the id, or throws BelroRiaException when no row matches. Other
     * database errors are wrapped with the message "Error getting session resource".
     */
    public String getResourceHtml(int resourceId) throws BelroRiaException {
        PreparedStatement ps=null;
        try {
            Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().getConnection();
            String sql = "select resource_html from RT_SESSION_RESOURCE where resource_id = ?";
            ps = conn.prepareStatement(sql);
            ps.setInt(1,resourceId);
            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                return rs.getString(1);
            }
            else {
                throw new BelroRiaException("No resource with resource_id " + resourceId);
            }
        }
        catch(BelroRiaException hme) {
            throw hme;
        }
        catch(Exception e) {
            throw new BelroRiaException(e, "Error getting session resource");
        }
        finally {
            // The empty catch also absorbs the case where ps is still null because the failure
            // came before prepareStatement.
            try { ps.close(); } catch(Exception ee) {};
        }
    }
    
    /**
     * Reads the stream to its end in 2048-byte chunks, then stores the collected bytes as a new
     * resource and returns its id.
     */
    public int saveResource(BufferedInputStream br) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte [] buffer=new byte[2048];
        int count=0;
        // read returns -1 only at end of stream, so the loop stops there. For example, a 5000-byte
        // stream delivered in full chunks gives reads of 2048, 2048 and 904 bytes.
        while((count = br.read(buffer, 0, buffer.length)) > -1) {
            bos.write(buffer,0,count);
        }
        // An empty stream is rejected before any database work, so no row is inserted.
        if(bos.size() == 0)
            throw new BelroRiaException("zero length image not allowed");
        
        return saveResource(bos.toByteArray());
    }
    
    /**
     * The URL must pass checkPublicHttpUrl before anything is fetched; the fetched body becomes
     * the image bytes of the new resource.
     */
    public int saveResource(String url) throws Exception {
        checkPublicHttpUrl(url);
        return saveResource(getUrlResults(url));
    }

    /**
     * Accepts only http and https URLs whose host resolves solely to public unicast addresses.
     * Anything else, including a malformed URL or an unresolvable host, ends as a
     * BelroRiaException.
     */
    private static void checkPublicHttpUrl(String url) throws BelroRiaException {
        try {
            URL u = new URL(url);
            String protocol = u.getProtocol();
            if(!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
                throw new BelroRiaException("Resource URL scheme not allowed: " + protocol);
            // Every resolved address is tested, so one disallowed address among several rejects
            // the whole URL.
            for(InetAddress addr: InetAddress.getAllByName(u.getHost())) {
                byte[] raw = addr.getAddress();
                // Rejects wildcard, loopback, link-local, site-local and multicast addresses. The
                // last test catches IPv6 unique local addresses in fc00::/7; for example, a first
                // byte of 0xfd gives 0xfd & 0xfe = 0xfc.
                if(addr.isAnyLocalAddress() || addr.isLoopbackAddress() || addr.isLinkLocalAddress()
                        || addr.isSiteLocalAddress() || addr.isMulticastAddress()
                        || (raw.length == 16 && (raw[0] & 0xfe) == 0xfc)) {
                    throw new BelroRiaException("Resource URL host not allowed: " + u.getHost());
                }
            }
        }
        catch(BelroRiaException hme) {
            // Rethrown as is so the specific rejection message is kept rather than becoming
            // "Invalid resource URL" below.
            throw hme;
        }
        catch(Exception e) {
            throw new BelroRiaException(e, "Invalid resource URL");
        }
    }
    
    /**
     * Inserts the bytes as a new image resource stamped with the current time and returns the key
     * the database generated for it.
     */
    public int saveResource(byte[] imageData) throws Exception {
        PreparedStatement ps=null;
        try {
            Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().getConnection();
            String sql = "insert into RT_SESSION_RESOURCE(resource_image,resource_source, resource_time)values(?,?,?)";
            // RETURN_GENERATED_KEYS is needed for getGeneratedKeys below to return the new
            // resource_id.
            ps = conn.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
            ps.setBytes(1, imageData);
            ps.setString(2, "Image Paster");
            ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            int u = ps.executeUpdate();
            if(u != 1){
                throw new BelroRiaException("Could not save resource");
            }
            ResultSet rs = ps.getGeneratedKeys();
            int resourceId=0;
            if (rs.next()) {
                // Retrieve the auto generated key(s).
                resourceId= rs.getInt(1);
            }
            else {
                // This RuntimeException is caught by the generic catch below and reaches callers
                // as a BelroRiaException.
                throw new RuntimeException("MYSQL : No generated keys.");
            }
            return resourceId;
        }
        catch(BelroRiaException hme) {
            throw hme;
        }
        catch(Exception e) {
            throw new BelroRiaException(e, "Error getting session resource");
        }
        finally {
            try { ps.close(); } catch(Exception ee) {};
        }
    }
    
    /**
     * Same lookup as getResourceHtml but returns the resource_image bytes; CollabResourceServlet
     * writes this result straight to its response.
     */
    public byte[] getResourceImage(int resourceId) throws BelroRiaException {
        PreparedStatement ps=null;
        try {
            Connection conn = BelroRiaProperties.getInstance().getDataSourceObject().getSbDBConnection().getConnection();
            String sql = "select resource_image from RT_SESSION_RESOURCE where resource_id = ?";
            ps = conn.prepareStatement(sql);
            ps.setInt(1,resourceId);
            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                return rs.getBytes(1);
            }
            else {
                throw new BelroRiaException("No resource with resource_id " + resourceId);
            }
        }
        catch(BelroRiaException hme) {
            throw hme;
        }
        catch(Exception e) {
            throw new BelroRiaException(e, "Error getting session resource");
        }
        finally {
            try { ps.close(); } catch(Exception ee) {};
        }
    }
    
    
/**
 * Fetches the URL with a GET and returns the whole response body, throwing BelroRiaException for
 * any status outside 200 to 299. The method is static synchronized, so concurrent fetches run one
 * at a time on the class lock even though the connection manager could serve several.
 */
public static synchronized byte[] getUrlResults(String url) throws Exception{
        
        BufferedReader br = null;
        // Create a method instance.
        GetMethod method = new GetMethod(url);
        // With redirects off, a 3xx reply is not followed; it comes back as its own status and
        // fails the 2xx check below.
        method.setFollowRedirects(false);
        
        HttpClient client = new HttpClient(connectionManager);

        try {
            // Execute the method.
            int returnCode = client.executeMethod(method);
        
            byte [] results=null;
            // A 501 reply is reported on stderr and its body is still read, but the status check
            // below then rejects it.
            if (returnCode == HttpStatus.SC_NOT_IMPLEMENTED) {
                System.err.println("The GET method is not implemented by this URI");
                // still consume the response body
                results = method.getResponseBody();
            }
            else
                 results = method.getResponseBody();

            // The body has already been read at this point. For example, a 404 reply throws
            // "Resource URL returned status 404".
            if (returnCode < 200 || returnCode >= 300)
                throw new BelroRiaException("Resource URL returned status " + returnCode);
            return results;
        }
        finally {
            // Release the connection.
            method.releaseConnection();
            
            if(br != null)
                try { br.close(); } catch(Exception fe) {}
        }
    }
    
}
