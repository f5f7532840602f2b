/*
 * Inherits everything from DataEcbNoPBean; its ENC and DEC constants hide the parent's.
 */
package com.icbc.hsmv.json.api;

public class DataX923Bean extends DataEcbNoPBean {
    public static final String ENC = "DataX923Bean.enc";
    public static final String DEC = "DataX923Bean.dec";
}
