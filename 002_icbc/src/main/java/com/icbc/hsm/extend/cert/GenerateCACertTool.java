/*
 * Command-line tool that connects to an HSM service, reads key strings, PKCS#10 requests and an
 * issuer DN from files named in its arguments, and writes two PEM certificates. The root
 * certificate and the second-level certificate are both signed with the root key string and both
 * carry the same issuer DN; only the request and the serial differ. main needs ten positional
 * arguments, read in order.
 */
package com.icbc.hsm.extend.cert;

import com.icbc.hsm.crypto.application.InitHsmService;

import java.net.UnknownHostException;
import java.util.Date;

/**
 * 该类包含一个main函数用来生成CA证书.
 */
public class GenerateCACertTool {
    /**
     * 初始化
     * @param hostname
     * @throws UnknownHostException
     */
    public static void init(String hostname) throws UnknownHostException {
        // The service name "F-HSM" and port 8889 are fixed; main calls this before generating any
        // certificate.
        InitHsmService.init("F-HSM", hostname, 8889, null);
    }

    /**
     * 开始生成证书.
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        // 定义本地名
        int x = 0;
        // The argument order is: host, root key file, root request file, second key file, second
        // request file, issuer file, root serial, second serial, root output path, second output
        // path. Serials are hex, since generateCertificate parses them with radix 16, and fewer
        // than ten arguments throws ArrayIndexOutOfBoundsException.
        String hostname = args[x++];
        String rootCAprivatekey_path = args[x++];
        String rootCAP10String_path = args[x++];
        String secondCAprivatekey_path = args[x++];
        String secondCAP10String_path = args[x++];
        String rootCAissuer_path = args[x++];
        String rootCASn = args[x++];
        String secondCASn = args[x++];
        String rootCAcert_path = args[x++];
        String secondCAcert_path = args[x++];


        //hsm服务器初始化
        init(hostname);
        //ROOT CA private key 一级CA的rootkey（硬件中存在的索引）
        String rootCAprivatekey = new String(CaManagement.readFile(rootCAprivatekey_path));

        //ROOT P10 一级CA的p10request
        byte[] rootCAP10String_bytes = CaManagement.readFile(rootCAP10String_path);
        String rootCAP10String = new String(rootCAP10String_bytes);

        //SECOND CA private key 二级CA的secondkey（硬件中存在的索引）
        String secondCAprivatekey = new String(CaManagement.readFile(secondCAprivatekey_path));

        //SECOND P10 二级CA的p10request
        byte[] secondCAP10String_bytes = CaManagement.readFile(secondCAP10String_path);
        String secondCAP10String = new String(secondCAP10String_bytes);

        //ROOTCA 的Issuer
        String rootCAissuer = new String(CaManagement.readFile(rootCAissuer_path));

        //SECONDCA 的Issuer
        String secondCAissuer =rootCAissuer;


        System.out.println("ip:\r\n"+hostname+"\r\n");
        System.out.println("rootCAprivatekey:\r\n"+rootCAprivatekey+"\r\n");
        System.out.println("rootCAP10String:\r\n"+rootCAP10String+"\r\n");
        System.out.println("secondCAprivatekey:\r\n"+secondCAprivatekey+"\r\n");
        System.out.println("secondCAP10String:\r\n"+secondCAP10String+"\r\n");
        System.out.println("rootCAissuer:\r\n"+rootCAissuer+"\r\n");
        System.out.println("secondCAissuer:\r\n"+secondCAissuer+"\r\n");
        System.out.println("rootCASn:\r\n"+rootCASn+"\r\n");
        System.out.println("secondCASn:\r\n"+secondCASn+"\r\n");
        // Validity starts 50 seconds before now and runs 5,000,000,000,000 ms (5e9 seconds, about
        // 158 years) past now.
        Date beginTime = new Date(System.currentTimeMillis() - 50000);
        Date endTime = new Date(System.currentTimeMillis() + 5000000000000L);
        CaManagement cm = new CaManagement();
        //ROOT CA
        String[] rootca_result = cm.generateCertificate(rootCAprivatekey, rootCAP10String, rootCASn, rootCAissuer, beginTime, endTime);
        // If the root certificate fails, the tool stops before the second one and writes no output
        // file.
        if (!"0000".equals(rootca_result[0])) {
            System.out.println("rootCAcert generate fail: " + rootca_result[0]);
            return;
        }
        String  rootca_crt = rootca_result[1];
        byte[] rootcal = rootca_crt.getBytes();
        // The PEM text is written using the platform default charset.
        CaManagement.writeFile(rootcal,rootCAcert_path);
        System.out.println("rootCAcert have generate in "+rootCAcert_path+"\r\n"+ rootca_crt);

        //SECOND CA
        String[] secondca_result = cm.generateCertificate(rootCAprivatekey, secondCAP10String, secondCASn, secondCAissuer, beginTime, endTime);
        if (!"0000".equals(secondca_result[0])) {
            System.out.println("secondCAcert generate fail: " + secondca_result[0]);
            return;
        }
        String  secondca_crt = secondca_result[1];
        byte[] secondcal = secondca_crt.getBytes();
        CaManagement.writeFile(secondcal,secondCAcert_path);
        System.out.println("sencondCAcert have generate in "+secondCAcert_path+"\r\n"+ secondca_crt);
    }
}
