/*
 * Builds two files from Velocity templates: a video sitemap and a URL map. loadArgs reads four
 * required paths and an optional hostname. init starts the engine and fills in the hostname if
 * none was given. create loads every Url through VideoSitemapDao into an Urlset and renders both
 * templates. The calls must come in that order: create needs the engine from init, and init only
 * looks up the host when loadArgs left hostname null. Each template sees this generator under the
 * key "vsg", so its public getters are what the templates can reach.
 */
package belroria.sitemap;

import belroria.sitemap.xdto.Url;
import belroria.sitemap.xdto.Urlset;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class VideoSitemapGenerator {

	VelocityEngine engine;
	VelocityContext context;
	String sitemapTemplateFilepath;
	String urlmapTemplateFilepath;
	String sitemapFilepath;
	String urlmapFilepath;
	String hostname;
	Urlset urlSet;
	
	/**
	 * Init this instance.
	 */
	public void init() throws Exception {
		engine = new VelocityEngine();
		engine.init();
			
		// With no -hostname argument, the local machine's name is used; getLocalHost can throw if
		// it cannot be resolved.
		if (hostname == null) {
			InetAddress localhostAddr = InetAddress.getLocalHost();
			hostname = localhostAddr.getHostName();
		}
	}
	
	/** Load input parameter data.  Throw exception if a required value is missing or invalid.
	 * 
	 * @param args  valid format of data is:
	 *             -sitemap-template=${your-path}/video-sitemap/video-sitemap-template.vm
	 *             -sitemap=/tmp/sitemap_video.xml
	 *             -urlmap-template=${your-path}/video-sitemap/video-sitemap-template.vm
	 *             -urlmap=/tmp/video-urlmap.inc
	 *             -hostname=localhost
	 *             
	 * @throws Exception
	 */
	public void loadArgs(String[] args) throws Exception {
		// error collects results across all arguments, so every missing template is reported
		// before failing; "|| error" keeps an earlier failure.
		boolean error = false;
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// Each prefix includes '=', so "-sitemap=" never matches "-sitemap-template=..." and
			// the order of tests does not matter. Unknown arguments are ignored.
			if (arg.startsWith("-sitemap=")) {
				// The value is everything after the first '=', so "-sitemap=/tmp/a=b.xml" yields
				// "/tmp/a=b.xml". Output paths are not checked, since FileWriter creates them.
				this.sitemapFilepath = arg.substring(arg.indexOf("=") + 1);
			}
			else if (arg.startsWith("-sitemap-template=")) {
				this.sitemapTemplateFilepath = arg.substring(arg.indexOf("=") +1 );
				error = !fileExists("sitemap-template", sitemapTemplateFilepath) || error;
			}
			else if (arg.startsWith("-urlmap=")) {
				this.urlmapFilepath = arg.substring(arg.indexOf("=") + 1);
			}
			else if (arg.startsWith("-urlmap-template=")) {
				this.urlmapTemplateFilepath = arg.substring(arg.indexOf("=") +1 );
				error = !fileExists("urlmap-template", urlmapTemplateFilepath) || error;
			}
			else if (arg.startsWith("-hostname=")) {
				this.hostname = arg.substring(arg.indexOf("=") + 1);
			}			
		}
		
		// A missing required argument wins over inaccessible files, because this check throws
		// first.
		if ((sitemapFilepath == null) ||  (sitemapTemplateFilepath ==null) || (urlmapFilepath == null) || (urlmapTemplateFilepath == null) ) {
			throw new IllegalArgumentException(
					"parameters: " +
						"-sitemap-template=sitemapTemplate " +
						"-sitemap=outputSitemap " +		
						"-urlmap-template=urlmapTemplate " +
						"-urlmap=outputUrlmap " +
						"required.");
		}
		if (error) {
			throw new Exception("One or more files is not accessible.");
		}
	}
	
	private boolean fileExists(String argName, String path) {
		// Only existence is tested, so a directory passes too.
		boolean exists = (new File(path)).exists();
		if (!exists) {
			System.err.println(argName + " File '"+path + " ' is not accessible");
		}
		return exists;
	}
	
	/**
	 * Getter of the UrlSet instance.
	 * 
	 * @return Urlset
	 */
	public Urlset getUrlset() {
		return urlSet;
	}
	
	/** Return the hostname value.
	 * 
	 * @return string
	 */
	public String getHostname() {
		return this.hostname;
	}
	
	/**
	 * Process this instance to create the sitemap and urlmap files.
	 * 
	 * @throws Exception
	 */
	public void create() throws Exception {
		// urlSet must be set before rendering, since the templates read it through this same
		// instance.
		urlSet = loadVideoSitemapData();
		Map<String, VideoSitemapGenerator> map = new HashMap<String,VideoSitemapGenerator>();
		map.put("vsg", this);
		
		context = new VelocityContext(map);
		
		createVideoSitemap();
		createVideoUrlmap();	
	}
	
	/**
	 * Creates the site map data.
	 * @throws Exception
	 */
	private void createVideoSitemap() throws Exception {
		// The output file is created or truncated before the template is opened, so a bad template
		// still leaves an empty or partial file. The nested try blocks close both streams.
		Writer writer = new FileWriter(sitemapFilepath);
		try {
			Reader reader = new FileReader(sitemapTemplateFilepath);
			try {
				// "LOG" is the name Velocity uses in its log messages for this evaluation.
				engine.evaluate(this.context, writer, "LOG", reader);
			} finally {
				reader.close();
			}
		} finally {
			writer.close();
		}
	}
	
	/**
	 * Creates the url map data.
	 * 
	 * @throws Exception
	 */
	private void createVideoUrlmap() throws Exception {
		Writer writer = new FileWriter(urlmapFilepath);
		try {
			Reader reader = new FileReader(urlmapTemplateFilepath);
			try {
				engine.evaluate(this.context, writer, "LOG", reader);
			} finally {
				reader.close();
			}
		} finally {
			writer.close();
		}
	}
	

	/**
	 * Creates and fills the UrlSet instance.
	 * 
	 * @return Urlset
	 */
	private Urlset loadVideoSitemapData() {
		VideoSitemapDao dao = new VideoSitemapDao();
		List<Url> urls = dao.getSitemapUrls();
		// If the DAO returned null after a query failure, size() throws NullPointerException here,
		// which main reports.
		Url[] array = new Url[urls.size()];
		
		Urlset urlSet = new Urlset();
		urlSet.setUrl(urls.toArray(array));
		return urlSet;
	}
	
	/**
	 * Instance main for this class.
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		VideoSitemapGenerator vsg = new VideoSitemapGenerator();
		try {
			vsg.loadArgs(args);
			vsg.init();
			vsg.create();
			System.out.println("+++ Done +++");
			System.exit(0);
		}
		catch (Exception e) {
			// Errors are printed to standard output with only their message, not a stack trace.
			System.out.println("Exception: " + e.getLocalizedMessage());
		}
	}
}
