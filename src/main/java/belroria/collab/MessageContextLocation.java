package belroria.collab;

import com.sdicons.json.mapper.JSONMapper;
import com.sdicons.json.model.JSONValue;
import com.sdicons.json.parser.JSONParser;

import belroria.BelroRiaException;
import belroria.BelroRiaUtilities;

import java.io.StringReader;

/**
 * Class to encapsulate location within an MVQ or prescription open.  It is used to keep track of where
 * messages were generated from based on where they were send from within a belroria user interface. This
 * class may be instantiated directly, or via 'MessageContextLocationFactory'.
 * 
 * 
 */
public class MessageContextLocation {
    
    /**
     * Meaning depends on the subtype: text code and page for books, guid and step for solutions.
     */
    String locationString1;
    int    locationInt1;
    String type;
    
    int equation;  // Used in a solution when a message on a step is entered
    
    public int getWhiteboard() {
		return whiteboard;
	}
	public void setWhiteboard(int whiteboard) {
		this.whiteboard = whiteboard;
	}
	int whiteboard;
    
    public MessageContextLocation() {
    }   
    public MessageContextLocation(String strVal1, int intVal1) {
        this.locationString1 = strVal1;
        this.locationInt1 = intVal1;        
    }
    
    public void setLocationString1(String locationString1) {
        this.locationString1 = locationString1;
    }
    public void setLocationInt1(int locationInt1) {
        this.locationInt1 = locationInt1;
    }
    public void setType(String type) {
        this.type = type;
    }
    
    public int getLocationInt1() { return this.locationInt1; }
    public String getLocationString1() { return this.locationString1; }
    public String getType() { return this.type; }
    
    /**
     * A BelroRiaException from validation passes through unchanged. Any other failure is wrapped,
     * with the input in the message.
     */
    public static MessageContextLocation fromJson(String json) throws Exception {
    	// A null argument fails here with NullPointerException, outside the try, so it is not
    	// wrapped. The reader holds the untrimmed text.
    	StringReader sReader = new StringReader(json);

    	/*
    	 * Load JSON response data
    	 */
        try {
        	json = (json!=null) ? json.trim() : null;
    		if(!BelroRiaUtilities.isValidJson(json)) {
    			throw new BelroRiaException("Invalid JSON passed to fromJson: " + json);
    		}
    		
	    	JSONParser jsonParser = new JSONParser(sReader);
	    	JSONValue value = jsonParser.nextValue();
	    	
	    	// Always yields the base class, never a book or solution subtype.
	    	MessageContextLocation runtimeProperty = (MessageContextLocation) JSONMapper.toJava(value, MessageContextLocation.class);
	    	return runtimeProperty;
    	} catch(BelroRiaException hme) {
    		throw hme;
    	} catch (Throwable e) {
    		e.printStackTrace();
    		throw new BelroRiaException("Error occurred while Jsonizing string: " + json);
    	}
    }
	public int getEquation() {
		return equation;
	}
	public void setEquation(int equation) {
		this.equation = equation;
	}    
    
}
