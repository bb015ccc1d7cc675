/*
 * Walks a hash table's bucket array from the last bucket down to the first, returning the key
 * (first) or the value (second) of each Pair held in each bucket's FastVector. hasMoreElements and
 * nextElement share the bucket and entry cursors, so either call may step to the next bucket.
 */
package fenrevel;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class HashtableEnumerator implements Enumeration {
  boolean useKeys;
  int bucketIndex;
  int entryIndex;
  FastVector[] buckets;

  HashtableEnumerator(FastVector[] buckets, boolean keysNotValues) {
    this.buckets = buckets;
    this.useKeys = keysNotValues;
    // Starts past the end so the first post-decrement lands on the last bucket.
    this.bucketIndex = buckets.length;
    this.entryIndex = 0;
  }

  FastVector currentBucket=null;
  Pair currentEntry;
  public boolean hasMoreElements() {
    if(currentBucket!=null && entryIndex<currentBucket.size())
      return true;
    while(bucketIndex-->0) {
      // move to next bucket
      entryIndex=0;
      currentBucket = buckets[bucketIndex];
      if(currentBucket==null || currentBucket.size()<=0)
        continue;
      return true;
    }
    return false;
  }
  public Object nextElement() {
    if(currentBucket==null || entryIndex>=currentBucket.size()) {
      entryIndex=0;
      while(bucketIndex-->0 && ((currentBucket=buckets[bucketIndex])==null))
        ;
    }
    if(currentBucket!=null) {
      currentEntry = (Pair)currentBucket.elementAt(entryIndex++);
      return useKeys ? currentEntry.first : currentEntry.second;
    }
    throw new NoSuchElementException("FastHashtableEnumerator");
  }
}
