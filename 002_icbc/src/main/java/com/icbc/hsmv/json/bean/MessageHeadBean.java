/*
 * Holds one client IP string, set at construction or by setter; length() returns its character
 * count and needs it non-null.
 */
package com.icbc.hsmv.json.bean;

public class MessageHeadBean {
    private String messageIp; //客户端IP
    public String getMessageIp() {
        return messageIp;
    }

    public void setMessageIp(String messageIp) {
        this.messageIp = messageIp;
    }

    public int length() {
        return messageIp.length();
    }

    public MessageHeadBean(String messageIp) {
        this.messageIp = messageIp;
    }
}
