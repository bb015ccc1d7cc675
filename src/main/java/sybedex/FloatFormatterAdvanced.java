package sybedex;

import fenrevel.HCDataInterface;
import fenrevel.NodeInterface;

/**
 * Extending the FloatFormatter class so that using this we
 * could print a Float value and a suffix after that.
 * For example; FPC 87.23% (average %)
 * Now here FPC and % (average %) are the prefix and suffix strings
 * and 87.23 is a float value to be extracted from the node.
 * This can be done because in the super class (FloatFormatter)
 * setData(data, prepend, append) does the job of formatting a float
 * value and prepending and appending outer elements (prefix and
 * suffix strings).
 * If the node has no value for the datakey, its data for the datakey
 * is used instead.
 */

public class FloatFormatterAdvanced extends FloatFormatter {

    /** Construct a default FloatFormatter. This sets prefix and suffix to "". */
    public FloatFormatterAdvanced() {
        super();
    }

    /** Constructor to specify default behaviour, still require dataKey or mousedata tag to be present to show up.
      */

    public FloatFormatterAdvanced(String dataKey,String noDataMsg){
        super(dataKey,noDataMsg);
    }

    @Override
    public void setData(String theData){
        try{
            if(theData == null){
                super.setData(prefix + " " + noDataMessage);
            } else{
                double myData = Double.valueOf(theData).doubleValue();
                setData(myData,prefix,suffix);
            }
        }catch(Exception e){
            super.setData(prefix + " " + theData);
        }
    }

    /*
     *  For fetching prefix and suffix values.
     */
    private String getStringData(NodeInterface source,String key,String defVal) {
        if (tagName != null) {
            Object obj = source.getData(tagName + key);
            if (obj != null) {
                return obj.toString();
            }
        }
        return defVal;
    }

    @Override
    public void setData(NodeInterface node,HCDataInterface source){
        int i;
        // Handles the no datakey case.
        if ((dataKey==null || dataKey.length() == 0) && layoutParts != null) {

          // Let the super handle everything but the new prefix / suffix.
          return;
        }

        // Intercept real nodes and use them as this should always be the case
        if ((i=node.getValueIndex(dataKey)) != -1) {
           super.setData(node, source);
        } else if (node != null) {
            Object data = node.getData(dataKey);
            if(data == null || !(data instanceof Double)) {
                if(data != null) {
                    this.setData(data.toString());
                    return;
                }
            } else {
                double mydata = ((Double)data).doubleValue();
                if (mydata != Double.NEGATIVE_INFINITY) {
                    super.setData(mydata,getStringData(node,".prefix",prefix),getStringData(node,".suffix",suffix));
                    return;
                }
            }
            super.setData(prefix + " " + noDataMessage);
        } else {
            super.setData(prefix + " " + noDataMessage);
        }
    }
}
