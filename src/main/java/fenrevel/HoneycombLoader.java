/*
 * Shows a loading screen while a background thread builds the real applet named by a parameter,
 * then serves as that applet's stub and forwards scripting calls to it. The browser calls init
 * first, which reads colours, text lines and an optional properties file. start then launches the
 * loader thread, plus a StatusRefreshThread when text drawing is on. run creates and starts the
 * loaded applet and sets appletStarted. From then on update stops painting, and start and stop
 * pass through to the loaded applet. The forwarding methods cast the shared applet field to
 * FieldApplet, HoneycombApplet or SupportApplet, and fall back to null, false, an empty list, -1
 * or NaN while nothing is loaded.
 */
package fenrevel;

import cellapi.data.CellIdList;
import cellapi.data.CellMetaData;
import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class HoneycombLoader extends Applet implements AppletStub, Runnable {
    /**
     * Reused in init as the loop variable for the loader.text.line parameters, then overwritten
     * with loader.applet_name; update draws this value as the heading line.
     */
    String          appletName              = null;
    /**
     * Non-null once start has launched loading, so a later start call cannot begin a second load.
     */
    Thread          loaderThread            = null;
    /**
     * Only created when drawText is true; its stopped flag is raised when loading succeeds, fails,
     * or the loader is stopped.
     */
    StatusRefreshThread  animator           = null;
    // actual progress will range 0..statusTextWidth;
    double                 progress=0.0;
    /**
     * Pixel width of the status text in statusFont, or 100 when no Graphics was available; it is
     * both the progress target and the width of the bar outline.
     */
    int                   statusTextWidth=0;
    Font                  statusFont;
    String                statusText;
    /**
     * Null until run creates it, and set back to null by destroy; every forwarding method checks
     * it first.
     */
    Applet                applet            = null;
    /**
     * Once true, update paints nothing so the loaded applet is not overdrawn, and start and stop
     * forward to the loaded applet.
     */
    boolean               appletStarted     = false;
    /**
     * Holds at most 20 extra text lines, filled from index 0; update stops drawing at the first
     * null entry.
     */
    String[]              loaderLines       = new String[20];
    boolean               drawText          = false;
    /**
     * Stays null unless the file named by applet.properties_file loaded without error;
     * getParameter reads it as a fallback.
     */
    Properties            properties        = null;

    /**
     * Any exception, including a failed cast when the loaded applet is not a FieldApplet, is
     * printed and turned into a null result.
     */
    public String subscribe(String topic, String key) {
        try {
            if (applet != null) {
                return ((FieldApplet)applet).subscribe(topic, key);
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
        return null;
    }

    public void unsubscribe(String key) {
        try {
            if (applet != null) {
                ((FieldApplet)applet).unsubscribe(key);
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
    }

    public void unsubscribeAll() {
        try {
            if (applet != null) {
                ((FieldApplet)applet).unsubscribeAll();
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
    }

    public CellIdList getAllCellIds() {
        // Starts from a fresh empty list, so callers get that list rather than null when no applet
        // is loaded or the call throws.
        CellIdList cellIds = new CellIdList();
        try {
            if (applet != null) {
                cellIds = ((FieldApplet)applet).getAllCellIds();
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
        return cellIds;
    }

    public CellIdList getVisibleCellIds() {
        CellIdList cellIds = new CellIdList();
        try {
            if (applet != null) {
                cellIds = ((FieldApplet)applet).getVisibleCellIds();
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
        return cellIds;
    }

    public CellIdList getGroupCellIds(int zoom) {
        CellIdList cellIds = new CellIdList();
        try {
            if (applet != null) {
                cellIds = ((FieldApplet)applet).getGroupCellIds(zoom);
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
        return cellIds;
    }

    public CellIdList getTrackedCellIds() {
        CellIdList cellIds = new CellIdList();
        try {
            if (applet != null) {
                cellIds = ((FieldApplet)applet).getTrackedCellIds();
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
        return cellIds;
    }

    public CellIdList getVisibleTrackedCellIds() {
        CellIdList cellIds = new CellIdList();
        try {
            if (applet != null) {
                cellIds = ((FieldApplet)applet).getVisibleTrackedCellIds();
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
        return cellIds;
    }

    public CellIdList getModifiedCellIds() {
        CellIdList cellIds = new CellIdList();
        try {
            if (applet != null) {
                cellIds = ((FieldApplet)applet).getModifiedCellIds();
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
        return cellIds;
    }

    public CellMetaData getCellMetaData(int id) {
        CellMetaData mData = new CellMetaData();
        try {
            if (applet != null) {
                mData = ((FieldApplet)applet).getCellMetaData(id);
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
        return mData;
    }
    
    /**
     * Unlike the guarded methods, this has no instanceof check or catch, so a failed cast
     * propagates to the caller.
     */
    public String getMouseOverCellId() {
        return applet==null?null:((FieldApplet)applet).getMouseOverCellId();
    }
    
    /**
     * The instanceof test makes this return null instead of throwing when the loaded applet is not
     * a FieldApplet.
     */
    public String getEnumerations(String groupId) {
        if (applet != null && applet instanceof FieldApplet) {
            return ((FieldApplet)applet).getEnumerations(groupId);
        }
        return null;
    }

    public String[] getVisibleEnumerations(String groupId) {
        return applet==null?null:((FieldApplet)applet).getVisibleEnumerations(groupId);
    }

    public boolean changeCellColor(int id, String newColor) {
        return applet==null?false:((FieldApplet)applet).changeCellColor(id, newColor);
    }
    
    public void exportSVG(Graphics2D svgg, int iWidth, int iHeight, boolean showControls) {
        if (applet != null && applet instanceof FieldApplet) {
            ((FieldApplet)applet).exportSVG(svgg, iWidth, iHeight, showControls);
        }
    }
    
    public void applyControlSpec(String xmlControlSpec) {
        if (applet != null && applet instanceof FieldApplet) {
            ((FieldApplet)applet).applyControlSpec(xmlControlSpec);
        }
    }
    
    public void removeCelltext() {
        if (applet != null && applet instanceof FieldApplet) {
            ((FieldApplet)applet).removeCelltext();
        }
    }
    
    public void removeFilter(String attr, String value) {
        if (applet != null && applet instanceof FieldApplet) {
            ((FieldApplet)applet).removeFilter(attr, value);
        }
    }
    
    public void removeFilterGroup(String attr) {
        if (applet != null && applet instanceof FieldApplet) {
            ((FieldApplet)applet).removeFilterGroup(attr);
        }
    }
    
    public void removeAllFilters() {
        if (applet != null && applet instanceof FieldApplet) {
            ((FieldApplet)applet).removeAllFilters();
        }
    }
    
    public void removeIndicator(String attr, String value) {
        if (applet != null && applet instanceof FieldApplet) {
            ((FieldApplet)applet).removeIndicator(attr, value);
        }
    }
    
    public void removeIndicatorGroup(String attr) {
        if (applet != null && applet instanceof FieldApplet) {
            ((FieldApplet)applet).removeIndicatorGroup(attr);
        }
    }
    
    public void removeAllIndicators() {
        if (applet != null && applet instanceof FieldApplet) {
            ((FieldApplet)applet).removeAllIndicators();
        }
    }
    
    public void removeTransparencyFilter(String attr, String value) {
        if (applet != null && applet instanceof FieldApplet) {
            ((FieldApplet)applet).removeTransparencyFilter(attr, value);
        }
    }
    
    public void removeTransparencyFilterGroup(String attr) {
        if (applet != null && applet instanceof FieldApplet) {
            ((FieldApplet)applet).removeTransparencyFilterGroup(attr);
        }
    }
    
    public void removeAllTransparencyFilters() {
        if (applet != null && applet instanceof FieldApplet) {
            ((FieldApplet)applet).removeAllTransparencyFilters();
        }
    }

    /**
     * Casts to HoneycombApplet rather than FieldApplet, without a type check or catch.
     */
    public String getGroup() {
        return applet==null?null:((HoneycombApplet)applet).getGroup();
    }
    
    public String getID() {
        return applet==null?null:((HoneycombApplet)applet).getID();
    }

    /**
     * Returns the loader.applet_name parameter held by the loader, not anything asked of the
     * loaded applet.
     */
    public String getName() {
        return appletName;
    }

    public String getAttrType(String attribute) {
        String sAttrType = null;
        try {
            if (applet != null) {
                sAttrType = (((FieldApplet)applet).getAttrType(attribute));
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
        return sAttrType;

    }
    public String getCellDataforAttr(int id, String attribute) {
        String sCellData = null;
        try {
            if (applet != null) {
                sCellData = (((FieldApplet)applet).getCellDataforAttr(id, attribute));
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
        return sCellData;
    }

    public String getAttrTypes() {
        String sAttrTypes = null;
        try {
            if (applet != null) {
                sAttrTypes = (((FieldApplet)applet).getAttrTypes());
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
        return sAttrTypes;
    }

    public String getCellData(int id) {
        String sCellData = null;
        try {
            if (applet != null) {
                sCellData = (((FieldApplet)applet).getCellData(id));
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
        return sCellData;
    }

    public boolean updateCellData(int id, String attName, String value){
        try {
            if (applet != null) {
                return (((FieldApplet)applet).updateCellData(id,attName, value));
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
        return false;
    }

    public boolean reColorTreemap(){
        try {
            if (applet != null) {
                return (((FieldApplet)applet).reColorTreemap());
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
        return false;
    }
    
    public void redrawTreemap(boolean redrawNow){
        try {
            if (applet != null) {
                ((FieldApplet)applet).redrawTreemap(redrawNow);
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
    }
    
    /**
     * Same as redrawTreemap(true).
     */
    public void redrawTreemap(){
        try {
            if (applet != null) {
                ((FieldApplet)applet).redrawTreemap(true);
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
    }

    /**
     * Does nothing unless the loaded applet is a SupportApplet.
     */
    public void freezeMobox(boolean freeze){
        try {
            if (applet != null && applet instanceof SupportApplet) {
                ((SupportApplet)applet).freezeMobox(freeze);
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
    }
    
    public void clearModifiedCell(int id){
        try {
            if (applet != null && applet instanceof FieldApplet) {
                ((FieldApplet)applet).clearModifiedCell(id);
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
    }

    public void clearVisibleModifiedCells(){
        try {
            if (applet != null && applet instanceof FieldApplet) {
                ((FieldApplet)applet).clearVisibleModifiedCells();
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
    }

    public void clearAllModifiedCells(){
        try {
            if (applet != null && applet instanceof FieldApplet) {
                ((FieldApplet)applet).clearAllModifiedCells();
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
    }


    public int countAllCells() {
        // -1 marks that no count was obtained, because nothing is loaded, the type differs or the
        // call threw.
        int iCount = -1;
        try {
            if (applet != null && applet instanceof FieldApplet) {
                iCount = ((FieldApplet)applet).countAllCells();
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
        return iCount;
    }

    public int countVisibleCells() {
        int iCount = -1;
        try {
            if (applet != null && applet instanceof FieldApplet) {
                iCount = ((FieldApplet)applet).countVisibleCells();
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
        return iCount;
    }
    

    public void highlightCell(int id){
        try {
            if (applet != null && applet instanceof FieldApplet) {
                ((FieldApplet)applet).highlightCell(id);
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
    }
    
    public double getLastSelectedCellId() {
        try {
            if (applet != null && applet instanceof FieldApplet) {
                return ((FieldApplet)applet).getLastSelectedCellId();
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
        // NaN is the fallback when no selection can be read, so callers can tell it apart from any
        // real id.
        return Double.NaN;
    }
    
    public void setLastSelectedCell(double lastSelectedCell) {
        try {
            if (applet != null && applet instanceof FieldApplet) {
                ((FieldApplet)applet).setLastSelectedCell(lastSelectedCell);
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
    }
    
    public void trackCell(int id) {
        try {
            if (applet != null && applet instanceof FieldApplet) {
                ((FieldApplet)applet).trackCell(id);
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
    }

    public void untrackCell(int id) {
        try {
            if (applet != null && applet instanceof FieldApplet) {
                ((FieldApplet)applet).untrackCell(id);
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
    }

    public void trackVisibleCells() {
        try {
            if (applet != null && applet instanceof FieldApplet) {
                ((FieldApplet)applet).trackVisibleCells();
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
    }

    public void untrackVisibleCells() {
        try {
            if (applet != null && applet instanceof FieldApplet) {
                ((FieldApplet)applet).untrackVisibleCells();
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
    }

    public void untrackAllCells() {
        try {
            if (applet != null && applet instanceof FieldApplet) {
                ((FieldApplet)applet).untrackAllCells();
            }
        }
        catch(Exception e) {
            System.err.println(e);
        }
    }

    public boolean isReady() {
        boolean isReady = false;
        // Reports false until a FieldApplet is loaded and itself reports ready.
        if (applet != null && applet instanceof FieldApplet) {
            isReady = ((FieldApplet)applet).isReady();
        }
        return isReady;
    }

    public boolean started() { 
        return applet==null?false:((HoneycombApplet)applet).started(); 
    }

    public String[] setJSState(String jss) { 
        return applet==null?null:((FieldApplet)applet).setJSState(jss); 
    }

    public String[] setState(Object[] hcState) { 
        return applet==null?null:((HoneycombApplet)applet).setState(hcState); 
    }

    public Object[] getState() { 
        return applet==null?null:((HoneycombApplet)applet).getState(); 
    }

    /**
     * Defers to the loaded applet's info once it exists; before that it returns a fixed notice.
     */
    public String getAppletInfo() {
        return (applet != null) ?
            applet.getAppletInfo() :
            "Copyright (c) 2001, Example Company, code by Alex Sample.";
    }
    
    /**
     * This method is called when the applet is loaded for the first
     * time. 
     */
    public void init() {
        int paramId=1;
        String param;
        int w=getSize().width-60;
        
        statusFont     = new Font("SansSerif",Font.PLAIN,17);
        statusText     = "Loading ...";
        // getGraphics can be null before the component is displayed, so the width falls back to
        // 100 pixels.
        Graphics g     = getGraphics();
        if (g != null)
            statusTextWidth = g.getFontMetrics(statusFont).stringWidth(statusText);
        else
            statusTextWidth = 100;
        // A Graphics from getGraphics must be disposed by its caller.
        if (g != null)
            g.dispose();

        // Parse the name and any additional parameters.
        //
        if ((param = getParameter("applet.properties_file")) != null) {
            // The file is resolved against the document base and loaded before any other parameter
            // is read, so every later getParameter call in init can fall back to it; on any
            // failure properties is reset to null and only applet tags are used.
            properties = new java.util.Properties();
            try {
                InputStream propIn=new URL(getDocumentBase(),param).openStream();
                properties.load(propIn);
                propIn.close();
                System.out.println("Applet properties file, "+param+", loaded. ");
            }
            catch (Exception e) {
                System.err.println("Error loading properties file: " + e);
                properties=null;
            }
        }
        while ((appletName = getParameter("loader.text.line" + paramId)) != null) {
            if (paramId > loaderLines.length)
                break;
            loaderLines[paramId-1] = appletName;
            paramId++;
        }
        appletName = getParameter("loader.applet_name");

        // A null layout lets run place the loaded applet over the whole area itself with reshape.
        setLayout(null);
        Color bgColor=null;
        try {
            // The parameter is parsed as hex RGB, so "FF0000" gives 0xFF0000, which is red. A
            // missing parameter throws on trim, and a non-hex value throws on parse; either way
            // the colour becomes white.
            bgColor = new Color(
                Integer.parseInt(getParameter("loader.bg.color").trim(),16)
                );
        }
        catch (Exception e) {
            bgColor = Color.white;
        }
        setBackground(bgColor);
        Color fgColor=null;
        try {
            fgColor = new Color(
                Integer.parseInt(getParameter("loader.text.color").trim(),16)
                );
        }
        catch (Exception e) {
            fgColor = Color.black;
        }
        setForeground(fgColor);
        try {
               // If the parameter is missing, trim throws and drawText keeps its default of false,
               // so neither text nor animator appear.
               drawText = getParameter("loader.draw_text").trim().equalsIgnoreCase("true");
        } catch (Exception e) {
            // keep the current setting
        }
        repaint();
    }
    
    /**
     * Overrides Applet.getParameter and also serves as the AppletStub method for the loaded
     * applet, so both applets see the same lookup: a value from the applet tag wins, and the
     * properties file answers only when the tag has none.
     */
    public String getParameter(String key) {
        String tResult=null, pResult=null;
        tResult = null;
        if (properties != null) {
            pResult = properties.getProperty(key);
        }
        tResult = super.getParameter(key);
        if (tResult != null)
            return tResult;
        else
            return pResult;
    }

    public void paint(Graphics g) {
        // Painting goes through update, so both paths share the same background handling.
        update(g);
    }
    
    public void update(Graphics g) {
        Color bgColor;
        if (appletStarted || g==null)
            return;
        bgColor = getBackground();
        // The background is cleared only while progress is still 0.0; later repaints draw over the
        // previous frame, and the growing bar simply covers more of it.
        if (progress == 0.0) { 
            g.setColor(bgColor); 
            g.fillRect(0,0,getSize().width,getSize().height); 
        }
        if (drawText) {
            g.setColor(getForeground());
            g.setFont(statusFont);
            g.drawString(appletName,    40,40);
            g.drawString(statusText, 40,60);
            // The filled bar width is progress rounded up, between 0 and statusTextWidth.
            g.fillRect(40,68,(int)Math.ceil(progress),15);
            for (int line=0;line<loaderLines.length&&loaderLines[line]!=null;line++) {
                g.drawString(loaderLines[line], 40,120+20*line);
            }
            // The outline uses the inverse of the background colour; a white background gives a
            // black outline.
            g.setColor(new Color(255-bgColor.getRed(),255-bgColor.getGreen(),255-bgColor.getBlue()));
            // The outline sits one pixel outside the bar on every side, so the full-width bar fits
            // exactly inside it.
            g.drawRect(39,67,statusTextWidth+1,16);
        }
    }
    
    public void run() {
        try {
            // The class name is prefixed with the package. A missing loader.main_class throws on
            // trim and lands in the catch below.
            Class appletClass=Class.forName(
                "fenrevel." + getParameter("loader.main_class").trim()
            );
            // newInstance needs an accessible no-argument constructor, and the result must be an
            // Applet or the cast throws.
            applet=(Applet)(appletClass.newInstance());
            // With this loader as stub, the loaded applet's parameter lookups, document base and
            // resize requests all go through the loader.
            applet.setStub(this);
            add(applet);
            applet.reshape(0,0,getSize().width,getSize().height);
            applet.init();
            // The animator is stopped before appletStarted is set, so the progress screen stops
            // refreshing before the loaded applet is shown.
            if (animator != null)
                animator.stopped=true;
            // Set before show and repaint so the loader's update no longer paints over the loaded
            // applet.
            appletStarted=true;
            applet.validate();
            applet.show();
            applet.repaint();
            applet.start();
        } catch (Exception e) {
            // appletStarted stays false and a repaint is requested, so the loader keeps painting
            // and the error text appears in place of the status line when drawText is on.
            statusText = "Error loading applet.";
            e.printStackTrace();
            if (animator != null)
                animator.stopped=true;
            appletStarted=false;
            repaint();
        }
    }
    
    public void updateStatus() {
        // Each call moves progress 1% of the remaining distance toward statusTextWidth. With a
        // width of 100 it goes 0, 1, 1.99, 2.97 and so on, approaching 100 without reaching it.
        progress=progress+0.01*(statusTextWidth-progress);
    }
    
    /**
     * Called to start the applet. This is called after init.
     */
    public void start() {
        System.out.println(this + "(" + appletName + ")" + " start");

        // Browsers may call start again after stop; once the applet is loaded, that call is
        // forwarded instead of reloading.
        if (appletStarted && applet != null) {
            applet.start();
        } else {
            // Only the first call starts loading, because loaderThread stays set even after
            // loading fails.
            if (loaderThread == null) {
                if (drawText) {
                    animator=new StatusRefreshThread(this);
                    animator.start();
                }
                loaderThread = new Thread(this);
                loaderThread.start();
            }
        }
    }
    
    /**
     * Called to stop the applet. This is called when the applet is
     * replaced or hidden from view.
     */
    public void stop() {
        System.out.println(this + "(" + appletName + ")" + " stop");

        // Before loading finishes there is nothing to stop except the animator; the loader thread
        // is left running.
        if (appletStarted) {
            if (applet != null) {
                applet.stop();
            }
        }

        if (animator != null) {
            animator.stopped=true;
        }
    }
    
    public void destroy() {
        System.out.println(this + "(" + appletName + ")" + " destroy");

        if (applet != null) {
            applet.destroy();
        }

        // Clearing and dropping the properties and applet fields makes every forwarding method
        // return its fallback after destroy.
        if (properties != null)
            properties.clear();
        properties = null;
        applet=null;
    }

    /*
     * Resizes the loaded applet along with the loader.
     */
    public void setBounds(int x, int y, int width, int height) { 
        // The loaded applet is resized to the new width and height, and cast to HoneycombApplet,
        // whenever the loader's bounds change.
        super.setBounds(x, y, width, height);
        if (applet != null) {
            ((HoneycombApplet)applet).resizeApplet(width,height);
        }
    }

    /**
     * Empty, so resize requests from the loaded applet through its stub have no effect; size
     * changes come only through setBounds.
     */
    public void appletResize(int width,int height) {
    }
}
