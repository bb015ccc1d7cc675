/*
 * A background thread that sleeps one second per loop while the owning applet reports it is
 * running and stopped is false. An interrupt sets stopped, so the loop ends after that pass.
 * startTime is set when run begins, and elapsedSeconds measures from it. Reports are printed only
 * when reportEnabled is set and instrumentation is on.
 */
package fenrevel;

import java.applet.Applet;
import java.util.Date;

class TimerThread extends Thread
{
    SupportApplet applet;
    boolean stopped = false;
    Date startTime;

    private boolean reportEnabled = false;
    private double lastReported = 0;

    public TimerThread(Applet parentApplet)
    {
        applet = (SupportApplet) parentApplet;
    }

    public void run()
    {
        startTime = new Date();
        if (Statics.INSTRUMENT_LEVEL2)
            System.out.println("starting TimerThread: " + startTime.toGMTString());
        while ((applet.isRunning()) && (!stopped))
        {
            try
            {
                // An interrupt during this sleep still lets the rest of this pass run before the
                // loop test sees stopped.
                sleep(1000);
            }
            catch (InterruptedException e)
            {
                stopped = true;
                if (Statics.INSTRUMENT_LEVEL2)
                    System.out.println("timerThread interrupted...");
            }

            // once per second
            double now = elapsedSeconds(new Date());
            // A report is due only more than ten seconds after the last one, because lastReported
            // moves forward to now each time a report is made.
            if ((now > lastReported + 10) && reportEnabled)
            {
                lastReported = now;
                if (Statics.INSTRUMENT_LEVEL2)
                    System.out.println("elapsed time: " + now + " seconds " + applet.getID());
            }
        }
        if (Statics.INSTRUMENT_LEVEL2)
            System.out.println("timerThread exiting");
    }

    public double elapsedSeconds(Date endTime)
    {
        // startTime is set by run, so this is valid only after the thread has started. For
        // example, an endTime 2500 ms after startTime gives 2.5.
        return (endTime.getTime() - startTime.getTime()) / 1000.0;
    }
}
