package fenrevel;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An attribute holding several comma separated values per node.  The value
 * used is selected by an index stored on the applet's blackboard.
 * <p>
 * Value types are DATE (converted to Julian dates), TEXT, and other (implied numeric).
 *
 * @see Statics#toJulianDate
 */
public class MultiValueAttribute extends ComputationalAttribute {
    FastHashtable indexByName;  // maps strings keys to Integer indexes
    DataType info;
    String[] labels;        // for text values
    double[] values;        // numerics
    int currentIndex=-1;

    public void init(String attrName, String paramSpec, FastHashtable forNodes,
                     HCDataInterface appletDataInterface) {
        String[] params=Statics.parseStrings(paramSpec, ';');
        info=new DataType();

        // check if some 'initial' filter values have been defined
        String initialSpec=appletDataInterface.getAppletParameter("tm.initial."+ALL_MVAS_KEY);
        if(initialSpec!=null)
            appletDataInterface.getBlackboard().put(ALL_MVAS_KEY, initialSpec);
        initialSpec=appletDataInterface.getAppletParameter("tm.initial."+"MVA_"+attrName);
        if(initialSpec!=null)
            appletDataInterface.getBlackboard().put("MVA_"+attrName, initialSpec);

        if(params[0].startsWith("DATE")) {  // dateTimeAttribute=MM/dd/yyyy HH:mm:ss
            info.type=1;
            info.dateFormat=new SimpleDateFormat(params[0].substring(5));
        }
        else if(params[0].startsWith("TEXT")) {
            info.type=3;
        }
        else // default to numeric
            info.type=0;

        // further params name the values and map them to their indexes
        if(params.length>1)
            indexByName=new FastHashtable(51);
        for(int i=1; i<params.length; i++)
            indexByName.put(params[i], new Integer(i-1));
    }

    /**
     * Parses the comma separated values into a new instance.  Dates are
     * converted to Julian dates, and text values are numbered in order
     * of first appearance using the given table.
     */
    public ComputationalAttribute getAttributeInstance(String csvSep, FastHashtable blackboard) throws Exception {
        MultiValueAttribute newAttr=new MultiValueAttribute();
        newAttr.indexByName=indexByName;
        newAttr.info=info;
        String[] valStrs=Statics.parseStrings(csvSep, ',');
        newAttr.values=new double[valStrs.length];
        if(info.type!=0)
            newAttr.labels=valStrs;
        for(int i=0; i<valStrs.length; i++) {
            if(valStrs[i].length()==0)
                valStrs[i]=null;
            if(valStrs[i]==null)    // leave a hole when missing data
                newAttr.values[i]=Double.NEGATIVE_INFINITY;
            else
                try { // convert string to number
                    if(info.type==3 && blackboard!=null) {
                        Number idx=(Number)blackboard.get(valStrs[i]);
                        if(idx==null) {
                            blackboard.put(valStrs[i], new Integer(info.occurrences));
                            newAttr.values[i]=(double)info.occurrences++;
                        }
                        else
                            newAttr.values[i]=idx.doubleValue();
                    }
                    else {
                        if(info.type==1) {
                            Date d=info.dateFormat.parse(valStrs[i]);
                            newAttr.values[i]=Statics.toJulianDate(d);
                        }
                        else if(info.type==0)
                            // supported forms --> 123 or h7D3 (hex)
                            newAttr.values[i]=parseNumber(valStrs[i]);

                        // record the values seen
                        if(blackboard!=null && newAttr.values[i]!=Double.NEGATIVE_INFINITY) {
                            if(!blackboard.containsKey(valStrs[i]))
                                blackboard.put(valStrs[i],new Double(newAttr.values[i]));
                            info.occurrences++;
                        }
                    }
                }catch(Exception e) {
                    throw new Exception("can't parse MultiValueAttribute arg: "
                         + "'"+valStrs[i]+"' in "+csvSep+": "+e);
                }
       }
       return newAttr;
    }

    /**
     * Converts a string that represents a number to a double.
     * The format can be either base 10 or it begins with "h" for
     * a hexadecimal number.
     */
    protected double parseNumber(String in) {
        double res;
        try {
            if(in.charAt(0)=='h')  // hex
                res=Integer.parseInt(in.substring(1), 16);
            else
                // strip off any non-numeric characters
                res=Double.valueOf(Statics.stripNonNumeric(in));
        }
        catch(Exception ex) {
            res=Double.NEGATIVE_INFINITY;
        }
        return res;
    }

    /**
     * Looks up the selected index on the applet's blackboard, for this
     * attribute or else for all multi-value attributes, and returns the
     * value at that index.
     */
    static final String ALL_MVAS_KEY="MVA___ALL_MVAS__";  // blackboard key selecting the index for all MVAs
    public double computeValue(String attrName, NodeInterface n, HCDataInterface ctx,
                               FastHashtable table) {
        FastHashtable blackboard=ctx.getBlackboard();

        // if some 'filter value' is specified for this attribute, use it
        Object o=blackboard.get("MVA_"+attrName);
        if(o==null)
            o=blackboard.get(ALL_MVAS_KEY);
        currentIndex=-1;
        if(o==null)
            return Double.NEGATIVE_INFINITY;
        Integer i = indexByName ==null ? new Integer((String)o) : (Integer)indexByName.get(o);
        if(i==null)
            return Double.NEGATIVE_INFINITY;
        if(i.intValue()>=0 && i.intValue()<values.length) {
            if(Double.isInfinite(values[i.intValue()]))
                return Double.NEGATIVE_INFINITY;
            currentIndex=i.intValue();
            return values[i.intValue()];
        }
        System.err.println("ERROR: MultiValueAttrib '"+attrName+"' in node '"
            +n.getData("TITLE")+"' doesn't have "
            +(i.intValue()+1)+" data values");
        return Double.NEGATIVE_INFINITY;
    }

    public String toString() {
        if(currentIndex==-1) return null;
        if(info.type==0)
            return String.valueOf(values[currentIndex]);
        return labels[currentIndex];
    }
    
    public Object getAllValues(String attrName, NodeInterface n, HCDataInterface ctx) {
        if(info.type==3)
            return labels.clone();
        else
            return values.clone();
    }
    
    public int getCurrentIndex() {
      return currentIndex;
    }
}
