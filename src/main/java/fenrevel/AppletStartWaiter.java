package fenrevel;

import java.util.Enumeration;

class AppletStartWaiter extends Thread {
	boolean previousFlag;
	String state;
	SAE_SaveState saveState;
	boolean cancelled = false;
	
	public AppletStartWaiter(String st, SAE_SaveState ss) {
		state = st;
		saveState = ss;
		previousFlag = saveState.autoSaveEnabled;
		saveState.autoSaveEnabled = false;
	}
	
	public void run() {
		// Loop 100 times and wait up to 1/4 seconds before checking to see
		// if the field applet is up.
		for (int i = 0; i < 100; i++) {
			try {
				saveState.getApplets();
			} catch (Exception e) {
			}
			if (saveState.appletsById.get("FieldApplet") != null)
				break;
				
			try {
				sleep(250);
			} catch (InterruptedException e) {}
			if (cancelled) return;
		}

		System.out.println("FieldApplet started, num applets: " + saveState.appletsById.size());
		HoneycombLoader fa = (HoneycombLoader)saveState.appletsById.get("FieldApplet");
		Object[] args = new Object[1];
		args[0] = "start_state";
		if (fa != null) fa.setState(args);
				
		// Loop 100 times waiting at most 100 seconds (which really SHOULD be enough)
		// for all the applets to be initialized:
		for (int i = 0; i < 100; i++) {
			if (cancelled) return;
			boolean allStarted = true;
			try {
				saveState.getApplets();
			} catch (Exception e) {
			}
			Enumeration keys = saveState.appletsById.keys();
			System.out.println("testing all loaded applets for start done flag:");
			while (keys.hasMoreElements()) {
				HoneycombLoader p = (HoneycombLoader)saveState.appletsById.get(keys.nextElement());
				if (p.started()) {
					System.out.println("applet: " + p.getName() + " started");
				} else {
					System.out.println("applet: " + p.getName() + " start not done");
					allStarted = false;
				}
			}
			System.out.println("");
			if (allStarted) break;
			else {
				System.out.println("some applets not started: waiting...");
				System.out.println("");
				try {
					sleep(1000);
				} catch (InterruptedException e) {}
			}
		}
		
		if (cancelled) return;
		
		if (saveState.supportApplet.running) {
			// NOW it should be safe to restore the application state:
			saveState.applyingInitialState = true;
			saveState.applyState(state);
			saveState.applyingInitialState = false;
		}
		
		// NOW set auto save to whatever it used to be...
		saveState.autoSaveEnabled = previousFlag;
	}
}
