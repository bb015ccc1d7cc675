/*
 * Relays events from the applet to JavaScript callbacks in the page: one listener serves one event
 * type and holds a map of subscriptions keyed by subscription id. When an event arrives, it is
 * converted to JSON with an "eventData" object and an "attributeData" object, and each
 * subscription's callback is evaluated in the browser window. Mouse-over-cell events also record
 * the cell id on the applet and call the callback with no arguments.
 */
package app.events;

import org.json.JSONObject;
import org.json.JSONException;

import events.HCEvent;
import events.HCEventListener;
import events.MouseOverCellEvent;

import fenrevel.FieldApplet;
import fenrevel.GroupNode;
import fenrevel.Node;
import fenrevel.Statics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import netscape.javascript.JSObject;

/**
 * Proxy Event Listener (single instance per event type)
 * Includes Map of all subscriptions
 *
 **/
public class ProxyEventListener extends HCEventListener {
    protected FieldApplet applet = null;
    /**
     * Keys are subscription ids and values are Subscription objects.
     */
    protected HashMap subscriptions = null;  // Map of subscription objects indexed by subscription id
    protected String eventType = null;

    /**
     * The given map is stored as is, so later adds and removes act on the caller's map object.
     */
    public ProxyEventListener(FieldApplet applet, String eventType, HashMap existingSubscriptions){
        // need reference to applet to handle onMouseOver events and reach the javascript window
        if (Statics.INSTRUMENT) {
            System.out.println("ProxyEventListener: Creating new ProxyEventListener for eventType = " + eventType);
        }
        this.applet = applet;
        this.subscriptions = existingSubscriptions;
        this.eventType = eventType;
    }

    public void setEventType(String eventType){
        this.eventType = eventType;
    }

    public String getEventType(){
        return this.eventType;
    }

    /**
     * A subscription with an id that is already present replaces the earlier entry.
     */
    public void addSubscription(Subscription thisSubscription){
        this.subscriptions.put(thisSubscription.getSubscriptionId(), thisSubscription);
    }

    public void removeSubscription(Subscription thisSubscription){
        this.subscriptions.remove(thisSubscription.getSubscriptionId());
    }

    public int getSubscriptionCount(){
        return this.subscriptions.size();
    }

    public HashMap getSubscriptions(){
        return this.subscriptions;
    }

    @Override
    public synchronized void handleEvent(HCEvent hcEvent) {
        Map.Entry entry;
        Subscription thisSubscription;
        boolean mouseOverCell = false;

        JSONObject jsonObject = null;

        // Invoke the javascript callback of each subscription
        Iterator iterator = this.subscriptions.entrySet().iterator();
        while (iterator.hasNext()) {
            entry = (Map.Entry) iterator.next();
            thisSubscription = (Subscription) this.subscriptions.get(entry.getKey());

            try {
                jsonObject = toJson(hcEvent);

            } catch (Exception e) {

                e.printStackTrace();
            }

            if (hcEvent instanceof MouseOverCellEvent) {

                MouseOverCellEvent ev = (MouseOverCellEvent) hcEvent;
                // The cell id is passed to the applet as text, so a cell id of 7 becomes "7.0".
                String cellId = Double.toString(ev.getCellId());

                this.applet.setMouseOverCellId(cellId);
                mouseOverCell = true;
            }

            invokeCallback(thisSubscription, jsonObject, mouseOverCell);
        }
    }

    /**
     * Builds a JavaScript call from the callback name and evaluates it in the applet's page
     * window. For a callback "onSel" this gives "onSel();" for mouse-over events, or
     * "onSel({...});" with the JSON text otherwise.
     */
    public synchronized void invokeCallback(Subscription thisSubscription, JSONObject jsonObject, boolean mouseOverCell){

            JSObject win = JSObject.getWindow(this.applet);
            String evalStr = "";

            if (mouseOverCell) {
                evalStr = thisSubscription.callbackName + "();";
            } else {
                evalStr = thisSubscription.callbackName + "(" + jsonObject.toString() + ");";
            }
            win.eval(evalStr);
    }

    /**
     * Produces {"eventData":{...},"attributeData":{...}} from the event's map.
     */
    public JSONObject toJson(HCEvent hcEvent) throws JSONException {

        Map.Entry entry;

        HashMap dataMap = hcEvent.toMap();
        JSONObject json = new JSONObject();
        JSONObject eventJSON = new JSONObject();
        JSONObject attributeJSON = new JSONObject();

        Iterator iterator = dataMap.entrySet().iterator();

        while (iterator.hasNext()) {
            entry = (Map.Entry) iterator.next();

            // The key is matched ignoring case, and a cell id of negative infinity marks a group
            // node, which is reported as the text "GROUP_NODE" instead of a number.
            if (((String) entry.getKey()).equalsIgnoreCase("cellid") && ((Double)dataMap.get(entry.getKey())).doubleValue() == Double.NEGATIVE_INFINITY){
               eventJSON.put((String) entry.getKey(), "GROUP_NODE");
            } else {
                // All other entries are copied under their own key.
                eventJSON.put((String) entry.getKey(), dataMap.get(entry.getKey().toString()));
            }

            // The Node object is not well suited to being implemented as a JSON object, so
            // only the 'title' and 'count' attributes are returned if this node is a GroupNode.
            if (entry.getKey().equals("Node")){
                if ((Node) entry.getValue() instanceof GroupNode){
                    GroupNode groupNode = (GroupNode) entry.getValue();
                    attributeJSON.put("title", groupNode.getData("TITLE"));
                    attributeJSON.put("count", groupNode.getLeafCount());
                }
          }
        }

        json.put("eventData", eventJSON);
        json.put("attributeData", attributeJSON);

        if (Statics.INSTRUMENT_LEVEL3) {
          System.out.println("JSONObject: " + json.toString());
    }

        return json;
    }

}
