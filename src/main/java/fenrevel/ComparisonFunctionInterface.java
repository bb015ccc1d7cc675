/*
 * Declares a yes-or-no test over two arrays of values.
 */
package fenrevel;

public interface ComparisonFunctionInterface {
  public boolean compareValues(double[] values1, double[] values2);
}
