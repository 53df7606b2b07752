/*
 * Only stores fields; the type alone can be read back.
 */
package com.valrera.android.sdk.bean;

/**
 * Stand-in for the ad service's request bean (see XSAdSdk): which ad to show, and for what.
 */
public class AdData {
    private String id;
    private String source;
    private String type;
    private boolean cdIgnor;
    private boolean redPacket;

    public void setId(String id) {
        this.id = id;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCdIgnor(boolean cdIgnor) {
        this.cdIgnor = cdIgnor;
    }

    public void setRedPacket(boolean redPacket) {
        this.redPacket = redPacket;
    }
}
