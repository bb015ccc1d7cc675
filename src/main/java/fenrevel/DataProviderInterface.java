/*
 * Declares a data provider that is initialised from URLs, given attribute names and data lines,
 * and then closed.
 */
package fenrevel;

import java.net.URL;

public interface DataProviderInterface {
  public abstract int init(URL documentBase, URL codeBase, String dataURLstr);

  public abstract int publishCellAttributes(String[] attributeNames);

  public abstract int loadCellData(String[] lines);

  public abstract void close();
}
