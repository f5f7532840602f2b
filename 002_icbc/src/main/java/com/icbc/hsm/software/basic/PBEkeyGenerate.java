/*
 * Derives key bytes from a password and a salt with PBKDF2, using HMAC over a digest chosen by
 * name. The checks run in a fixed order: digest name, then key length, then algorithm name. An
 * invalid digest is therefore reported even when the algorithm name is also wrong.
 */
package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.PBEParametersGenerator;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.MD5Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA1Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA224Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA256Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA384Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA512Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.software.exception.ParmErrorException;

public class PBEkeyGenerate {
    private PBEkeyGenerate(){
        
    }

    public static byte[] generatePBEKey(String algorithm, String digestAlgo, String type,int keyLen, byte[] password,
            byte[] salt,int iterationCount)throws Exception{
        Digest dg = null;
        // Uses the same digest names and SHA3- suffix parsing as MessageDigest. The chosen digest
        // becomes the HMAC inside PBKDF2.
        if ("MD5".equalsIgnoreCase(digestAlgo)) {
            dg = new MD5Digest();
        } else if ("SHA1".equalsIgnoreCase(digestAlgo)) {
            dg = new SHA1Digest();
        } else if ("SHA224".equalsIgnoreCase(digestAlgo)) {
            dg = new SHA224Digest();
        } else if ("SHA256".equalsIgnoreCase(digestAlgo)) {
            dg = new SHA256Digest();
        } else if ("SHA384".equalsIgnoreCase(digestAlgo)) {
            dg = new SHA384Digest();
        } else if ("SHA512".equalsIgnoreCase(digestAlgo)) {
            dg = new SHA512Digest();
        } else if (null != digestAlgo && digestAlgo.startsWith("SHA3-")) {
            String dgs = digestAlgo.substring("SHA3-".length());
            int hashszie = Integer.parseInt(dgs);
            dg = new SHA3Digest(hashszie);
        } else if (null != digestAlgo && digestAlgo.equalsIgnoreCase("SM3")) {
            dg = new SM3Digest();
        } else {
            throw new ParmErrorException("Digest Algorithm Name error:" + digestAlgo);
        }
        // keyLen is in bytes. Zero or negative values throw before any derivation starts.
        if(keyLen<=0){
            throw new ParmErrorException("keySize error:" + keyLen);
        }
        KeyParameter pbeKey=null;
        // Only PBKDF2 is accepted. The generator needs init with password, salt and iterationCount
        // before it can derive anything.
        if("PBKDF2".equalsIgnoreCase(algorithm)){
            PBEParametersGenerator generator=new PKCS5S2ParametersGenerator(dg);
            generator.init(password, salt, iterationCount);
            // keyLen is converted to bits: keyLen 32 becomes 256 bits and yields a 32-byte array.
            // "MAC" selects MAC parameters; any other type, including null, takes the general
            // path. For this generator both calls return a plain KeyParameter, which the cast
            // relies on.
            if("MAC".equalsIgnoreCase(type)){
                pbeKey = (KeyParameter) generator.generateDerivedMacParameters(keyLen * 8);
            }else{
                pbeKey = (KeyParameter) generator.generateDerivedParameters(keyLen * 8);
            }
            return pbeKey.getKey();
        }else{
            throw new ParmErrorException("PBE Algorithm Name error:"+algorithm);
        }

    }
}
