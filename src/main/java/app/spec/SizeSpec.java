package app.spec;

public class SizeSpec {
	
	private String attribute = null;
	private String transform    = null;
	private String range     = null;
	private String invert    = null;
	
	/**
	 * Constructor to build the size spec
	 */
	public SizeSpec() {
		
	}
	
	/**
	 * Sets the attribute
	 * @param attribute
	 * 
	 */
	
	public void setAttribute(String attribute){
		this.attribute = attribute;
	}
	
	/**
	 *  Sets the transform
	 *  
	 *  Recognized strings are: log, abs
	 *  
	 * @param transform
	 */
	public void setTransform(String transform) {
		this.transform = transform;
	}
	
	/** 
	 *  Sets the range
	 *  
	 * @param range
	 */
	public void setRange(String range) {
		this.range = range;
	}
	
	/**
	 * 
	 * @param invert
	 */
	public void setInvert(String invert) {
		this.invert = invert;
	}

	/** 
	 *  Serializes the size spec to a string.
	 *  
	 *  - ^i marks an inverted spec and
	 *  - the attribute value is shown as first parameter
	 *  
	 * @return
	 */
	@Override
	public String toString() {
		
		StringBuilder rep = new StringBuilder();
		rep.append(attribute);
		
		if (  "log".equals(transform) ) {
			rep.append("^l");
		}
		else if ("abs".equals(transform)) {
			rep.append("^a");
		}
		
		if("true".equals(invert)) {			
			rep.append("^i");
		}
		if(range!=null) {
			rep.append("^r");
			rep.append(range);
		}
		
		return rep.toString();
	}

}
