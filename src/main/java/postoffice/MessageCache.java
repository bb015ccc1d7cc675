/*
 * Keeps a subscriber count per applet-group string, plus the latest message for each pair of
 * message code and numeric SAEid. cacheMessage creates a group on first use with a count of zero.
 * subscribe and unsubscribe adjust the count. replay gives an applet's handleEvent each cached
 * message whose code shares a bit with a mask. destroy and waitAndDestroy drop the whole group.
 * The destroy flag is only stored and printed here.
 */
package postoffice;

import fenrevel.FastHashtable;
import fenrevel.FastVector;
import fenrevel.Statics;

import java.applet.Applet;

/**
 * Keeps the latest message per message code and SAEid for each applet group,
 * so it can be replayed to new subscribers.
 */
class MessageCache {

	/**
	 * Mutable holder, so cacheMessage can swap in a newer message without changing the entry's
	 * place in the list.
	 */
	class MessageEntry {
		public HoneycombAppletMessage message = null;
	}

	class GroupEntry {
		public int subCount = 0;
		public FastVector messages = new FastVector(5,5);
	}

	private FastHashtable groups = new FastHashtable();
	private boolean destroyFlag = false;

	public void setDestroyFlag(boolean val){
		destroyFlag = val;
		System.out.println("setting msgCacheDestroyFlag = "+destroyFlag);
	}

	/**
	 * Removes the group at once, whatever its subscriber count.
	 */
	public void destroy(String ag) {
		GroupEntry entry = (GroupEntry)groups.get(ag);
		if (entry != null) {					
			entry = (GroupEntry)groups.remove(ag);
			if (Statics.INSTRUMENT)
				System.out.println("msgCache.destroy: Removed mapping for applet_group: "+ag);
		}			
	}
	
	public void waitAndDestroy(String ag) {
		GroupEntry entry = (GroupEntry)groups.get(ag);
		// we want to make sure that the groups do not get removed until all are unsubscribed
		if (entry != null) {
			// Polls every 100 ms for at most 10 rounds, about one second, then removes the group
			// only if the count has reached zero or below; an interrupt ends the wait early and
			// falls through to the same check.
			int maxWaits = 0;
			while ((entry.subCount > 0) && (maxWaits < 10)){
				if (Statics.INSTRUMENT)
					System.out.println("waitAndDestroy: waiting to destory applet_group = "+ag);
				//wait until all of the unsubscribers are done.
				try {
					Thread.sleep(100l);
					maxWaits++;
				} catch (InterruptedException ex) {break;}
			}
			if (entry.subCount <= 0) {					entry = (GroupEntry)groups.remove(ag);
			if (Statics.INSTRUMENT)
				System.out.println("Removed mapping for applet_group: "+ag);			
			} else {
				if (Statics.INSTRUMENT){
					System.out.println("Warning: gave up waitAndDestroy, applet_group = "+ ag+
							" subCount = "+  entry.subCount);
			}
			}
		}		
	}

	public void subscribe(String ag) {

		if (Statics.INSTRUMENT)
			System.out.println("MessageCache: subscribe ag = "+ag);
		GroupEntry ge = (GroupEntry)groups.get(ag);
		if (ge == null) {
			ge = new GroupEntry();
			groups.put(ag,ge);
		} 
		// Incremented even when the group already exists, so each subscribe needs a matching
		// unsubscribe before waitAndDestroy will remove the group.
		ge.subCount++;
		if (Statics.INSTRUMENT)
			System.out.println("MessageCache: current subCount = "+ge.subCount);
	}

	public void replay(Applet applet, int messageType, String ag) {
		GroupEntry ge = (GroupEntry)groups.get(ag);
		if (ge != null) {
			for (int i=0; i<ge.messages.size(); i++) {
				MessageEntry me = (MessageEntry)ge.messages.elementAt(i);
				// Matches on any shared bit: a mask of 0x04000000 replays both a 0x04000400 update
				// and a 0x04000008 state message.
				if ((messageType & me.message.messageCode) != 0) {
					MessageEvent evt = new MessageEvent(
							applet, 
							me.message.messageCode, 
							me.message);												
					// Delivery is synchronous, in the order the entries were first cached, on the
					// caller's thread.
					applet.handleEvent(evt);
				}
			}				
	}		

	}

	public void unsubscribe(String ag) {
		GroupEntry ge = (GroupEntry)groups.get(ag);
		if (ge != null) {
			// There is no lower bound: extra unsubscribes drive the count negative, which
			// waitAndDestroy still treats as finished.
			ge.subCount--;
			if (Statics.INSTRUMENT)
				System.out.println("Unsubscribed: ag = "+ ag+
						" remaining subCount = "+  ge.subCount);
		}
	}

	public void cacheMessage(HoneycombAppletMessage message, String ag) {
		GroupEntry ge = (GroupEntry)groups.get(ag);
		MessageEntry me = null;
		if (ge != null) {
			int i=0;
			// Linear search by code and SAEid. A match replaces the stored message and breaks with
			// i below size; otherwise i ends at size and a new entry is appended.
			for (i=0; i<ge.messages.size(); i++) {
				me = (MessageEntry)ge.messages.elementAt(i);
				if ((message.messageCode == me.message.messageCode) &&
						(message.SAEid == me.message.SAEid)) {
					me.message = message;
					break; //found it
				}
			}
			if (i>= ge.messages.size()) {
				me = new MessageEntry();
				me.message = message;
				ge.messages.addElement(me);
			}				
		} else {			
			// An unknown group is created here with zero subscribers, so caching can come before
			// any subscribe.
			me = new MessageEntry();
			me.message = message;
			ge = new GroupEntry();
			ge.subCount = 0;
			ge.messages.addElement(me);
			groups.put(ag,ge);
		}
	}
}
