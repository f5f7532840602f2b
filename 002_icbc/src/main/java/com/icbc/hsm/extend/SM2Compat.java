/*
 * Normalizes and checks DER-encoded SM2 signatures, which are a SEQUENCE of two INTEGERs r and s,
 * by working on their hex text. reformatBcAsn1 widens an r or s value that is 31 bytes long to 32
 * bytes with a leading 00 and rebuilds the sequence. validateICBCAsn1 rejects a signature whose r
 * or s is a 32-byte INTEGER starting with 00. Both methods are static and independent, and main
 * runs both over fixed signatures, printing each result next to the expected one.
 */
package com.icbc.hsm.extend;

import com.icbc.hsm.utils.encoders.Hex;

import java.util.Arrays;

/**
 * Holds only static helpers and a demo entry point, so no state is shared between calls.
 */
public class SM2Compat {
    /**
     * 将r或s长度为31字节的asn1签名数据补齐前导00后重新编码。
     *
     * @param asn1 输入的asn1
     * @return 处理后的字节数组，不需处理时返回原数组。
     */
    public static byte[] reformatBcAsn1(byte[] asn1) {
        if (asn1 == null) return null;
        // Parsing uses fixed hex offsets: the sequence tag at 0, its one-byte length at 2, the r
        // tag at 4, r's length at 6 and r's value from 8. Lengths are doubled because each byte is
        // two hex digits.
        var hex = Hex.toHexString(asn1);
        // 136 hex digits is 68 bytes, the size of a sequence of two 31-byte INTEGERs (2 + 2+31 +
        // 2+31), so anything shorter cannot hold a value that needs padding.
        if (hex.length() < 136) return asn1;
        if (!"30".equalsIgnoreCase(hex.substring(0, 2))) {
            return asn1;
        }
        // A long-form sequence length such as 81 puts another byte here instead of 02, so such
        // input is returned as is.
        if (!"02".equalsIgnoreCase(hex.substring(4, 6))) {
            return asn1;
        }
        var r = (String) null;
        var s = (String) null;
        var rLen = 0;
        rLen = Integer.parseInt(hex.substring(6, 8), 16) * 2;
        if (8 + rLen > hex.length()) {
            return asn1;
        }
        r = hex.substring(8, (8 + rLen));
        var sLen = 0;
        // The byte after r is taken as s's tag without checking it, and s's length follows it, so
        // s's value starts at 8 + rLen + 4.
        sLen = Integer.parseInt(hex.substring((8 + rLen + 2),
                (8 + rLen + 2 + 2)), 16) * 2;
        if ((8 + rLen + 2 + 2 + sLen)
                > hex.length()) {
            return asn1;
        }
        s = hex.substring((8 + rLen + 2 + 2),
                (8 + rLen + 2 + 2 + sLen));
        // Bytes left over after s make the layout unknown, so the input is returned unchanged.
        if ((8 + rLen + 2 + 2 + sLen)
                != hex.length()) {
            return asn1;
        }
        // 62 hex digits is a 31-byte value. When neither value is 31 bytes there is nothing to
        // pad, and the same array object is returned, which Arrays.equals reports as equal.
        if ((rLen != 62) && (sLen != 62)) {
            return asn1;
        }
        if (rLen == 62) {
            r = "00" + r;
        }
        if (sLen == 62) {
            s = "00" + s;
        }
        var res = (String) null;
        // Lengths are re-derived from the padded values, and one length byte suffices because each
        // value is at most 33 bytes and the content at most 70. Example: r of 31 bytes and s of 33
        // bytes (3044 021f… 0221 00…) become 02 20 00… plus 02 21 00…, giving 69 bytes of content
        // and the header 30 45.
        res = "02" + String.format("%1$02X", r.length() / 2) + r + "02"
                + String.format("%1$02X", s.length() / 2) + s;
        return Hex.decode("30" + String.format("%1$02X", res.length() / 2) + res);
    }

    /**
     * 若r或s以"022000"开头（32字节且首字节为00），视为不合规。
     */
    public static boolean validateICBCAsn1(byte[] sign) {
        // A null or short signature is accepted as valid, so only inputs of at least 68 bytes are
        // examined.
        if (sign == null) return true;
        var regex = "022000";
        var signStr = Hex.toHexString(sign);

        if (signStr.length() < 136) return true;
        var i = -1;
        var j = -1;
        // 022000 at hex offset 4 means r is a 32-byte INTEGER (length 20) whose first byte is 00.
        // indexOf returns the first occurrence, and only a match exactly at r's tag counts.
        if ((i = signStr.indexOf(regex)) == 4)
            return false;
        // s is checked from the end: its tag, length and 32-byte value take 68 hex digits, so a
        // 32-byte s starts exactly 68 digits before the end. In the fifth demo input r is 33 bytes
        // and s begins 02 20 00, so this match makes the result false.
        if ((j = signStr.indexOf(regex, signStr.length() - 68)) == signStr.length() - 68)
            return false;
        return true;
    }

    /**
     * Each case prints the actual result beside the expected one. For reformatBcAsn1 the printed
     * boolean is Arrays.equals(input, output), which is true when the input came back unchanged.
     */
    public static void main(String[] args) {
        var mangledASN1 = (String) null;
        var a = 0;
        // Cases 1 and 2 have a 32-byte r starting with 00, case 3 has a 32-byte s starting with
        // 00, and case 4 has neither.
        var result = SM2Compat.validateICBCAsn1(
                Hex.decode("304402200068ab28481be4823bd8b2c0d2e23ebec5a9be637d1a7bf64e1b9a50326bf498022032f5b63b87e31e359324496b3696b89b0996dc5544c87d30817cdfd6d2805f96"));
        System.out.println("validate ICBC ASN1 result: " + result + " expect: false");
        result = SM2Compat.validateICBCAsn1(
                Hex.decode("304402200068ab28481be4823bd8b2c0d2e23ebec5a9be637d1a7bf64e1b9a50326bf49802200032b63b87e31e359324496b3696b89b0996dc5544c87d30817cdfd6d2805f96"));
        System.out.println("validate ICBC ASN1 result: " + result + " expect: false");
        result = SM2Compat.validateICBCAsn1(
                Hex.decode("304402200468ab28481be4823bd8b2c0d2e23ebec5a9be637d1a7bf64e1b9a50326bf49802200032b63b87e31e359324496b3696b89b0996dc5544c87d30817cdfd6d2805f96"));
        System.out.println("validate ICBC ASN1 result: " + result + " expect: false");
        result = SM2Compat.validateICBCAsn1(
                Hex.decode("304402200468ab28481be4823bd8b2c0d2e23ebec5a9be637d1a7bf64e1b9a50326bf49802201032b63b87e31e359324496b3696b89b0996dc5544c87d30817cdfd6d2805f96"));
        System.out.println("validate ICBC ASN1 result: " + result + " expect: true");

        result = SM2Compat.validateICBCAsn1(
                Hex.decode("30450221008f127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c02200032b63b87e31e359324496b3696b89b0996dc5544c87d30817cdfd6d2805f96"));
        System.out.println("validate ERROR ASN1 result: " + result + " expect: false");

        var input1 = (byte[]) null;
        var output1 = (byte[]) null;
        // These cases mix 31-, 32- and 33-byte r and s, and only those holding a 31-byte value are
        // rewritten. Case 3 has both values at 31 bytes and becomes a 30 44 sequence with two
        // 32-byte values.
        input1 = Hex.decode("3044021f127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c02210091cc0c9d8ba45dae7af2d0c3c9e306ad73a968470ba65134a85e5898472443f2");
        output1 = SM2Compat.reformatBcAsn1(input1);
        System.out.println("case1 is reformatted BC ASN1? " + Arrays.equals(input1, output1) + " output: " + Hex.toHexString(output1));
        input1 = Hex.decode("3043021f127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c022001cc0c9d8ba45dae7af2d0c3c9e306ad73a968470ba65134a85e5898472443f2");
        output1 = SM2Compat.reformatBcAsn1(input1);
        System.out.println("case2 is reformatted BC ASN1? " + Arrays.equals(input1, output1) + " output: " + Hex.toHexString(output1));
        input1 = Hex.decode("3042021f127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c021f1c0c9d8ba45dae7af2d0c3c9e306ad73a968470ba65134a85e5898472443f2");
        output1 = SM2Compat.reformatBcAsn1(input1);
        System.out.println("case3 is reformatted BC ASN1? " + Arrays.equals(input1, output1) + " output: " + Hex.toHexString(output1));
        input1 = Hex.decode("304502206f127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c0221008f1c0c9d8ba45dae7af2d0c3c9e306ad73a968470ba65134a85e5898472443f2");
        output1 = SM2Compat.reformatBcAsn1(input1);
        System.out.println("case4 is reformatted BC ASN1? " + Arrays.equals(input1, output1) + " output: " + Hex.toHexString(output1));
        input1 = Hex.decode("304402206f127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c02204f1c0c9d8ba45dae7af2d0c3c9e306ad73a968470ba65134a85e5898472443f2");
        output1 = SM2Compat.reformatBcAsn1(input1);
        System.out.println("case5 is reformatted BC ASN1? " + Arrays.equals(input1, output1) + " output: " + Hex.toHexString(output1));
        input1 = Hex.decode("304302206f127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c021f1c0c9d8ba45dae7af2d0c3c9e306ad73a968470ba65134a85e5898472443f2");
        output1 = SM2Compat.reformatBcAsn1(input1);
        System.out.println("case6 is reformatted BC ASN1? " + Arrays.equals(input1, output1) + " output: " + Hex.toHexString(output1));
        input1 = Hex.decode("30460221008f127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c0221009c980c9d8ba45dae7af2d0c3c9e306ad73a968470ba65134a85e5898472443f2");
        output1 = SM2Compat.reformatBcAsn1(input1);
        System.out.println("case7 is reformatted BC ASN1? " + Arrays.equals(input1, output1) + " output: " + Hex.toHexString(output1));
        input1 = Hex.decode("30450221008f127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c02207c980c9d8ba45dae7af2d0c3c9e306ad73a968470ba65134a85e5898472443f2");
        output1 = SM2Compat.reformatBcAsn1(input1);
        System.out.println("case8 is reformatted BC ASN1? " + Arrays.equals(input1, output1) + " output: " + Hex.toHexString(output1));
        input1 = Hex.decode("30440221009f127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c021f1c0c9d8ba45dae7af2d0c3c9e306ad73a968470ba65134a85e5898472443f2");
        output1 = SM2Compat.reformatBcAsn1(input1);
        System.out.println("case9 is reformatted BC ASN1? " + Arrays.equals(input1, output1) + " output: " + Hex.toHexString(output1));
        input1 = Hex.decode("30460221009f127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c021f1c0c9d8ba45dae7af2d0c3c9e306ad73a968470ba65134a85e5898472443f2");
        output1 = SM2Compat.reformatBcAsn1(input1);
        System.out.println("case10 is reformatted BC ASN1? " + Arrays.equals(input1, output1) + " output: null");
    }
}
