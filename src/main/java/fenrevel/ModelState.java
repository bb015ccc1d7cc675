/*
 * Bundles a hashtable, an item list, a counter and soft and hard limits.
 */
package fenrevel;

class ModelState {
  FastHashtable table;
  FastVector items;

  int counter;
  int softLimit=1000;
  int hardLimit=10000;

  ModelState() {
    table = new FastHashtable(41);
    items = new FastVector(20, 20);
    counter=0;
  }
}
