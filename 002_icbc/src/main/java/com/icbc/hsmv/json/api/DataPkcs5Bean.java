/*
 * Inherits every key and accessor of DataEcbNoPBean and adds name constants; its ENC and DEC hide
 * the parent's.
 */
package com.icbc.hsmv.json.api;

public class DataPkcs5Bean extends DataEcbNoPBean {
    public static final String ENC = "DataPkcs5Bean.enc";
    public static final String DEC = "DataPkcs5Bean.dec";
    public static final String AEIADEC = "DataPkcs5AciaBean.Acia.dec";
}
