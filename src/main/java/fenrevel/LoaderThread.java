/*
 * Periodically pulls realtime data in a daemon thread. Each cycle sleeps until the schedule's next
 * time and then, if the running flag is set, asks the target for an HCDataInterface through
 * reflection. It then asks that interface to load data from a URL built from the base URL, the
 * last load stamp, the gzip flag and an optional user id. The nonzero stamp the load returns
 * becomes the lastst value of the next request. setRunning and isRunning are synchronized so
 * another thread can pause and resume loading without stopping the thread.
 */
package fenrevel;

import java.lang.reflect.Method;

//***************************************************************************************
class LoaderThread extends Thread
{
  boolean running = true;
  CronSchedule timing;
  long lastLoadStamp;
  double rate;
  String dataSet;
  String source;
  DataLoader loader;
  String baseUrl;
  boolean gzip;
  char delimiter;
  String userId;
  boolean absoluteUrl;

  Method getHcdiMethod;
  Object target;
  Object[] noArgs;
  // A new load is only started once the previous one has completed.
  boolean loadCompleted = true;


  public LoaderThread(Object targetVal, CronSchedule timing,
                      long lastLoadStamp, double rate, String dataSet,
                      String source, DataLoader loader, String baseUrl,
                      boolean gzip, char delimiter, String userId, boolean absoluteUrl)
  {
    this.setDaemon(true);
    target = targetVal;
    noArgs = new Object[0];
    try
    {
      // getMethod finds only a public, no-argument getHCDI; if none exists the field stays null
      // and every scheduled cycle logs and returns.
      getHcdiMethod = target.getClass().getMethod("getHCDI");
    }
    catch (Exception e)
    {
      getHcdiMethod = null;
    }
    this.timing = timing;
    this.lastLoadStamp = lastLoadStamp;
    this.rate = rate;
    this.dataSet = dataSet;
    this.source = source;
    this.loader = loader;
    this.baseUrl = baseUrl;
    this.gzip = gzip;
    this.delimiter = delimiter;
    this.userId = userId;
    this.absoluteUrl = absoluteUrl;
  }

	public synchronized void setRunning(boolean run_stat){
		running = run_stat;
	}

	public synchronized boolean isRunning(){
		return 	running;
	}

  protected void loadRealtime()
  {
    // The target's getHCDI method is called by reflection, since the
    // target's type is not known statically.

    if (getHcdiMethod == null)
    {
      System.out.println ("LoaderThread: No reflected getHCDI method.  Weird!");
      return;
    }

    HCDataInterface hcdi = null;
    try
    {
      hcdi = (HCDataInterface)(getHcdiMethod.invoke (target, noArgs));
    }
    catch (Exception e)
    {
      System.out.println ("LoaderThread: getHCDI.invoke failed, punting realtime data load: "+e.getMessage());
    }

    if (hcdi != null)
    {
        // The returned object must also be a FieldApplet; its completion flag decides whether this
        // cycle loads or skips.
        loadCompleted = ((FieldApplet)hcdi).getLastLoadCompleted();
        if (loadCompleted)
        {
            String url = null;
            if(absoluteUrl)
            {
                url = baseUrl;
            }
            else
            {
                // baseUrl must already end so that parameters can be appended directly; for
                // example, a base ending in "?" with stamp 1500 and gzip true gives
                // "...?lastst=1500&gzip=true".
                url = baseUrl+"lastst="+lastLoadStamp+"&gzip="+gzip;
                if(userId != null && userId.length() > 0)
                {
                    url += "&uid="+userId;
                }
            }
        System.out.println("Loading data from: " + url);
        long ts = hcdi.loadRealtimeData(rate, dataSet, source, loader, url, gzip, delimiter);
        // A zero stamp leaves lastLoadStamp unchanged, so the next request asks again from the
        // same point.
        if(ts != 0)
        {
            lastLoadStamp = ts;
        }
        }
    }
  }

  @Override
  public void run()
  {
    System.out.println("LoaderThread has started");
    while (true)
    {
      try
      {
        // timeUntilNext is in seconds, hence the conversion to milliseconds; an interrupt only
        // skips this cycle and the loop goes on, so the thread ends only when the JVM exits.
        sleep(timing.timeUntilNext() * 1000L);
		// While paused the thread still wakes on schedule but loads nothing.
		if(isRunning() == true) loadRealtime();
      }
      catch (InterruptedException e)
      {
        System.out.println("LoaderThread was interrupted -- skipping loading");
      }
    }
  }
}
