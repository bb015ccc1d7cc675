package fenrevel;

/**
* A trivial Thread class for autosaving after an edit.
* When an edit comes in, a flag is set.
* After some delay (settable) with no further edits, a snapshot is taken.
* If another edit comes in before the delay is over, the thread waits another delay.
*/
class AutoSaveThread extends Thread {
	SAE_SaveState saver;
	boolean finished = false;
	boolean running = true;
	boolean stopRequested = false;

	public AutoSaveThread(SAE_SaveState saver)
	{
		this.saver = saver;
	}

	public void restartDelay()
	{
		setRunning(true);
	}

	private synchronized void setRunning(boolean set)
	{
		running = set;
	}

	private synchronized boolean isRunning()
	{
		return running;
	}

	public void run()
	{
		do {
		 setRunning(false);
		 try { 
			this.sleep(saver.autoSaveDelayMs); 
		 } catch (Exception e) {}	// InterruptedException
		 if (stopRequested) {
			 return;
		 }
		} while(isRunning());

		finished = true;
		if (saver.supportApplet.running) {				// might be getting destroyed already
			saver.saveState(saver.autoSaveStateId, 
					saver.initialStateLabel, saver.initialStateDescription,
					"true", null, -1, "true");
		}
	}
}
