/*
 * Runs AamEncrypt.main twice against a local AamService stub and checks what it prints to standard
 * out. With a usable SM2 key it must print a reply with returnCode 0 and its decrypted data. With
 * an unusable key it must print a message that the request cannot be built. Output is captured by
 * swapping System.out.
 */
package com.icbc.aam;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icbc.stub.aam.AamService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class AamEncryptTest {

    @Test
    void mainPrintsTheReplyAndItsDecryptedData() throws Exception {
        // The stub's port and public key are read back into the request JSON.
        AamService service = new AamService(0, null);
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            AamEncrypt.main(new String[] {"{\"clientId\":\"c1\",\"partner_pub_key\":\"" + service.getPublicKey()
                    + "\",\"userName\":\"alice\",\"password\":\"secret\",\"serviceName\":\"svc\","
                    + "\"requestUrl\":\"http://127.0.0.1:" + service.getPort() + "\"}"});
            // a key the request can't be encrypted with: said, and nothing sent
            AamEncrypt.main(new String[] {"{\"clientId\":\"c1\",\"partner_pub_key\":\"04abcd\",\"userName\":\"alice\","
                    + "\"requestUrl\":\"http://127.0.0.1:" + service.getPort() + "\"}"});
        } finally {
            // Done in finally, so a throwing main leaves neither System.out redirected nor the
            // stub running.
            System.setOut(stdout);
            service.stop();
        }
        String printed = out.toString(StandardCharsets.UTF_8.name());
        assertTrue(printed.contains("\"returnCode\":\"0\""), printed);
        assertTrue(printed.contains("\"decryptData\":\"{\\\"userName\\\":\\\"alice\\\"}\""), printed);
        // The bad-key message must be the last output, after the first call's reply.
        assertTrue(printed.trim().endsWith("IUniformEmployee.authPassword请求无法构建：partner_pub_key加密失败"), printed);
    }
}
