/*
 * Defines help resource types, each with a type key, a display label, a default resource and a
 * flag marking it as a main type. Their static registry is filled once, when the class loads.
 * INeedMoreHelpManager walks this registry in order both to add default items and to group items
 * into main types.
 */
package belroria.inmh;

import java.util.ArrayList;
import java.util.List;

public class INeedMoreHelpResourceTypeDef {
	
	/**
	 * The order in this list is the type order used everywhere; the index constants below are
	 * positions in it.
	 */
	public static List<INeedMoreHelpResourceTypeDef> RESOURCE_TYPES = new ArrayList<INeedMoreHelpResourceTypeDef>();

	/**
	 * Fallback file and title, used when a lookup finds no item of a type.
	 */
	static class DefaultResource {
		String file;
		String title;
		
		public DefaultResource(String file, String title) {
			this.file = file;
			this.title = title;
		}
		
		public String getFile() {
			return file;
		}
		public void setFile(String file) {
			this.file = file;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
	}
	
	static {
		// Only video, review and activity are marked main. Workbook and cmextra still get default
		// items at lookup, but mapResourcesIntoTypes drops them.
		RESOURCE_TYPES.add(new INeedMoreHelpResourceTypeDef("video", 
				"Videos", new DefaultResource("/help/videos/","Videos that might help you"), true));
		RESOURCE_TYPES.add(new INeedMoreHelpResourceTypeDef("review", 
				"Lessons", new DefaultResource("/belroria_help/topics/index_belroria_review_full.html","Index to all review exercises"), true));
		RESOURCE_TYPES.add(new INeedMoreHelpResourceTypeDef("activity", 
				"Learning Resources", new DefaultResource("/learning_resources/","Index to all learning resources"), true));
		RESOURCE_TYPES.add(new INeedMoreHelpResourceTypeDef("workbook", 
				"Workbook problems", new DefaultResource("/help/homework/workbooks-library.html","Index to all Workbooks"), false));
		RESOURCE_TYPES.add(new INeedMoreHelpResourceTypeDef("cmextra", 
				"Extra Practice", new DefaultResource("", "Extra Practice Problems"), false));		

	}
	String type;
	String label;
	DefaultResource defaultResource;
	boolean isMain;
	
	
	/**
	 * Each value equals that type's position as added by the static block, e.g. review at index 1.
	 * Reordering the block would make these point at the wrong types.
	 */
	public static int RESOURCE_TYPE_videos=0;
	public static int RESOURCE_TYPE_review=1;
	public static int RESOURCE_TYPE_activity=2;
	public static int RESOURCE_TYPE_workbook=3;
	public static int RESOURCE_TYPE_cmextra=4;
	
	
	public INeedMoreHelpResourceTypeDef(String type, String label, DefaultResource defaultResource,  boolean isMain) {
		this.type = type;
		this.label = label;
		this.defaultResource = defaultResource;
		this.isMain = isMain;
	}
	
	public DefaultResource getDefaultResource() {
		return defaultResource;
	}

	public void setDefaultResource(DefaultResource resource) {
		this.defaultResource = resource;
	}

	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	/**
	 * @return the isMain
	 */
	public boolean isMain() {
		return isMain;
	}
	/**
	 * @param isMain the isMain to set
	 */
	public void setMain(boolean isMain) {
		this.isMain = isMain;
	}
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Every registry entry has a default resource; a definition built with null here throws when
	 * this is called.
	 */
	public String getDefaultResourceTitle() {
		return defaultResource.getTitle();
	}

	static class GeometryDefaultResource extends DefaultResource {

		public GeometryDefaultResource(String name, String title) {
			super(name,title);
		}
		
		@Override
		public String getTitle() {
			return super.getTitle();
		}
	}
}
