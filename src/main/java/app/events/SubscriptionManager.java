package app.events;

import events.HCComponent;

import fenrevel.FieldApplet;
import fenrevel.Statics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class contains the application specific logic for managing subscriptions
 * including:  creating, finding, enumerating and removing subscriptions.
 *
 **/
public class SubscriptionManager  {

    public HCComponent eventBus = null;
    public FieldApplet applet = null;
    int subscriptionCount = 0;
    Map subscriptionsByType = new HashMap();  // map of maps. Inner maps are indexed by subscription id.  Outer maps are indexed by event type
    Map eventCodes = new HashMap();
    Map listenersByType = new HashMap();

    public SubscriptionManager(HCComponent eventBus, FieldApplet inApplet) {

        this.eventBus = eventBus;
        this.applet = inApplet;

        this.eventCodes.put("MouseOverCellEvent", Integer.valueOf(65538));
        this.eventCodes.put("MouseOverGroupEvent", Integer.valueOf(65539));
        this.eventCodes.put("MouseMotionEvent", Integer.valueOf(65537));
        this.eventCodes.put("MouseClickOnCellEvent", Integer.valueOf(65540));
        this.eventCodes.put("TrackEvent", Integer.valueOf(131073));
        this.eventCodes.put("ZoomEvent", Integer.valueOf(131074));
        this.eventCodes.put("RedrawTreemapEvent", Integer.valueOf(131075));
        this.eventCodes.put("MouseDownOnCellEvent", Integer.valueOf(65541));
    }

    public String subscribe(String eventname, String callbackName) {

        if (Statics.INSTRUMENT) {
             System.out.println("SubscriptionManager: Subscribe request received for eventname = " + eventname + " with callback function = " + callbackName);
        }

        boolean subscriptionExists = false;
        boolean listenerExists = false;
        ProxyEventListener listener = null;
        Subscription thisSubscription = null;
        int eventCode = ((Integer) this.eventCodes.get(eventname)).intValue();

        try {

            subscriptionCount++;
            thisSubscription = new Subscription(Integer.toString(subscriptionCount), eventname, callbackName);
            thisSubscription.setEventCode(eventCode);

            // Check if a subscription already exists for this event type
            // If one exists, then use the same listener that is already registered for this event type
            if (this.subscriptionsByType.containsKey(eventname)) {

                listenerExists = true;

                ((HashMap) this.subscriptionsByType.get(eventname)).put(thisSubscription.getSubscriptionId(), thisSubscription);

                listener = (ProxyEventListener) this.listenersByType.get(eventname);
                thisSubscription.setListener(listener);

            } else {
                if (Statics.INSTRUMENT_LEVEL2) System.out.println("SubscriptionManager: First subscribe request for this event type");

                HashMap subscriptions = new HashMap();
                subscriptions.put(thisSubscription.getSubscriptionId(), thisSubscription);

                this.subscriptionsByType.put(eventname, subscriptions);

                // Create a new listener for this event type
                listener = new ProxyEventListener(this.applet, eventname, subscriptions);
                thisSubscription.setListener(listener);

                this.listenersByType.put(eventname, listener);

                // Register this with the event bus
                this.eventBus.addHCEventListener(listener, thisSubscription.eventCode);

            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        if (Statics.INSTRUMENT) {
            System.out.println("SubscriptionManager: Subscription created with subscription id = " + thisSubscription.getSubscriptionId());
        }

        return thisSubscription.getSubscriptionId();
    }

    public void unsubscribe(String subscriptionId) {
        if (Statics.INSTRUMENT) {
            System.out.println("SubscriptionManager: Unsubscribe request received for subscriptionId = " + subscriptionId);
        }

        // Find 'this' subscription. It is stored in the map indexed by eventName
        Subscription thisSubscription = findSubscription(subscriptionId);

        String eventType = thisSubscription.getEventType();

        HashMap subscriptionsForEventType = (HashMap) this.subscriptionsByType.get(eventType);
        subscriptionsForEventType.remove(subscriptionId);

    }

    public Subscription findSubscription(String subscriptionId) {

        Map.Entry entry1;
        Subscription thisSubscription = null;
        HashMap subscriptions = new HashMap();
        String foundSubscriptionType = null;

        try {

            Iterator iterator1 = this.subscriptionsByType.entrySet().iterator();
            while (iterator1.hasNext()) {
                entry1 = (Map.Entry) iterator1.next();

                subscriptions = (HashMap) this.subscriptionsByType.get(entry1.getKey());

                Iterator iterator2 = subscriptions.entrySet().iterator();
                while (iterator2.hasNext()) {

                    Map.Entry entry2 = (Map.Entry) iterator2.next();
                    thisSubscription = (Subscription) subscriptions.get(entry2.getKey());
                    if (thisSubscription.subscriptionId.equals(subscriptionId)) {

                        foundSubscriptionType = thisSubscription.getEventType();
                        break;
                    }
                }

                if (foundSubscriptionType != null){

                    // We found what we are looking for, don't check any more elements
                    break;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return thisSubscription;
    }

    public HashMap getSubscriptions(String eventType) {

        // Get the HashMap containing all subscriptions for this event type. The subscriptions
        // are indexed by subscription id
        return (HashMap) this.subscriptionsByType.get(eventType);

    }

    public void unsubscribeAllForType(String eventType) {
        if (Statics.INSTRUMENT_LEVEL2) {
           System.out.println("SubscriptionManager: Unsubscribing all subscriptions for EventType = " + eventType);
        }

        Map.Entry entry1;

        HashMap subscriptions = (HashMap) this.subscriptionsByType.get(eventType);

        // iterate over a copy, since unsubscribe removes entries from the map
        Iterator iterator1 = new HashMap(subscriptions).entrySet().iterator();

        while (iterator1.hasNext()) {
            entry1 = (Map.Entry) iterator1.next();
            unsubscribe((String) entry1.getKey());

        }
    }

    public void unsubscribeAll() {
        if (Statics.INSTRUMENT) {
            System.out.println("SubscriptionManager: Request to unsubscribe all subscriptions received");
        }

        try {
            HashMap subscriptions = new HashMap(this.subscriptionsByType);

            Iterator iterator1 = subscriptions.entrySet().iterator();
            while (iterator1.hasNext()) {

                Map.Entry entry1 = (Map.Entry) iterator1.next();

                // For this unique event type, get all subscriptions and unsubscribe
                unsubscribeAllForType((String) entry1.getKey());
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

}
