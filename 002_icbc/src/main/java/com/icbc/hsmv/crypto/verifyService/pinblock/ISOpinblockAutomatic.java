/*
 * Holds an ISO PIN block and PAN together with workface, zoneno, brno and workdate values, all
 * reachable through accessors.
 */
package com.icbc.hsmv.crypto.verifyService.pinblock;

public class ISOpinblockAutomatic extends Pinblock {
    private String workdate;
    private String workface;
    private String zoneno;
    private String brno;
    /**
     * Package-private, so only classes in this package can create one; workdate is left null here
     * and is set only through setWorkdate.
     */
    ISOpinblockAutomatic(String pinblock, String pan, String workface, String zoneno, String brno){
        this.pinblock = pinblock;
        this.pan = pan;
        this.workface = workface;
        this.zoneno = zoneno;
        this.brno = brno;
    }
    /**
     * Returns the given object's pinblock unchanged without reading anything in this object; a
     * null argument throws NullPointerException.
     */
    public String ISOpinblockAutomaticToISOpinblock(ISOpinblock orig){
        return orig.getPinblock();
    }
    public void setBrno(String brno) {
        this.brno = brno;
    }
    public String getBrno() {
        return brno;
    }
    public void setWorkface(String workface) {
        this.workface = workface;
    }
    public String getWorkface() {
        return workface;
    }
    public void setWorkdate(String workdate) {
        this.workdate = workdate;
    }
    public String getWorkdate() {
        return workdate;
    }
    public void setZoneno(String zoneno) {
        this.zoneno = zoneno;
    }
    public String getZoneno() {
        return zoneno;
    }
}
