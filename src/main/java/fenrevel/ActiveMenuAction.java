package fenrevel;

/**
 * A plug-in for menu actions written as {Class.command(args)}: the class
 * fenrevel.Class is loaded on first use and its result replaces the braces.
 */
public interface ActiveMenuAction {
	public String apply(String command, String[] args, FieldApplet applet);
}
