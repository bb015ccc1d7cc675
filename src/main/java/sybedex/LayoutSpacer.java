package sybedex;

public class LayoutSpacer {

  /**
   * Exactly one of isBreak and isSpace holds, since one is the negation of this flag; setBreak
   * also forces count to zero.
   */
  private boolean breakFlag;
  private int count;

  /**
   * A bare instance defaults to a space with count zero, because the fields start false and 0.
   */
  protected LayoutSpacer() {}

  public static LayoutSpacer createBreak() {
    LayoutSpacer breakSpace = new LayoutSpacer();
    breakSpace.setBreak();
    return breakSpace;
  }

  /**
   * Count is stored as given, so zero or negative values still yield a space.
   */
  public static LayoutSpacer createSpace(int count) {

    LayoutSpacer spaceFill = new LayoutSpacer();
    spaceFill.setSpace(count);
    return spaceFill;
  }

  protected void setBreak() {
    this.breakFlag = true;
    this.count = 0;
  }

  protected void setSpace(int count) {
    this.breakFlag = false;
    this.count = count;
  }

  public boolean isBreak() { return breakFlag; }
  public boolean isSpace() { return !breakFlag; }
  public int getCount() { return count; }
}
