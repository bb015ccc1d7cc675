/*
 * Pairs an applet with a bit mask of message types and the group names it listens to, split once
 * from a comma-separated string at construction.
 */
package postoffice;

import fenrevel.FastStringTokenizer;

import java.applet.Applet;

/**
 * Subscription class associates receivers with messages.
 */
class Subscription {
	
	private Applet applet;
	private int messageMask;
	private String[] groups;

	Subscription(Applet applet, int messageMask, String groups) {
		this.applet = applet;
		this.messageMask = messageMask;
		FastStringTokenizer strtoc = new FastStringTokenizer(groups,",");
		this.groups = new String[strtoc.countTokens()];
		for (int i = 0; i < this.groups.length; i++) {
			this.groups[i] = strtoc.nextToken();
		}
	}
	
	public Applet getApplet() { return applet; }
	public int getMessageMask() { return messageMask; }
	
	/**
	 * Uses a substring test, not equality: a subscription to "map" matches the group "sitemap1".
	 * With no group names it never matches.
	 */
	public boolean matchesGroup(String groupName) {
                for (int i = 0; i < groups.length; i++) {
                        if (groupName.indexOf(groups[i]) != -1) {
                                return true;
                        }
                }
                return false;
	}

	public String[] getGroups() { return groups; }
}
