/*
 * Reorders ciphertext made of C1 (two 32-byte coordinates), C2 and a 32-byte C3, and wraps it in
 * DER. encode skips the first input byte and reads C1, C2 and a trailing C3. It emits a SEQUENCE
 * of two INTEGERs for the coordinates, followed by C3 and then C2 as OCTET STRINGs. toC1C2C3 and
 * toC1C3C2 take input without that leading byte and move C3 between offset 64 and the end, each
 * undoing the other.
 */
package com.icbc.hsm.extend;

import com.icbc.bcprov.org.bouncycastle.asn1.ASN1EncodableVector;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Integer;
import com.icbc.bcprov.org.bouncycastle.asn1.DEROctetString;
import com.icbc.bcprov.org.bouncycastle.asn1.DERSequence;
import com.icbc.bcprov.org.bouncycastle.util.Arrays;

import java.math.BigInteger;

public class C1C2C3ToAns1 {

    public static byte[] encode(byte[] cipherText) throws  Exception{
        // Input needs at least 97 bytes: one skipped byte, 64 bytes of coordinates and the 32-byte
        // C3; e.g. 100 bytes leave a 3-byte C2 at offsets 65 to 67.
        byte[] r=Arrays.copyOfRange(cipherText, 1, 33); //C1 x
        byte[] s=Arrays.copyOfRange(cipherText, 33, 65); //C1 y
        byte[] c2=Arrays.copyOfRange(cipherText, 65, cipherText.length-32); //c2
        byte[] c3=Arrays.copyOfRange(cipherText, cipherText.length-32, cipherText.length); //c3

        ASN1EncodableVector v2 = new ASN1EncodableVector();
        // Sign argument 1 reads the coordinates as unsigned, so a first byte of 0x80 or more still
        // gives a positive INTEGER.
        v2.add(new ASN1Integer(new BigInteger(1, r)));
        v2.add(new ASN1Integer(new BigInteger(1, s)));
        v2.add(new DEROctetString(c3));  //C1C3C2
        v2.add(new DEROctetString(c2));
        return new DERSequence(v2).getEncoded("DER");
    }
    public static  byte[] toC1C2C3(byte [] C1C3C2) {
         //C1||C2||C3
        byte[] buf0=Arrays.copyOfRange(C1C3C2, 0, 32); //C1 x
        byte[] buf1=Arrays.copyOfRange(C1C3C2, 32, 64); //C1 y
        byte[] c3=Arrays.copyOfRange(C1C3C2, 64, 96); //c3
        byte[] c2=Arrays.copyOfRange(C1C3C2, 96, C1C3C2.length); //c2


        // For inputs of at least 96 bytes the output is as long as the input, since only C2 varies
        // in size.
        byte[] ret=new byte[96+c2.length];
        System.arraycopy(buf0,0,ret,0,buf0.length);//C1 x
        System.arraycopy(buf1,0,ret,32,buf1.length);//C1 y
        System.arraycopy(c2,0,ret,64,c2.length);//c2
        System.arraycopy(c3,0,ret,64+c2.length,c3.length);//c3
        return ret;
    }
    public static  byte[] toC1C3C2(byte [] C1C2C3) {
        //C1||C3||C2
        byte[] buf0=Arrays.copyOfRange(C1C2C3, 0, 32); //C1 x
        byte[] buf1=Arrays.copyOfRange(C1C2C3, 32, 64); //C1 y
        byte[] c2=Arrays.copyOfRange(C1C2C3, 64, C1C2C3.length-32); //c2
        byte[] c3=Arrays.copyOfRange(C1C2C3, C1C2C3.length-32, C1C2C3.length); //c3

        byte[] ret=new byte[96+c2.length];
        System.arraycopy(buf0,0,ret,0,buf0.length);//C1 x
        System.arraycopy(buf1,0,ret,32,buf1.length);//C1 y
        System.arraycopy(c3,0,ret,64,c3.length);//c3
        System.arraycopy(c2,0,ret,64+c3.length,c2.length);//c2

        return ret;
    }

}
