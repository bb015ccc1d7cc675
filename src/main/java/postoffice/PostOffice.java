package postoffice;

import fenrevel.FastHashtable;
import fenrevel.FastVector;
import fenrevel.FieldApplet;
import fenrevel.HoneycombApplet;
import fenrevel.Statics;

import java.applet.Applet;

/**
 * Messaging - Like a Post Office.
 */
public class PostOffice {

	private FastVector subscriptions = new FastVector(5,5);
	
	private static PostOffice instance = getInstance();
	
	private MessageCache messageCache = new MessageCache();
	
	private FastHashtable subscribersByGroup = new FastHashtable(12);
	private int subscriberCounter = 0;
	
	private StatsThread statsThread = null;
	
	//the subscribed FieldApplet; when it unsubscribes, the cached
	//messages of its groups are dropped.
	private Applet fieldApplet = null;
	
	//should always be called from the static instance.
	protected PostOffice() {}
	
	public static void subscribe(Applet applet, int messageMask, String groups) {
		instance.subscribeApplet(applet, messageMask, groups);
	}

	public static int unsubscribe(Applet applet) {
		return instance.unsubscribeApplet(applet,0);
	}
	
	public static int unsubscribe(Applet applet, int messageType) {
		return instance.unsubscribeApplet(applet,messageType);
	}
		
	public static void post(HoneycombAppletMessage message, String group) {
		instance.dispatch(message,group);
	}

	private static synchronized PostOffice getInstance() {
		if (instance != null) {				
			return instance;
		}
		return new PostOffice();
	}

	/** 
	 * Adds (message mask, applet) to message mapping
	 */
	protected void subscribeApplet(Applet applet, int messageMask, String groups) {
		if (applet instanceof FieldApplet) {
			fieldApplet = applet;
			if (Statics.INSTRUMENT)
				System.out.println("found FieldApplet subscribing: "+applet);
		}
		this.registerSubscriberId(applet,groups); //registers the id and the group with the system
		Subscription subMap = new Subscription(applet,messageMask,groups);
		subscriptions.addElement(subMap);

		if (Statics.INSTRUMENT)
			System.out.println("subscribe: new mm, applet = "+applet +
					" msgMask = "+Integer.toHexString(messageMask)
			);
		String [] ags = subMap.getGroups();

		for (int i = 0; i < ags.length; i++) {
			messageCache.subscribe(ags[i]);
			messageCache.replay(applet, messageMask, ags[i]);	
		}
	}

	/** 
	 * Removes the applet's subscriptions: all of them if messageType is 0 or less,
	 * otherwise only those whose message mask equals messageType.
	 */
	protected int unsubscribeApplet(Applet applet, int messageType) {
		int removeCnt = 0;
		for (int i=0;i<subscriptions.size();i++) {
			Subscription sub = (Subscription) subscriptions.elementAt(i);
			if ((sub.getApplet() == applet)
					&& ((messageType <= 0) || 
							(sub.getMessageMask() == messageType) )) {								
				subscriptions.removeElementAt(i);
				removeCnt++;
				i--;
				if (Statics.INSTRUMENT)
					System.out.println("removed messageMap element, removeCnt = "+removeCnt);
				String[] ags = sub.getGroups();
				for (int j = 0; j < ags.length; j++) {
					//remove from the simple group registry (for rolling queries)				
					removeFromGroup(applet,ags[j]);
					messageCache.unsubscribe(ags[j]);
					//when the field applet leaves, drop the group's cached messages
					if (applet instanceof FieldApplet) {
						if (applet == fieldApplet) {
						if (Statics.INSTRUMENT)
							System.out.println("found FieldApplet unsubscribing: "+applet);
							messageCache.destroy(ags[j]);
							subscriberRollCall();
						}
					}

				}
			}
		}
		return removeCnt;
	}

	/** 
	 * Sends the message to all applets subscribed to its code in a matching group.
	 */
	protected void dispatch(HoneycombAppletMessage msg, String groupName) {
		for (int i=0;i<subscriptions.size();i++) {
			Subscription sub = (Subscription) subscriptions.elementAt(i);							
			if (((sub.getMessageMask() & msg.messageCode) != 0) &&
					(sub.matchesGroup(groupName))){																								
				if (Statics.INSTRUMENT_LEVEL3) {
					if (msg.messageCode != (NotifyMessage.MESSAGE_TYPE | ExtendedUpdateMessage.EXTENDED_SUB_TYPE)) {
						System.out.println("post: found match, messageMap["+i+"]: "+sub.getApplet()+
								" code: "+Integer.toHexString(msg.messageCode));
					}
				}
				MessageEvent evt = new MessageEvent(sub.getApplet(), msg.messageCode, msg);							
				sub.getApplet().handleEvent(evt);
			}
		}		
		//cache the message here
		messageCache.cacheMessage(msg,groupName);
	}

	/**
	 * Keeps an inventory of the subscribers. 
	 */
	protected void registerSubscriberId(Applet subApplet, String group) { 

		FastHashtable lst  = (FastHashtable)subscribersByGroup.get(group);
		if (lst == null) {
			lst = new FastHashtable(12);
		}
		String jid = ((HoneycombApplet)subApplet).getID();
		if ((jid == null) || (jid.equals(""))) {
			jid = "subscriberID-"+Integer.toString(subscriberCounter++);
			((HoneycombApplet)subApplet).setID(jid);
			if (Statics.INSTRUMENT)
				System.out.println("generated new subscriber ID: "+jid);
		}
		lst.put(jid,subApplet); 
		subscribersByGroup.put(group,lst);
		if (Statics.INSTRUMENT)
			System.out.println("added applet to subscriberList: "+jid +
					" size= "+lst.size());

		if (Statics.INSTRUMENT) {
			if (statsThread == null) {
				statsThread = new StatsThread(instance);
				statsThread.start();
			}
		}
	}

	/**
	 * Keeps an inventory of the subscribers. 
	 */
	protected void removeFromGroup(Applet applet, String group) {
		FastHashtable removalTable = (FastHashtable)subscribersByGroup.get(group);
		if (removalTable != null) {
			String jid = ((HoneycombApplet)applet).getID();	
			removalTable.remove(jid);
			if (Statics.INSTRUMENT)
				System.out.println("removed applet from subscriberList: "+jid +
						" size= "+removalTable.size());
		}
	}

	/*
	 * Queries the state of every registered subscriber and reports it.
	 */
	public void subscriberRollCall() {
		//iterate over the groups, then query the state of each subscriber in a group
		Object [] agKeys = subscribersByGroup.getKeyArray();
		for (int i=0;i<agKeys.length;i++) {			 
				Object ag = agKeys[i];
				FastHashtable md = (FastHashtable)subscribersByGroup.get(ag);
				//find the member list for a given ag
				Object [] jigIDKeys = md.getKeyArray();
				for (int j=0;j<jigIDKeys.length;j++) {
					Object jigID = jigIDKeys[j];
					Applet ja = (Applet)md.get(jigID);
					String myID = ((HoneycombApplet)ja).getID();
					try {
					Object [] s = ((HoneycombApplet)ja).getState();
					System.out.println("subscriberRollCall: found subscriberID = "+
							((String)jigIDKeys[j])+
							" applet.ID = "+myID+", num state objs = "+s.length);
					

					} catch (Exception ex) {
						System.out.println("Error getting state from applet ID = "+myID);
						ex.printStackTrace();
					}									
				}				
		}
		
		
	}	
	

	public void closeStats() {
		statsThread = null;
		subscribersByGroup = new FastHashtable(12);
	}

}
