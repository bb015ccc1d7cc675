/*
 * Computes one aggregate (min, max, mode, mean, median, variance, stdev, leaf count or sum) of a
 * per-leaf value and stores it as named data on each group node of a hierarchy. init parses the
 * operation and options, prepare captures the root, and run dispatches to a recursive routine, so
 * init and prepare must both precede run. Each routine first puts the working string on a node,
 * recurses into group children, and then replaces the string with a Double result or removes it.
 * Double.NEGATIVE_INFINITY marks a missing value throughout. Mode and median gather every leaf
 * value under a node into one array and sort it with a partial quicksort.
 */
package fenrevel;

import java.math.BigDecimal;
import java.util.Date;

//-----------------------------------------------------------------------
// Operates on the entire hierarchy.
//-----------------------------------------------------------------------

public class BasicAggregates extends DynamicDataFunction { 

  /**
   * Holds params[1], matched exactly (case-sensitive) in run; an unrecognized name makes run do
   * nothing.
   */
  String operation = null;
  String sourceName = null;
  String outputName = null;
  String label = null;
  /**
   * Stays -1 when no source is given or it cannot be found, and every value-based routine then
   * returns at once without writing data.
   */
  int valueIndex = -1;
  /**
   * Lets mode and median count missing values as ordinary data.
   */
  boolean includeNoValue = false;
  /**
   * Set by prepare; run dereferences it, so prepare must come first.
   */
  NodeInterface root = null;
  
  private static final int MEAN = 1;
  private static final int MODE = 2;
  private static final int MEDIAN = 3;
  private static final int VARIANCE = 4;
  private static final int STDEV = 5;
  
  //for calculating the median and mode, when the list gets too small, stop
  //partitioning and use insertion sort.
  private static final int SMALL_SAMPLE_LIMIT = 8;
  
  @Override
  public void prepare(HCDataInterface data) {
    root = data.getRoot();
  }
  
  @Override
  public void run() {
    Date start = new Date();
    
    // statusMessage is the working string that each visited node shows until its result is
    // written.
    if(operation.equals("min")) computeMin(root,valueIndex,outputName,statusMessage);
    else if(operation.equals("max")) computeMax(root,valueIndex,outputName,statusMessage);
    else if(operation.equals("mode")) computeMode(root,valueIndex,outputName,statusMessage,includeNoValue);
    else if(operation.equals("mean")) computeMean(root,valueIndex,outputName,statusMessage);
    else if(operation.equals("median")) computeMedian(root,valueIndex,outputName,statusMessage,includeNoValue);
    else if(operation.equals("variance")) computeVariance(root,valueIndex,outputName,statusMessage);
    else if(operation.equals("stdev")) computeStdev(root,valueIndex,outputName,statusMessage);
    else if(operation.equals("count")) countLeaves(root,outputName);
    else if(operation.equals("sum")) computeSum(root,valueIndex,outputName,statusMessage);
    
    long elapsed = (new Date()).getTime() - start.getTime();
  }
  
  @Override
  public String[] getSourceDataNames() {
    final String[] retAr = { sourceName};
    // Yields null rather than a one-element array holding null when no source was named.
    return sourceName == null ? null : retAr;
  }
  
  @Override
  public void init(String name, String[] params, HCDataInterface data) {
  
    // name   - name of the output.
    // params[1] - the operation:
    //             min|max|mode|mean|median|variance|stdev|count|sum
    // params[2] - name of the source value (optional)
    // params[3..] - tag=value pairs; recognized tags are:
    //             includeNoValue=true|false
    //             workingString=aWorkingString

    operation = params[1].trim();

    // params[0] is never read; the output name arrives separately as name.
    if(params.length > 2) {
      sourceName = params[2];
      valueIndex = data.getValueIndex(params[2]);
      // The error is only printed, and setup continues with the negative index.
      if(valueIndex<0) {
        System.err.println("ERROR: in BasicAggregates - can't find value_name "+params[2]);
      }
    }

    this.outputName = name;

    for(int i=3;i<params.length;i++) {
      String s = params[i].trim();
      int index = s.indexOf('=');
      // A parameter without '=' gives index -1, so val becomes the whole string and
      // substring(0,-1) throws.
      String val = s.substring(index+1);
      String tag = s.substring(0,index);
    
      if(tag.equalsIgnoreCase("includeNoValue"))
        includeNoValue = val.equalsIgnoreCase("true");
      else if(tag.equalsIgnoreCase("workingString"))
        statusMessage = val;
    }
  }

  public static String[] introspect() {
    return null;
  }

  //----------------------------------------------------------------------------------------


  private static void computeMin(NodeInterface  hn, int index, String result_name, String working_str) {
    computeExtreme(hn, index, result_name, working_str, true);
  }
  
  private static void computeMax(NodeInterface hn, int index, String result_name, String working_str) {
    computeExtreme(hn, index, result_name, working_str, false);
  }

  private static void computeMean(NodeInterface hn, int index, String result_name, String working_str) {
    computeStatistic(hn, index, result_name, working_str, MEAN, false);
  }
  
  private static void computeMode(NodeInterface hn, int index, String result_name, String working_str, boolean includeNoData) {
    computeStatistic(hn, index, result_name, working_str, MODE, includeNoData);
  }

  private static void computeMedian(NodeInterface hn, int index, String result_name, String working_str, boolean includeNoData) {
    computeStatistic(hn, index, result_name, working_str, MEDIAN, includeNoData);
  }

  private static void computeVariance(NodeInterface hn, int index, String result_name, String working_str) {
    computeStatistic(hn, index, result_name, working_str, VARIANCE, false);
  }

	private static void computeStdev(NodeInterface hn, int index, String result_name, String working_str) {
	  computeStatistic(hn, index, result_name, working_str, STDEV, false);
	}
	
	private static void countLeaves(NodeInterface hn, String result_name) {
	  putLeafCounts(hn, result_name);
	}
	
	private static void computeSum(NodeInterface hn, int index, String result_name,
	    String best_str) {
	  accumulateSum(hn, index, result_name, best_str);
	}
	
  private static void accumulateSum(NodeInterface tn,
      int index,
      String result_name,
      String working_str) {

    // Adding goes through BigDecimal built from each value's decimal string, so 0.1 and 0.2 total
    // 0.3 rather than 0.30000000000000004.
    if(index<0) return;

    tn.putData(result_name,working_str);

    NodeInterface[] children = tn.getChildren();
    // A node without children holds no aggregate of its own, so the placeholder string is taken
    // back off.
    if(children == null || children.length == 0) {
      tn.removeData(result_name);
      return;
    }
    
    
    boolean andAboveNodes = false;
    // Only the first child is checked; all siblings are assumed to be the same kind, groups or
    // leaves.
    if(children[0].isGroup()) andAboveNodes = true;

    double values;
    BigDecimal total = null;
    
    for(int i=0;i<children.length;i++) {
      if(andAboveNodes) {
        accumulateSum(children[i],index,result_name,working_str);
       
        // A child whose result was removed or is not a Double fails the cast or unboxing and is
        // treated as missing.
        try {
          values 
            = ((Double)children[i].getData(result_name)).doubleValue();
        } catch (Exception e) {
          values = Double.NEGATIVE_INFINITY;
        }
          
      } else {
        values = children[i].getValue(index);
      }          
      if (values != Double.NEGATIVE_INFINITY) {
        if(total==null) {
          total = new BigDecimal(String.valueOf(values));
        } else {
          total = total.add(new BigDecimal(String.valueOf(values)));
        }
      }
      // The first auto-group child is added and then the loop stops, so later siblings are not
      // summed.
      if (children[i].isAutoGroup()) break;      
    }

    // total stays null when every child was missing, so no sum is stored instead of storing zero.
    if(total == null ) {
      tn.removeData(result_name);
    } else {
      tn.putData(result_name,new Double(total.doubleValue()));
    }
  }
  
  private static void putLeafCounts(NodeInterface hn, String result_name) {
    // Every visited node gets its own count, but recursion only continues into group children, so
    // leaves are never given one.
    hn.putData(result_name,new Double(hn.getLeafCount()));
    
    NodeInterface[] children;
    children = hn.getChildren();
    if(children != null && children.length > 0 && children[0].isGroup()) {
      for(int i=0;i<children.length;i++)
        putLeafCounts(children[i],result_name);
    }
  }
  
	private static void computeExtreme(
	    NodeInterface tn,
	    int index,
	    String result_name,
	    String working_str,
	    boolean min) {

	  if(index<0) return;

	  tn.putData(result_name,working_str);

    NodeInterface[] children = tn.getChildren();
	  if(children == null || children.length == 0) {
	    tn.removeData(result_name);
	    return;
	  }

	  // NEGATIVE_INFINITY here means nothing found yet, which is why the condition below takes the
	  // first valid value.
	  double best = Double.NEGATIVE_INFINITY;
	  boolean andAboveNodes = false;
	  if(children[0].isGroup()) andAboveNodes = true;

	  double values;

	  for(int i=0;i<children.length;i++) {
	    if(andAboveNodes) {
	      computeExtreme(children[i],index,result_name,working_str,min);

	      try {
	        values 
	          = ((Double)children[i].getData(result_name)).doubleValue();
	      } catch (Exception e) {
	        values = Double.NEGATIVE_INFINITY;
	      }
        
	      
	    } else {
	      values = children[i].getValue(index);
	    }      

	    if(	values != Double.NEGATIVE_INFINITY
	       && (	(min && values<best)
	                || (!min && values>best)
	                || best == Double.NEGATIVE_INFINITY) ) {	      
	      best = values;
      }

      // Stops after the first auto-group child, matching the sum routine.
      if (children[i].isAutoGroup()) break;
    }

    if(best == Double.NEGATIVE_INFINITY ) {
      tn.removeData(result_name);
    } else {
      tn.putData(result_name,new Double(best));
    }
  }
  
  
  private static void computeStatistic(
      NodeInterface nodeInt,
      int valueIndex,
      String dataName,
      String workingString,
      int operation,
      boolean includeNoValue) {
    
    if(valueIndex<0) return;

    nodeInt.putData(dataName,workingString);

    NodeInterface[] children = nodeInt.getChildren();
    if(children == null || children.length == 0) {
      nodeInt.removeData(dataName);
      return;
    }

    double best = Double.NEGATIVE_INFINITY;

    boolean andAboveNodes = false;

    if(children[0].isGroup()) andAboveNodes = true;
    
    int count = 0;
        
    // Sized by leaf count, the most values that can be gathered under this node.
    double[] dataAr = new double[nodeInt.getLeafCount()];
    
    for(int i=0;i<children.length;i++) {
    
      
      if(andAboveNodes) {
        // group statistic
        computeStatistic(children[i], valueIndex, dataName, workingString, operation, includeNoValue);
        // After this child's own statistic is computed, its leaves are copied in to build the
        // parent's sample.
        count = collectValues(dataAr,count,children[i],valueIndex);
        if(children[i].isAutoGroup()) break;
      } else {
        // leaf statistic
        dataAr[count++] = children[i].getValue(valueIndex);
      }
    }
    
    switch(operation) {
      case MEAN:
        double[] dAr = new double[2];
        // dAr is declared in this case and reused by the later cases, since a switch shares one
        // scope.
        computeMeanAndVariance(dataAr, dAr, true);
        best = dAr[1];
        break;
      case MODE:
        best = modeOf(dataAr,dataAr.length,includeNoValue);
        break;
      case MEDIAN:
        best = medianOf(dataAr,dataAr.length,includeNoValue);
        break;
      case VARIANCE:
        dAr = new double[2];
        computeMeanAndVariance(dataAr, dAr, false);
        best = dAr[0];
        break;
      case STDEV:
        dAr = new double[2];
        computeMeanAndVariance(dataAr, dAr, false);
        // Without this check a missing variance would feed NEGATIVE_INFINITY to sqrt and give NaN,
        // which would be stored as a result.
        if (dAr[0] != Double.NEGATIVE_INFINITY) {
          best = Math.sqrt(dAr[0]);
        }
        break;
    }

    if(best == Double.NEGATIVE_INFINITY) {
      nodeInt.removeData(dataName);
    } else {
      nodeInt.putData(dataName,new Double(best));
    }
  }


  //------------- <Helper functions for statistics > -----------------------

  private static void computeMeanAndVariance(double[] dataAr, double[] dAr, boolean meanOnly) {
    
    // dAr[0] is used for the variance.
    // dAr[1] is used for the mean.
    
    if(dataAr.length < 2) {
      // One value gives a mean equal to that value, which may itself be the missing marker, and no
      // variance.
      dAr[0] = Double.NEGATIVE_INFINITY;
      dAr[1] = Double.NEGATIVE_INFINITY;
      if(dataAr.length == 1) {
        dAr[1] = dataAr[0];
      }
      return;
    }
    
    int idx = nextValidIndex(-1, dataAr);
    int idx2 = nextValidIndex(idx, dataAr);
    
    // Fewer than two valid values leaves the variance missing, and the mean is the single valid
    // value if there is one.
    if(idx2 == -1) {
      dAr[0] = Double.NEGATIVE_INFINITY;
      dAr[1] = Double.NEGATIVE_INFINITY;
      if(idx != -1) {
        dAr[1] = dataAr[idx];
      }
      return;
    }
    
    
    double n = 2;
    // Seeds the running sample variance with the first two values: for 1 and 3 the mean is 2, tmp
    // is 1 and the variance is 2*1*1 = 2.
    dAr[1] = (dataAr[idx]+dataAr[idx2])/2.0;
    double tmp = dataAr[idx2]-dAr[1];
    dAr[0] = n * tmp * tmp;
    
    // start one after the current index;
    for(int i = idx2+1;i<dataAr.length;i++) {
      if(dataAr[i] == Double.NEGATIVE_INFINITY) {
        continue;
      }
      n = n + 1.0;
      // Welford-style update: adding 5 to {1,3} makes n=3, mean=(2*2+5)/3=3, tmp=2 and
      // variance=(1*2+3*4/2)/2=4, the sample variance of {1,3,5}.
      dAr[1] = ((n-1.0)*dAr[1] + dataAr[i])/n;
      tmp = dataAr[i] - dAr[1];
      dAr[0] = ((n-2.0)*dAr[0] + n*tmp*tmp/(n-1.0))/(n-1.0);
    }
  }
  
  /**
   * Returns the first index after the given one whose value is not missing, or -1 when none
   * remains.
   */
  private static int nextValidIndex(int index, double[] data) {
    do { 
      index++;
    } while(index<data.length && data[index] == Double.NEGATIVE_INFINITY);
    
    if(index == data.length) {
      return -1;
    }
    
    return index;
  }

	private static int collectValues(double[] data, int count,
	    NodeInterface leaf, int index) {
	    
    boolean topLevel = false;
	  NodeInterface[] c = leaf.getChildren();
	  // Reads c[0] without checking, so the node passed in must have at least one child.
	  if(c[0].isGroup()) topLevel = true;
	  
	  for(int i=0;i<c.length;i++) {
	    if(topLevel) {
        // Auto-group nodes are skipped here, so their leaves are not added to the parent's sample.
        if(c[i].isAutoGroup()) continue;
	      count = collectValues(data, count, c[i], index);
	    } else {
	      data[count++] = c[i].getValue(index);
	    }
	  }
	  return count;
	}
	
	private static double modeOf(double[] data, int length, boolean includeNoData) {
	  // With quit false the whole array is sorted ascending, so missing values come first and
	  // equal values sit in runs.
	  quickSelect(data, 0, length-1, (length)/2, false);
		double pos = data[0];
		int posCount = 0;
		double neg = data[0];
		int negCount = 0;
		
		for(int i=0;i<length;i++) {
		  // neg is the run being counted and pos the longest run so far; for [1,2,2,3] pos becomes
		  // 1, then 2 with count 2, and 3 never beats it.
		  if(data[i] == neg) {
			negCount++;
		  } else if(negCount > posCount || (!includeNoData && pos == Double.NEGATIVE_INFINITY)) {
			pos = neg;
			posCount = negCount;
			neg = data[i];
			negCount = 1;
		  } else {
		    neg = data[i];
  		  negCount = 1;
		  }
		}

		// the last run of equal values has not been compared yet
		if(negCount > posCount || (!includeNoData && pos == Double.NEGATIVE_INFINITY)) {
		  pos = neg;
		}

		return pos;
	}

  private static double medianOf(double[] data, int length, boolean includeNoData) {
    int mid = (int)Math.floor(((double)length)/2d);
    // Sorting fully (quit false) keeps missing values together at the front so they can be
    // skipped.
    quickSelect(data, 0, length-1, mid, false);
    int first = 0;
    while(!includeNoData && first < length-1 && data[first] == Double.NEGATIVE_INFINITY) first++;
    // The median is taken over data[first..length-1]: with length 5 and first 1, mid is 3 and
    // data[2] and data[3] are averaged.
    mid = first + (length-first)/2;
    if((length-first) % 2 != 0) {
      return data[mid];
    } else {
      return (data[mid-1]+data[mid])/2.0;
    }
  }
  
  
  /*-----------------------------------------------------
   * Partial quicksort. With quit set, only the partitions
   * needed to put position 'order' in place are sorted;
   * otherwise the whole range is sorted. Small ranges are
   * finished with insertion sort.
   *-----------------------------------------------------*/
  
  private static void quickSelect(double[] vals, int start, int end, int order,
      boolean quit) {
    // Only ranges of at least nine elements are partitioned; shorter ones go to insertion sort.
    if(start + SMALL_SAMPLE_LIMIT <= end) {
      double pivot = choosePivot(vals,start,end); // pivot is stored at end-1
      int lo = start;
      int hi = end - 1;
      // choosePivot leaves vals[start] <= pivot and vals[end] >= pivot, which stop both scans
      // without bounds checks.
      while(true) {
        while(vals[++lo] < pivot);
        while(vals[--hi] > pivot);
        if(lo >= hi) break;
        swap(vals,lo,hi);
      }
    
      // restore the pivot.
      swap(vals,lo,end-1);
      // With quit set, only the side holding position order is recursed into; without it both
      // sides are sorted.
      if(!quit || lo > order  )
        // sort the lower partition.
        quickSelect(vals,start,lo-1,order,quit);
      
      if(quit && lo >= order) {
        return;
      }
      // sort the upper partition.
      quickSelect(vals,lo+1,end, order,quit);
      
    } else {
      // use insertion sort because we are on a small list.
      insertionSort(vals,start,end);
    }
  }
  
  /**
   * Median of three: after the swaps vals[lo] <= vals[mid] <= vals[hi], and the median is parked
   * at hi-1.
   */
  private static double choosePivot(double[] vals, int lo, int hi) {
     // Sort the low, midpoint and high values, then take the midpoint
     // call 'swap' in order to make sure that vals[lo]<=partition<=vals[hi].
     // then swap partition to vals[hi-1].
     int mid = (lo+hi)/2;
     if(vals[mid]<vals[lo]) swap(vals,lo,mid);
     if(vals[hi]<vals[lo]) swap(vals,lo,hi);
     if(vals[hi]<vals[mid]) swap(vals,mid,hi);
     swap(vals,mid,hi-1); // vals[hi-1] now contains the pivot.
     return vals[hi-1];
   }
   
   private static void swap(double[] vals, int p1, int p2) {
     double tmp = vals[p1];
     vals[p1] = vals[p2];
     vals[p2] = tmp;
   }
   
   /**
    * Sorts vals[lo..hi] inclusive in place, shifting larger elements right until tmp fits.
    */
   private static void insertionSort(double[] vals, int lo, int hi) {
     int j;
     double tmp;
     for(int i = lo+1;i<=hi;i++) {
       tmp = vals[i];
       for(j=i;j>lo && tmp<vals[j-1];j--) {
         vals[j] = vals[j-1];
       }
       vals[j] = tmp;
     }
   }
}
