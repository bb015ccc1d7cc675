package sybedex;

/**
 * <p>A stack for keeping track of what fonts are in use.
 * This is needed to see how a particular piece of text would draw.</p>
 */
class FontStack {

  private byte[] stack;
  private int top;

  public FontStack(int size) {
    stack = new byte[size];
    top = -1;
  }

  public boolean isEmpty() {
    return top < 0;
  }

  public boolean isFull() {
    return (top + 1) == stack.length;
  }

  public int peek() {
    return isEmpty() ? -1 : stack[top];
  }

  public int peekBelow(int down) {
    int index = top - down;
    return (index < 0) ? -1 : stack[index];
  }

  public boolean push(int i) {
    if (isFull())
      return false;
    ++top;
    stack[top] = (byte) i;
    return true;
  }

  public int pop() {
    if (top < 0)
      return -1;
    byte ret = stack[top];
    --top;
    return ret;
  }

}
