/*
 * Compares dotted version numbers and hands parameter data to a parser class picked by version
 * number. meetsVersion and isAtLeast turn their inputs into int arrays and defer to
 * isVersionAtLeast, which compares them part by part. parseVersion builds a three-part array with
 * defaults, which versionToString expects. parseWithVersionParser keeps the loaded parser classes
 * in the singleton's cache, so each version's class is looked up by name once.
 */
package fenrevel;

import java.applet.Applet;

/**
 * Static methods for parsing version numbers.
 *	 @see Statics
 */


public class VersionManager {

    /** Cache to store parsers */
    private FastHashtable classCache = new FastHashtable( 7 );
    /**
     * While this initializer runs, instance is still null, so getInstance creates the single
     * VersionManager when the class loads.
     */
    private static VersionManager instance = getInstance();

    /**
	 * utility to test if the given versions are equal OR a > b
	 */
	public static boolean meetsVersion( String a, String b ) throws NumberFormatException {
		int[] aa = splitToInts(a, ".");
		int[] bb = splitToInts(b, ".");
		if( Statics.INSTRUMENT_LEVEL3 )
			System.out.println( "HCParserManager.meetsVersion(" + a + "," + b + ") = " + isVersionAtLeast( aa, bb ) );
	return isVersionAtLeast( aa, bb );
	}

	/**
	 * tests if version a is equal to or greater than version b
	 */
	public static boolean isVersionAtLeast( int[] a, int[] b ){
			if( ( a == null ) || ( b == null ) || (a.length < 1) || (b.length < 1) )
				return false;
			// The first differing part decides the result; for example, {2,1} against {1,9}
			// returns true at index 0.
			int s = Math.min( a.length, b.length );
			for( int i = 0; i < s; i++ ) {
				if( a[i] < b[i] ) {
					return false;
				} else if( a[i] > b[i] ) {
					return true;
				}
			}
			if( Statics.INSTRUMENT_LEVEL3 ) {
				System.out.println( "HTMLver.length" + a.length + "ver.length" + b.length );
			}
			// When every shared part is equal, the shorter array loses, so {1,2} is not at least
			// {1,2,0}.
			if( a.length < b.length ) return false;
			return true;
	}

	private static int[] splitToInts(String s, String pattern) throws NumberFormatException{
		if( (s != null ) && (pattern != null ) && ( s.length() >= 1 ) && ( pattern.length() >= 1 ) ) {
			int[] i;
			String[] st = Statics.parseStrings(s,pattern);
			i = new int[st.length];
			for( int j = 0; j < i.length; j++ ) {
				// Any non-numeric part throws NumberFormatException, which meetsVersion passes on
				// to its caller.
				i[j] = new Integer(st[j]).intValue();
			}
			return i;
		}
		return null;
	}

	public static boolean isAtLeast( int[] verInts, double number ){
		if( Statics.INSTRUMENT_LEVEL3 ) {
		System.out.println(verInts[0] +">"+ number+"::"+(verInts[0] > number));
		System.out.println(verInts[0]+"=="+((int)number)+"&&"+
			verInts[1]+">="+(number)+"%1"+"::"+(verInts[0]==((int)number)&&verInts[1]>=number%1));
		System.out.println( "Got it ::"+(verInts[0]>number||verInts[0]==((int)number)&&verInts[1]>=number%1) );
		}
		// The double becomes its decimal text, so 4.0 gives "4.0" and {4,0}; against {3,5,1} the
		// result is false at index 0.
		return isVersionAtLeast( verInts, splitToInts( String.valueOf( number ), "." ) );
	}

	public static String versionToString( int[] verInts ) {
		return (verInts[0]+"."+verInts[1]+"."+verInts[2]);
	}

	public static int[] parseVersion( String s ){
		// Parts that are missing keep these defaults, so "5" gives {5,0,0}; on a parse error,
		// parts already read stay set and the 3.5 rule is skipped.
		int[] verInts = { 3, 0, 0 };
		if( s == null ) return verInts;
		try{
		String[] st = Statics.parseStrings(s,".");
		verInts[0]=Integer.parseInt(st[0]);
		if( st.length > 1 ) {
			verInts[1]=Integer.parseInt(st[1]);
			if( st.length == 3 )
				verInts[2]=Integer.parseInt(st[2]);
		}
		// version 3.5 is treated as 4.0
		if (verInts[0] == 3 && verInts[1] == 5 ) {
			verInts[0] = 4;
			verInts[1] = 0;
		}
		}catch(Exception e){
			System.err.println( "ERROR: invalid HCVersion: " + s );
		}
	return verInts;
	}

    // Parser classes are looked up in a cache hashtable so repeated
    // creation is quicker.
    
    public static String parseWithVersionParser( double version, String data, Object target, Applet applet ) {
        String msg = null;
        
        try {
            
            // The cache key keeps the dot: version 4.0 maps "HCParser4.0" to the class
            // fenrevel.HCParser4_0.
            String parserName = "HCParser" + version;
            Class c = ( Class ) instance.classCache.get( parserName );

            if( c == null ) {
                c = Class.forName( "fenrevel." + parserName.replace( '.', '_' ) );
                instance.classCache.put( parserName, c );
            }

            // Each call makes a fresh parser. A missing class, a failed cast or a parse exception
            // all go to the catch and return null.
            HCParserInterface parser = ( HCParserInterface ) c.newInstance();
            
            msg = parser.parse( data, target, applet );
            
        } catch( Exception e ) {

            System.err.println(
                "\n" + "***************************" +
                "\n" + 
                "\n" + "You need the ver" + version + " parameter parser to view this Honeycomb." +
                "\n" + "Please upgrade your webpage to meet newer specs, or contact Northwind Software for assistance." +
                "\n" + 
                "\n" + "***************************" + 
                "\n" );

            e.printStackTrace();
            return null;
        }

        return msg;
    }
    
    /**
     * Get/create singleton instance of the version manager.
     */
    private static synchronized VersionManager getInstance() {
        return (instance != null) ? instance : new VersionManager();
    }

    
    /**
     * Protected constructor. Use {@link #getInstance()} to get singleton instance.
     */
    protected VersionManager() {
    }

    
}
