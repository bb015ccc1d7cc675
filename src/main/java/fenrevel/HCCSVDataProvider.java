package fenrevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

//------------------------------------------------------------------------------------------
public class HCCSVDataProvider implements DataProviderInterface 
{
  private BufferedReader reader = null;
  private String[] headers = null;
  private boolean debug;

  private final char DPI_DELIMITER = '\177';
  private char separator = ',';
  private Character delimiterChar = new Character(DPI_DELIMITER); 
  private String delimiterString = delimiterChar.toString();
    
  private int columnCount;
  private int attributeCount;
  //--------------------------------------------------------------------------------------
  public int init(URL docBase, URL dataBase, String docQueryStr)
  {
    String csvURLString = "applet/data/sample.csv";
    String SEPARATOR = null;
    boolean isGZIP = false;
    
    // If query string for the applet includes a URL string, use it.
    System.out.println("HCCSVDataProvider.init: passed info string = " + docQueryStr);
    // Only a query string starting with "applet" replaces the default path. Either way the path is
    // resolved against docBase in openReader.
    if( docQueryStr != null && docQueryStr.startsWith("applet") )
    {
      csvURLString = docQueryStr;
    }
    System.out.println("HCCSVDataProvider.init: using CSV_URL = " + csvURLString);

  
    String gzipFileString = null;
    if( gzipFileString != null )
    {
      csvURLString = gzipFileString;
      isGZIP = true;
    }
    if( SEPARATOR != null && SEPARATOR.length() == 1 )
      separator = SEPARATOR.charAt(0);
  
    try
    {
      reader = openReader(docBase, csvURLString, isGZIP);
      String rawHeaderRec = reader.readLine();

      headers = Statics.parseStrings(rawHeaderRec, separator);
      columnCount = headers.length;

      System.out.println("HCCSVDataProvider.init: read CSV header, setting csvColumnCount = " + columnCount);
      for(int c=0; c<columnCount; c++)
      {
        // A null from parseHeaderCell means an empty or blank cell. That column gets the delimiter
        // string as its header, so no attribute name will match it.
        String header = parseHeaderCell(headers[c]);

        if(header == null)
        {
          headers[c] = delimiterString;
          System.out.println("Warning: empty column header, column " + c + " will be screened");
        }
        else
        {
          // A header of the form "name|attr" keeps only the name. For example, "Sales|num" becomes
          // "Sales".
          int splitIndex = header.indexOf('|');
          if(splitIndex != -1)
          {
            String name;
            
            name = header.substring(0, splitIndex);
            headers[c] = name; // ignore the name|attr tuple attr part
          }
          else
          {	
            headers[c] = header;	
          }
        }	
        System.out.println("HCCSVDataProvider.init: csvColumnHeaders[" + c + "] = " + headers[c]);
      }
    }
    catch(Exception e)
    {
      // When gzipFileString is set, the error message reports that name rather than the CSV URL.
      String msg;
      
      if( isGZIP == false )
        msg = csvURLString;
      else
        msg = gzipFileString;
      
      System.err.println("HCCSVDataProvider: " +
                         "error getting data from '" + msg + "'");
      e.printStackTrace();
      return -1;
    }

    // success
    return 0;
  }
  //------------------------------------------------------------------------------------------
  public int publishCellAttributes(String[] dpiDataTypes)
  {
    // This method only logs warnings. It returns 0 whether or not names match.
    attributeCount = dpiDataTypes.length;
    System.out.println("publishCellAttributes: number of attributes = " + attributeCount);

    if(attributeCount != columnCount)
      System.out.println("Warning: dpiDataTypeCount is different than csvColumnCount");
  
    for(int a=0; a<attributeCount; a++)
    {
      // The a < columnCount guard keeps headers[a] in range when there are more attributes than
      // CSV columns.
      if(a < columnCount && dpiDataTypes[a].equalsIgnoreCase(headers[a]))
        System.out.println("publishCellAttributes: attribute name matches csv column header: " + dpiDataTypes[a]);
      else
        System.out.println("Warning: attribute name MISMATCH: " + dpiDataTypes[a]);
    }
    return 0;
  }
  //--------------------------------------------------------------------------------------
  // Invoked once for each row in data source.  Return the number of attributes successfully passed.
  public int loadCellData(String[] nextRecord)
  {
    String[] vals = new String[columnCount];
    int valCount = 0;
  
    try {
      String nextLine;
  
      // End of stream and a blank line both return -1, so reading stops at the first blank line.
      if((nextLine = reader.readLine()) == null)
        return -1;
  
      nextLine = nextLine.trim();
      if(nextLine.length() == 0)
        return -1;
          
      // parseRecord always fills exactly columnCount slots. Short rows are padded with nulls and
      // extra fields are dropped, so nextRecord must hold at least columnCount entries.
      valCount = parseRecord(nextLine, reader, vals, columnCount, separator);

      // here we need to return the values array from the parse routine
      for(int a=0; a<valCount; a++) 
      {
        nextRecord[a] = (String)vals[a];
      }
    }
    catch (IOException e)
    {
      System.out.println("catch: IOException while reading CSV datasource");
      e.printStackTrace();
      return -1;
    }
    catch (Exception e)
    {
      System.out.println("catch: other Exception while reading CSV datasource");
      e.printStackTrace();
      return -1;
    }
    
    // return number of values
    return valCount;
  }
  //---------------------------------------------------------------------------
  public void close()
  {
    // reader is still null if init failed before openReader returned.
    try{ if(reader != null) reader.close(); }
    catch(Exception e) { 
       System.out.println("HCCSVDataProvider: unable to close csv stream.");
    }
  }
  //-----------------------------------------------------------------------------------------------------
  private BufferedReader openReader(URL base, String csvURLString, boolean isGZIP) throws Exception
  {
    InputStream in;
    BufferedReader br;
    String CSV_ENCODING = null;
    
    if(debug) System.out.println("CSV_ENCODING = " + CSV_ENCODING);
  
    URL url = new URL(base, csvURLString);
    URLConnection connection = url.openConnection();
    in = connection.getInputStream();
    
    // Decompression wraps the raw stream before the reader is built, so character decoding sees
    // the inflated bytes.
    if(isGZIP == true)
      in = new GZIPInputStream(in);
  
    InputStreamReader isr;
    
    // CSV_ENCODING is null by default:
    if(CSV_ENCODING == null)
      isr = new InputStreamReader(in); //uses JVM's default encoding
    else
      isr = new InputStreamReader(in, CSV_ENCODING);
    
    if(debug) System.out.println("ENCODING USED = " + isr.getEncoding());
    br = new BufferedReader(isr);
    
    return br;
  }
  //--------------------------------------------------------------------------
  private int parseRecord(String firstLine, BufferedReader br, 
                          String[] rtnStrings, int rtnStringsCount, 
                          char separator) throws Exception
  {
    int pos = 0;
    int len = firstLine.length();

    int fieldCount;
    for(fieldCount=0; fieldCount < rtnStringsCount; fieldCount++)
    {
      StringBuffer field = new StringBuffer();
      boolean elementContainedQuotedString = false;
      boolean inQuotedField = false;
      boolean isTrimmable = true;

      while(true)
      {
        if(pos >= len) // crossing line boundary
        {
          // A quoted field may span lines. Each line break inside it is kept as "\n".
          if(inQuotedField) // look for multiline value for this element
          {
            firstLine = br.readLine(); // grab next line
            if(firstLine == null)
              throw new Exception("EOF before closing quote in record");

            len = firstLine.length();
            pos = 0;
            field.append( "\n" ); // multi-line fields should have newline                            
          }
          else
            break;    
        }

        // An empty continuation line leaves pos at len, so the loop goes round and reads the
        // following line.
        if(pos >= len) // empty continuation line, keep reading
          continue;

        char ch = firstLine.charAt(pos);

        if( inQuotedField == false &&
            ch == separator ) // reached end of value
          break;

        else if( inQuotedField == true &&
                 ch == '\042' &&
                 pos != (len-1) && // not at end of line
                 firstLine.charAt(pos + 1) == '\042' ) // there is a quote in the string
        {
          // if we aren't at the end of the line, we have a quote at pos, 
          // and the next character is a quote
          field.append( "\042" );
          // This skips the second quote of a doubled pair, so "" inside quotes yields a single
          // quote.
          pos++;
        }
        else if( inQuotedField == true &&
                 ch == '\042' ) // end of quoted field
        {
          inQuotedField = false;
          // Any text between a closing quote and the next separator is dropped.
          while(true) // skip everything up to the separator
          {
            pos++;
            if(pos >= len || firstLine.charAt(pos) == separator)
              break;
          }
          break;
        }
        else if( inQuotedField == false &&
                 ch == '\042' ) // we found a quote within a field.
        {
          // A quote seen outside a quoted field opens one, even partway through a field. Quoted
          // fields are never trimmed, so an empty quoted field stays "" rather than null.
          elementContainedQuotedString = true;
          inQuotedField = true;
          isTrimmable = false;
        }
        else
        {  
          // Leading whitespace is skipped until the first non-blank character. After that,
          // everything including inner and trailing spaces is appended; trailing spaces are
          // trimmed later.
          if( elementContainedQuotedString ||
              inQuotedField ||
              !Character.isWhitespace(ch) )
          {
            elementContainedQuotedString = true;
            field.append(ch);
          }
          // skip preceding whitespace for unquoted fields
        }
        pos++;
      }

      rtnStrings[fieldCount] = field.toString();
      if(isTrimmable) // trim string
      {
        rtnStrings[fieldCount] = rtnStrings[fieldCount].trim();
        if(rtnStrings[fieldCount].length() == 0) // empty field
          rtnStrings[fieldCount] = null;
      }
      // This steps past the separator that ended the field.
      pos++;
    }
    return fieldCount;
  }
  //--------------------------------------------------------------------------

  private String parseHeaderCell(String header) 
                                   throws Exception
  {
    if(header == null)
      return( null );
     
    if(header.length() == 0)
      return( null );

    int pos = 0;
    int len = header.length();
    
    StringBuffer field = new StringBuffer();
    boolean elementContainedQuotedString = false;
    boolean inQuotedField = false;
    boolean isTrimmable = true;
    
    while(true)
    {
      if(pos >= len) // reached end of header
      {
        if(inQuotedField) // quote was never closed
          throw new Exception("End of string before closing quote");
        else
          break;
      }
      
      char ch = header.charAt(pos);
      
      if( inQuotedField == true &&
          ch == '\042' &&
          pos != (len-1) && // not at end of line
          header.charAt(pos + 1) == '\042' ) // there is a quote in the string
      {
        // if we aren't at the end of the line, we have a quote at pos, 
        // and the next character is a quote
        field.append( "\042" );
        pos++;
      }
      else if( inQuotedField == true &&
               ch == '\042' ) // end of quoted field
      {
        inQuotedField = false;
        while(true) // skip everything up to the separator
        {
          pos++;
          if(pos >= len || header.charAt(pos) == separator)
            break;
        }
        break;
      }
      else if( inQuotedField == false &&
               ch == '\042' ) // we found a quote within a field.
      {
        elementContainedQuotedString = true;
        inQuotedField = true;
        isTrimmable = false;
      }
      else
      {  
        if( elementContainedQuotedString ||
            inQuotedField ||
            !Character.isWhitespace(ch) )
        {
          elementContainedQuotedString = true;
          field.append(ch);
        }
        // skip preceding whitespace for unquoted fields
      }
      pos++;
    }

    String result = field.toString();
    if(isTrimmable) // trim string
    {
      result = result.trim();
      if(result.length() == 0)
        result = null;
    }
    
    return result;
  }
  //--------------------------------------------------------------------------
}
