/*
 * Builds request bodies for the password service. Each public builder splits its input into a
 * cleartext envelope map and a sensitive data map, and serialises the data map to JSON. It
 * encrypts that JSON through SoftEncryptUtils and stores the returned wrapped key and hex
 * ciphertext in the envelope as randomKey and data. Four of the six builders then sign the
 * envelope with a digest over serviceName, randomKey, clientId, the plaintext data JSON, timestamp
 * and the AAM suffix, using the algorithm DigestEnum picks. Each returns a list whose last element
 * is the envelope JSON and, when encryption succeeded, whose first element is the backup key that
 * decrypt needs for the reply.
 */
package com.icbc.aam.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * AAM PASSWORD 算法工具类(默认采用 sm2, sm3, sm4)
 */
public final class EncryptUtils {
    private static final String AAM = "AAM";
    /**
     * Keys that getEncryptParamJson keeps in the cleartext envelope; every other key of the
     * caller's map is moved into the encrypted data.
     */
    private static final List<String> defaultParams = Arrays.asList("serviceName", "lang", "clientId",
            "cryptFlag", "digestFlag", "timestamp", "outFlag", "serviceIp");

    private EncryptUtils() {
        throw new UnsupportedOperationException("no instance");
    }

    /**
     * 获取状态查询参数
     *
     * @param param            userName
     * @param partnerPubKey public cert
     * @return paramJson
     */
    public static List<String> getQryStatusParamJson(Map<String, String> param, String partnerPubKey) {
        // Only userName is encrypted here, and no digest is added. The caller's map is changed in
        // place: it gains randomKey and has userName replaced by the hex ciphertext. The result is
        // [backupKey, paramJson], or just [paramJson] with the plaintext userName if encryption
        // failed.
        requireNonNull(param, "param not null");
        requireNonNull(partnerPubKey, "partner public key not blank");

        List<String> retResultList = new ArrayList<>(2);

        List<String> encryptResultList = SoftEncryptUtils.encrypt(param.get("userName"), partnerPubKey);
        if (!encryptResultList.isEmpty()) {
            param.put("randomKey", encryptResultList.get(0));
            param.put("userName", encryptResultList.get(1));
            retResultList.add(encryptResultList.get(2));
        }

        retResultList.add(StringUtils.simpleConcatJson(param));

        return retResultList;
    }

    /**
     * 获取验证用户名以及经过加密的密码参数 JSON。
     *
     * @param param            用户名、密码等认证参数
     * @param partnerPubKey public cert
     * @return paramJson [backupKey, paramJson]
     */
    public static List<String> getAuthParamJson(AuthPwdParam param, String partnerPubKey) {
        requireNonNull(param, "param not null");
        requireNonNull(partnerPubKey, "partner public key not blank");

        // Credentials go into dataMap, which is encrypted; routing and signing fields go into
        // paramMap, which is sent in clear.
        Map<String, String> dataMap = creatDataMap(param);
        Map<String, String> paramMap = createReqParamMap(param);

        List<String> retResultList = new ArrayList<>(2);

        String dataJson = StringUtils.simpleConcatJson(dataMap);
        List<String> encryptResultList = SoftEncryptUtils.encrypt(dataJson, partnerPubKey);
        // On failure encrypt returns an empty list, so the envelope gets no randomKey or data and
        // the returned list holds only the envelope JSON.
        if (!encryptResultList.isEmpty()) {
            paramMap.put("randomKey", encryptResultList.get(0));
            paramMap.put("data", encryptResultList.get(1));
            retResultList.add(encryptResultList.get(2));
        }

        // The digest covers the plaintext data JSON rather than the ciphertext, and it must be
        // built after randomKey is set. If encryption failed, randomKey is absent from paramMap
        // and the concatenation contributes the text null in its place.
        String digestData = paramMap.get("serviceName") + paramMap.get("randomKey") + paramMap.get("clientId")
                + dataJson + paramMap.get("timestamp") + AAM;
        // Reads the raw digestFlag, so a null or unknown value falls back to SM3 even though the
        // envelope carries the defaulted string.
        String digestFlag = DigestEnum.getDigestByFlag(param.getDigestFlag());
        String digest = MessageDigestUtils.generateHash(digestData, digestFlag);

        // Added only after hashing, so the digest field is not part of its own input.
        paramMap.put("digest", digest);

        retResultList.add(StringUtils.simpleConcatJson(paramMap));

        return retResultList;
    }


    /**
     * Info queries use upper-case envelope keys and carry no timestamp and no digest; the result
     * is [backupKey, paramJson], or just [paramJson] if encryption failed.
     */
    public static List<String> getQryInfoParamJson(QryInfoParam param, String partnerPubKey) {
        requireNonNull(param, "param not null");
        requireNonNull(partnerPubKey, "partner public key not blank");

        Map<String, String> dataMap = creatQryDataMap(param);
        Map<String, String> paramMap = createQryReqParamMap(param);

        List<String> retResultList = new ArrayList<>();

        String dataJson = StringUtils.simpleConcatJson(dataMap);
        List<String> encryptResultList = SoftEncryptUtils.encrypt(dataJson, partnerPubKey);
        if (!encryptResultList.isEmpty()) {
            paramMap.put("randomKey", encryptResultList.get(0));
            paramMap.put("data", encryptResultList.get(1));
            retResultList.add(encryptResultList.get(2));
        }

        retResultList.add(StringUtils.simpleConcatJson(paramMap));

        return retResultList;
    }
    /**
     * 获取修改密码参数 JSON
     *
     * @param param            param
     * @param partnerPubKey partnerPubKey
     * @return List<String>
     */

    public static List<String> getModifyParamJson(ModifyResetPwdParam param, String partnerPubKey) {
        requireNonNull(param, "param not null");
        requireNonNull(partnerPubKey, "partner public key not blank");

        Map<String, String> dataMap = creatModifyDataMap(param);
        // Modify and reset share the envelope builder and differ only in the data map: modify
        // sends the new and confirmation passwords plus the verification fields, while reset sends
        // only username and ID.
        Map<String, String> paramMap = createModifyResetReqParamMap(param);

        List<String> retResultList = new ArrayList<>(2);

        String dataJson = StringUtils.simpleConcatJson(dataMap);
        List<String> encryptResultList = SoftEncryptUtils.encrypt(dataJson, partnerPubKey);
        if (!encryptResultList.isEmpty()) {
            paramMap.put("randomKey", encryptResultList.get(0));
            paramMap.put("data", encryptResultList.get(1));
            retResultList.add(encryptResultList.get(2));
        }

        String digestData = paramMap.get("serviceName") + paramMap.get("randomKey") + paramMap.get("clientId")
                + dataJson + paramMap.get("timestamp") + AAM;
        String digestFlag = DigestEnum.getDigestByFlag(param.getDigestFlag());
        String digest = MessageDigestUtils.generateHash(digestData, digestFlag);

        paramMap.put("digest", digest);

        retResultList.add(StringUtils.simpleConcatJson(paramMap));

        return retResultList;
    }

    /**
     * 获取重置密码参数 JSON
     *
     * @param param            param
     * @param partnerPubKey partnerPubKey
     * @return List<String>
     */

    public static List<String> getResetParamJson(ModifyResetPwdParam param, String partnerPubKey) {
        requireNonNull(param, "param not null");
        requireNonNull(partnerPubKey, "partner public key not blank");

        Map<String, String> dataMap = creatResetDataMap(param);
        Map<String, String> paramMap = createModifyResetReqParamMap(param);

        List<String> retResultList = new ArrayList<>(2);

        String dataJson = StringUtils.simpleConcatJson(dataMap);
        List<String> encryptResultList = SoftEncryptUtils.encrypt(dataJson, partnerPubKey);
        if (!encryptResultList.isEmpty()) {
            paramMap.put("randomKey", encryptResultList.get(0));
            paramMap.put("data", encryptResultList.get(1));
            retResultList.add(encryptResultList.get(2));
        }

        String digestData = paramMap.get("serviceName") + paramMap.get("randomKey") + paramMap.get("clientId")
                + dataJson + paramMap.get("timestamp") + AAM;
        String digestFlag = DigestEnum.getDigestByFlag(param.getDigestFlag());
        String digest = MessageDigestUtils.generateHash(digestData, digestFlag);

        paramMap.put("digest", digest);

        retResultList.add(StringUtils.simpleConcatJson(paramMap));

        return retResultList;
    }


    /**
     * 获取加密参数 JSON；不在默认参数列表中的键会被移入加密数据。
     *
     * @param param    请求参数
     * @param partnerPubKey public cert
     * @return paramJson
     */
    public static List<String> getEncryptParamJson(Map<String, String> param, String partnerPubKey)
    {
        requireNonNull(param, "param not null");
        requireNonNull(partnerPubKey, "partner public key not blank");

        // Written into the caller's map before the split; since timestamp is one of defaultParams,
        // it stays in the envelope and feeds the digest.
        param.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // Removes every non-default key from param as it copies it, so afterwards the caller's map
        // holds only envelope keys. Example: {serviceName:s, clientId:c, userName:u} leaves
        // dataMap {userName:u} and param {serviceName:s, clientId:c, timestamp:...}.
        Map<String, String> dataMap = creatReqDataMap(param, defaultParams);

        List<String> retResultList = new ArrayList<>(2);

        String dataJson = StringUtils.simpleConcatJson(dataMap);
        List<String> encryptResultList = SoftEncryptUtils.encrypt(dataJson, partnerPubKey);
        if (!encryptResultList.isEmpty())
        {
            param.put("randomKey", encryptResultList.get(0));
            param.put("data", encryptResultList.get(1));
            retResultList.add(encryptResultList.get(2));
        }

        String digestData = param.get("serviceName") + param.get("randomKey") + param.get("clientId")
                + dataJson + param.get("timestamp") + AAM;
        // digestFlag is read from the caller's map; if it is absent, DigestEnum falls back to SM3.
        String digestFlag = DigestEnum.getDigestByFlag(param.get("digestFlag"));
        String digest = MessageDigestUtils.generateHash(digestData, digestFlag);

        param.put("digest", digest);

        // The caller's map itself becomes the envelope, so it ends up also holding randomKey, data
        // and digest.
        retResultList.add(StringUtils.simpleConcatJson(param));

        return retResultList;
    }
    private static Map<String, String> createReqParamMap(AuthPwdParam param) {
        Map<String, String> paramMap = new HashMap<>(10);
        paramMap.put("serviceName", StringUtils.defaultString(param.getServiceName()));
        paramMap.put("lang", StringUtils.defaultString(param.getLang()));
        paramMap.put("clientId", StringUtils.defaultString(param.getClientId()));
        paramMap.put("cryptFlag", StringUtils.defaultString(param.getCryptFlag()));
        paramMap.put("digestFlag", StringUtils.defaultString(param.getDigestFlag()));
        // Captured once and read back from this map when the digest is built, so the envelope and
        // the digest use the same timestamp.
        paramMap.put("timestamp", String.valueOf(System.currentTimeMillis()));
        paramMap.put("outFlag", StringUtils.defaultString(param.getOutFlag()));
        return paramMap;
    }

    private static Map<String, String> creatDataMap(AuthPwdParam param) {
        Map<String, String> dataMap = new HashMap<>(10);
        dataMap.put("userName", StringUtils.defaultString(param.getUserName()));
        dataMap.put("password", StringUtils.defaultString(param.getPassword()));
        dataMap.put("verifyRequestNo", StringUtils.defaultString(param.getVerifyRequestNo()));
        dataMap.put("verificationCode", StringUtils.defaultString(param.getVerificationCode()));
        // The client IP comes from this host, or from an environment override, through
        // LocalIpUtils rather than from the caller.
        dataMap.put("clientIp", LocalIpUtils.getHostIp());
        dataMap.put("verifyType", StringUtils.defaultString(param.getVerifyType()));
        dataMap.put("deviceNum", StringUtils.defaultString(param.getDeviceNum()));
        return dataMap;
    }

    private static Map<String, String> creatQryDataMap(QryInfoParam param) {
        Map<String, String> dataMap = new HashMap<>(10);
        dataMap.put("QUERYINFO", StringUtils.defaultString(param.getQueryInfo()));
        dataMap.put("QUERYFLAG", StringUtils.defaultString(param.getQueryFlag()));
        dataMap.put("IGNORESTATUS", StringUtils.defaultString(param.getIgnoreStatus()));
        return dataMap;
    }

    private static Map<String, String> createQryReqParamMap(QryInfoParam param) {
        Map<String, String> paramMap = new HashMap<>(10);
        paramMap.put("SERVICENAME", StringUtils.defaultString(param.getServiceName()));
        paramMap.put("CLIENTID", StringUtils.defaultString(param.getClientId()));
        paramMap.put("SERVICEIP", StringUtils.defaultString(param.getServiceIp()));

        return paramMap;
    }

    /**
     * Seeds randomKey, data and digest with empty strings, so these keys are present in the
     * envelope even when encryption fails; in that case the empty randomKey enters the digest
     * input.
     */
    private static Map<String, String> createModifyResetReqParamMap(ModifyResetPwdParam param) {
        Map<String, String> paramMap = new HashMap<>(10);
        paramMap.put("randomKey", "");
        paramMap.put("digestFlag", StringUtils.defaultString(param.getDigestFlag()));
        paramMap.put("clientId", StringUtils.defaultString(param.getClientId()));
        paramMap.put("data", "");
        paramMap.put("digest", "");
        paramMap.put("serviceName", StringUtils.defaultString(param.getServiceName()));
        paramMap.put("lang", StringUtils.defaultString(param.getLang()));
        paramMap.put("timestamp", String.valueOf(System.currentTimeMillis()));
        return paramMap;
    }

    private static Map<String, String> creatModifyDataMap(ModifyResetPwdParam param) {
        Map<String, String> dataMap = new HashMap<>(10);
        dataMap.put("USERNAME", StringUtils.defaultString(param.getUsername()));
        dataMap.put("IDENTIFY_CODE", StringUtils.defaultString(param.getIdentifycode()));
        dataMap.put("NEW_PASS", StringUtils.defaultString(param.getNewpass()));
        dataMap.put("COMFIRM_PASS", StringUtils.defaultString(param.getComfirmpass()));
        dataMap.put("verifyRequestNo", StringUtils.defaultString(param.getVerifyRequestNo()));
        dataMap.put("verificationCode", StringUtils.defaultString(param.getVerificationCode()));
        dataMap.put("verifyType", StringUtils.defaultString(param.getVerifyType()));
        return dataMap;
    }
    private static Map<String, String> creatResetDataMap(ModifyResetPwdParam param) {
        Map<String, String> dataMap = new HashMap<>(10);
        dataMap.put("USERNAME", StringUtils.defaultString(param.getUsername()));
        dataMap.put("ID", StringUtils.defaultString(param.getId()));
        return dataMap;
    }

    private static Map<String, String> creatReqDataMap(Map<String, String> param, List<String> paramList) {
        Map<String, String> dataMap = new HashMap<>(10);
        Iterator<Map.Entry<String, String>> it = param.entrySet().iterator();
        // Removal goes through the iterator, which lets entries be dropped from the HashMap during
        // iteration without a ConcurrentModificationException.
        while (it.hasNext())
        {
            Map.Entry<String, String> entry = it.next();
            if (!paramList.contains(entry.getKey()))
            {
                dataMap.put(entry.getKey(), StringUtils.defaultString(entry.getValue()));
                it.remove();
            }
        }

        return dataMap;
    }

    /**
     * The backup key must be element 0 of a builder's result for the same request; an empty string
     * comes back if decryption fails.
     */
    public static String decrypt(String encStr, String backupKey) {
        requireNonNull(encStr, "encrypt string not blank");
        requireNonNull(backupKey, "backup key not blank");

        return SoftEncryptUtils.decrypt(encStr, backupKey);
    }

    /**
     * Null gives NullPointerException; a String that is empty after trim, such as "  ", gives
     * IllegalArgumentException; any other non-null object passes.
     */
    private static void requireNonNull(Object obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }

        if (obj instanceof String) {
            String str = (String) obj;
            if (str.trim().length() == 0) {
                throw new IllegalArgumentException(message);
            }
        }
    }

}
