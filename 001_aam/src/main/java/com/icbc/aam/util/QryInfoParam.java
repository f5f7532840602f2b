/*
 * Mutable holder for an information query, read by EncryptUtils.getQryInfoParamJson. serviceName,
 * clientId and serviceIp go into the cleartext envelope under upper-case keys. queryInfo,
 * queryFlag and IgnoreStatus are encrypted as QUERYINFO, QUERYFLAG and IGNORESTATUS.
 */
package com.icbc.aam.util;

/*
 * 信息查询参数类
 *
 */
public class QryInfoParam {
    private String serviceName;  //服务名称

    private String clientId;  //客户端ID

    private String serviceIp;  //服务器 IP

    private String queryInfo;   //查询信息

    private String queryFlag;   //查询条件

    private String IgnoreStatus;   //忽略状态标志



    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getServiceIp() {
        return serviceIp;
    }

    public void setServiceIp(String serviceIp) {
        this.serviceIp = serviceIp;
    }

    public String getQueryInfo() {
        return queryInfo;
    }

    public void setQueryInfo(String queryInfo) {
        this.queryInfo = queryInfo;
    }

    public String getQueryFlag() {
        return queryFlag;
    }

    public void setQueryFlag(String queryFlag) {
        this.queryFlag = queryFlag;
    }

    public String getIgnoreStatus() {
        return IgnoreStatus;
    }

    public void setIgnoreStatus(String ignoreStatus) {
        // The parameter differs from the field only in case, so the plain assignment targets the
        // field.
        IgnoreStatus = ignoreStatus;
    }



}
