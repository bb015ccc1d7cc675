package fenrevel;

/**
 * Thread that periodically repaints the loader and updates its status.
 */

class StatusRefreshThread extends Thread {
  HoneycombLoader loader;
  boolean stopped = false;

  public StatusRefreshThread(HoneycombLoader hl) {
    loader = hl;
  }

  public void run() {
    while (!stopped) {
      try {
        loader.repaint();
        loader.updateStatus();
        sleep(250);
      } catch (InterruptedException e) {
        break;
      }
    }
  }
}
