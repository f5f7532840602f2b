/*
 * Command-line client for one password-authentication call. It reads a JSON argument, copies its
 * fields into an AuthPwdParam, and has EncryptUtils encrypt the credentials and sign the envelope.
 * It then POSTs the envelope with a shared OkHttp client and prints the reply. The backup key from
 * the same EncryptUtils call is kept to decrypt the reply's data field, and the response is closed
 * in finally.
 */
package com.icbc.aam;

import com.alibaba.fastjson.JSONObject;
import com.icbc.aam.util.AuthPwdParam;
import com.icbc.aam.util.EncryptUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AamEncrypt {

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON_CONTENT_TYPE = MediaType.parse("application/json;charset=UTF-8");
    private static final String AAM_URL = "/json/com.icbc.aam.service.IUniformEmployee/1.0/authPassword";

    /**
     * args[0] 为 JSON 参数串，包含 clientId、partner_pub_key、userName、password、serviceName、
     * verificationCode、verifyRequestNo、verifyType、deviceNum、outFlag、requestUrl。
     */
    public static void main(String[] args) {
        // With no argument this line throws before anything is sent; a key missing from the JSON
        // leaves its variable null.
        String paramJsonStr = args[0];
        JSONObject paramJson = JSONObject.parseObject(paramJsonStr);
        String clientId = paramJson.getString("clientId");
        String partner_pub_key = paramJson.getString("partner_pub_key");
        String userName = paramJson.getString("userName");
        String password = paramJson.getString("password");
        String serviceName = paramJson.getString("serviceName");
        String verificationCode = paramJson.getString("verificationCode");
        String verifyRequestNo = paramJson.getString("verifyRequestNo");
        String verifyType = paramJson.getString("verifyType");
        //设备号
        String deviceNum = paramJson.getString("deviceNum");
        String outFlag = paramJson.getString("outFlag");
        String DSF_URL = paramJson.getString("requestUrl");
        AuthPwdParam pwdParam = new AuthPwdParam();
        pwdParam.setClientId(clientId);
        pwdParam.setCryptFlag(null);
        // Flag "3" selects SM3 in DigestEnum for the envelope digest.
        pwdParam.setDigestFlag("3");
        pwdParam.setUserName(userName);
        pwdParam.setPassword(password);
        pwdParam.setLang(null);
        pwdParam.setServiceName(serviceName);
        pwdParam.setVerificationCode(verificationCode);
        pwdParam.setVerifyRequestNo(verifyRequestNo);
        pwdParam.setVerifyType(verifyType);
        pwdParam.setDeviceNum(deviceNum);
        pwdParam.setOutFlag(outFlag);
        List authParamList = EncryptUtils.getAuthParamJson(pwdParam, partner_pub_key);
        // The list is [backupKey, envelopeJson] on success but holds only the envelope JSON when
        // encryption failed, so fewer than two elements stops here.
        if (authParamList.size() < 2) {
            System.out.println("IUniformEmployee.authPassword请求无法构建：partner_pub_key加密失败");
            return;
        }
        Response response = null;
        try {
            // The envelope is wrapped in brackets so it is sent as a one-element JSON array;
            // requestUrl supplies the base address and AAM_URL the service path.
            response = getResponse("[" + authParamList.get(1) + "]", DSF_URL + AAM_URL);
            // Other status codes print nothing.
            if (response != null && response.code() == 200) {
                printResult(response.body().string(), authParamList.get(0).toString());
            }
        } catch (IOException e) {
            System.out.println("IUniformEmployee.authPassword请求异常，异常信息：" + e.toString());
            e.printStackTrace();
        } finally {
            if (response != null) {
                response.close();
            }
        }


    }

    private static Response getResponse(String paramJson, String url) throws IOException {
        RequestBody requestBody = RequestBody.create(JSON_CONTENT_TYPE, paramJson);
        Request request = new Request.Builder().url(url).post(requestBody).build();
        return CLIENT.newCall(request).execute();
    }

    /**
     * randomKey receives the backup key, element 0 of the list; the reply is printed raw, then
     * printed again with decryptData added when a data field is present.
     */
    private static void printResult(String repJson, String randomKey) {
        JSONObject object = JSONObject.parseObject(repJson);
        System.out.println(object.toString());

        if (object.getString("data") != null){
            String decryptData = EncryptUtils.decrypt(object.getString("data"), randomKey);
            object.put("decryptData", decryptData);
            System.out.println(object.toJSONString());
        }
    }

}
