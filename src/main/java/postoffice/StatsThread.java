/*
 * A background loop that wakes each second. Once more than 60 seconds have passed since its last
 * report (counting from start for the first one), it prints the elapsed time and the post office's
 * string form and asks for a subscriber roll call. It runs until stopped is set, which is seen
 * only after the current sleep, or until it is interrupted, then calls closeStats.
 */
package postoffice;

import java.util.Date;

/**
 * Observe the activity of the message facility
 */
class StatsThread extends Thread {

	public boolean stopped = false;
	PostOffice po;
	Date start;
	private double lastReportTime = 0.0;

	public StatsThread(PostOffice po) {
		this.po = po;
	}

	@Override
	public void run() {
		start = new Date();
		System.out.println("starting StatsThread: "+start.toGMTString());
		while (!stopped) {
			try { 
				sleep(1000l);
				double now = elapsedSeconds(new Date());
				//report every minute
				if (now > (lastReportTime + 60.0)) { 
					lastReportTime = now;
					System.out.println("elapsed time: "+now+
							" seconds "+po.toString());
					//now issue a roll call
					po.subscriberRollCall();
				}

			} catch (InterruptedException ex) {
				stopped = true;
				System.out.println("PO.StatsThread interrupted...");
			}
		}
		po.closeStats();
		System.out.println("PO.StatsThread exiting");
	}
	public double elapsedSeconds(Date now) {
		return ((double)(now.getTime()-start.getTime())/(double)1000.0);
	}

}
