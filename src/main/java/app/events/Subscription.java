package app.events;

import events.HCEvent;

import fenrevel.Statics;

/**
 * The Subscription class is an object that holds information for a single subscription. It includes the subscription id,
 * event type, associated callback name, associated event listener and last event fired. This object is used as the value
 * in a Map where the key is the subscription id
 *
 * An application is likely to have a Map that contains one entry per subscription and another Map that contains a single
 * entry per event type.
 *
 **/
public class Subscription {
    int eventCode;
    String eventType;
    String callbackName; //function name to call
    String subscriptionId;
    HCEvent lastEvent;
    ProxyEventListener listener;




    public Subscription(String subscriptionId_, String eventType_, String callbackName_){

        if (Statics.INSTRUMENT) {
            System.out.println("Subscription: Creating new subscription with subscriptionid = " + subscriptionId_ + " and eventtname = " + eventType_ + " callback function = " + callbackName_);
        }

        this.subscriptionId = subscriptionId_;
        this.eventType = eventType_;
        this.callbackName = callbackName_;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getSubscriptionId(){
        return this.subscriptionId;
    }

    // returns this subscription unchanged; the argument is not used
    public Subscription withEventCode(int eventCode_) {
        return this;
    }

    public void setEventCode(int eventCode) {
        this.eventCode = eventCode;
    }

    public int getEventCode() {
        return this.eventCode;
    }

    public void setCallbackName(String callbackName) {
        this.callbackName = callbackName;
    }

    public String getCallbackName() {
        return this.callbackName;
    }

    public void setLastEvent(HCEvent hcEvent){
        this.lastEvent = hcEvent;
    }

    public HCEvent getLastEvent(){
        return this.lastEvent;
    }

    public void setListener(ProxyEventListener listener){
        this.listener = listener;
    }

    public ProxyEventListener getListener(){
        return this.listener;
    }

    public String getEventType(){
        return this.eventType;
    }

    public void setEventType(String eventType){
        this.eventType = eventType;
    }

}
