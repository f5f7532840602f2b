/*
 * Computes and checks a numeric safe code from a terminal id, a terminal serial number, sent and
 * returned card numbers and sent and returned amounts. calSafeCode pads or truncates each field to
 * a fixed width and folds pairs of fields with add, which sums digit by digit modulo 10 with no
 * carry. It then mixes the nine-byte result with K2H. verSafeCode recomputes the code and compares
 * it with a supplied one.
 */
package com.icbc.hsm.safeParam;

/**
 * 安全码计算与校验
 */
public class BraceSafe {

	/**
	 * 计算字节位加并取模
	 * @Param 被加数数组 加数数组  进位数，即数组位数
	 * @param plus
	 * @param charOfNUm
	 * @return
	 */
    private static byte[] add(byte[] plus, byte[] charOfNUm, int num) {
 
        // Operands are sign-plus-digits: index 0 holds '-' or '0' and the rest are ASCII digits.
        // The two-byte "-1" error result differs in length from num, so feeding it into a later
        // add call gives "-1" again.
        byte[] retByte = new byte[num];

        if(plus.length==num&&charOfNUm.length==num){
        	if(num<2){
        		return new String("-1").getBytes();
        	}else{

                //被加数首位n-1位直接计算
                for(int i=1;i<num-1;i++){
                    // No carry moves between positions, so each digit stands alone, e.g. '7' plus
                    // '5' gives '2'.
                    int tmpAddValue=((int)plus[i]-0x30)+((int)charOfNUm[i]-0x30); //可见字符减去30刚好为10进制数字，可以直接加
                    retByte[i]=(byte)(tmpAddValue%10+0x30);
                }
                
                //单独计算首尾  加法最大隐患是负数先转成10进制  其他情况无影响
                int tmpFirstIntValue=(int)plus[num-1]-0x30;
                // Only the last digit takes its operand's sign; middle digits are added unsigned.
                if(plus[0]==0x2d){
                	tmpFirstIntValue=-tmpFirstIntValue;
                }
                int tmpSecondIntValue=(int)charOfNUm[num-1]-0x30;
                if(charOfNUm[0]==0x2d){
                	tmpSecondIntValue=-tmpSecondIntValue;
                }
                
                // Java's % keeps the dividend's sign, so a negative sum is split into a '-' sign
                // byte and its magnitude. For example, "-05" plus "003" with num 3 gives -5+3=-2,
                // so the result is "-02".
                int lastByteValue=(tmpFirstIntValue+tmpSecondIntValue)%10;
                retByte[0]=lastByteValue<0?(byte)0x2d:(byte)0x30;
                retByte[num-1]=(byte)((lastByteValue<0?-lastByteValue:lastByteValue)+0x30);

        	}
        }else{
        	return new String("-1").getBytes();//数组位与参数位不符合
        }
        return retByte;
        
    }
    
	/**
	 * 算法：  首位与末位相加 求得 首位校验位 末位首位 再相加求得 次末位   次首 末位 相加  求得  次首  三者相加求得 当前位...
	 * @param k2h
	 */
	private static byte[] K2H(byte[] k2h, int num) {
		
		//首尾先计算好，末位按首位符号取正负
		int head=(int)k2h[1]-0x30;
		// Replaces each position 1..num-1 in place with the mod-10 sum of its own original digit
		// and its two neighbours' original digits, treating those positions as a ring in which the
		// last and position 1 are adjacent. Only the last digit is signed, by k2h[0], so only sums
		// that include it can go negative.
		int plust=(int)k2h[num-1]-0x30;

		if(k2h[0]==0x2d){
			plust=-plust;
		}
		// The sign byte is read above before this write replaces it with the sign of the new last
		// digit.
		int lastByte=(((int)k2h[num-2]-0x30)+head+plust)%10;
		
		
		k2h[num-1]=(byte)((lastByte<0?-lastByte:lastByte)+0x30);
		k2h[0]=lastByte<0?(byte)0x2d:(byte)0x30;
		
		
		
		//次首位：次首、末位与第三位相加
		int tail=(head+plust+(int)k2h[2]-0x30)%10;
		// Position 1 is overwritten here, which is why head keeps its original digit for the loop.
		k2h[1]=tail<0?(byte)(-tail+0x30):(byte)(tail+0x30);
		
		//除去首次末次，中间的位数按照上一位、当前位和后一位  相加  
		int pretail=head;
		for(int i=2;i<num-2;i++){
			
			int temp=k2h[i]-0x30;//当前位运算会覆盖原值，所以前一位原值需要保存
			// k2h[i+1] has not been rewritten yet, so all three terms are original digits.
			k2h[i]=(byte)((pretail+(temp+(k2h[i+1]-0x30)))%10+0x30);
			pretail=temp;
		}

		// pretail now holds the original digit at num-3, so this closes the ring with the signed
		// last digit.
		tail=(pretail+(((int)k2h[num-2]-0x30)+plust))%10;
		k2h[num-2]=tail<0?(byte)(-tail+0x30):(byte)(tail+0x30);
		// Example: "012345678" becomes "016925816", with the last position 7+1+8=16, position 1
		// 1+8+2=11 and position 7 6+7+8=21, each reduced mod 10.
		return k2h;
	}

	/**
	 * 参数实际获取
	 * @param cTerminalId
	 * @param vCardInfoSend
	 * @param vCardNoSend
	 * @param vMoneySend
	 * @param vCardNoBack
	 * @param vMoneyBack
	 * @return
	 */
	@Deprecated
	public static String calSafeCode(String cTerminalId, String vCardInfoSend, String vCardNoSend, String vMoneySend, String vCardNoBack, String vMoneyBack) {
		
		// Returns "-2" if any argument is null and "-1" if the terminal id exceeds nine characters
		// or the serial exceeds six.
		int TerminalLength=9;//指定参数长度
		int TerminalCodeLength=6;
		int CardLength=18;
		int MoneyLength=18;
		int RSPCODELENGTH=9;
		
		if(cTerminalId==null||vCardInfoSend==null||vCardNoSend==null||vCardNoBack==null||vMoneySend==null||vMoneyBack==null){
			return "-2";
		}else{
			if(cTerminalId.length()>TerminalLength||vCardInfoSend.length()>TerminalCodeLength){
				return "-1";
			}else{
				cTerminalId=BraceString.leftFillZero(cTerminalId, TerminalLength);//终端号长度9位
				vCardInfoSend=BraceString.leftFillZero(vCardInfoSend, TerminalCodeLength);//终端流水号6位
				
				// For a card number not starting with '-', padding to 18 leaves a zero at index 0
				// that add reads as the sign byte.
				if(vCardNoSend.length()>CardLength-1){
					vCardNoSend=vCardNoSend.substring(0, CardLength-1);//参与计算时截取前17位，之后按18参与计算
				}
				vCardNoSend=BraceString.leftFillZero(vCardNoSend, CardLength);//补零18位
				
				if(vCardNoBack.length()>CardLength-1){
					vCardNoBack=vCardNoBack.substring(0, CardLength-1);//参与计算时截取前17位，之后按18参与计算
				}
				vCardNoBack=BraceString.leftFillZero(vCardNoBack, CardLength);//补零18位
				
				if(vMoneySend.length()>MoneyLength){//金额负数多位长度截取，后续读取金额参与时，首位符号不能丢失
					vMoneySend=vMoneySend.substring(0, MoneyLength);//参与计算时截取前18位，金额参与计算后去掉第一位
				}else{
					if(vMoneySend.length()==0){
						vMoneySend=BraceString.leftFillZero(vMoneySend, MoneyLength);//补零18位
					}else{
						// Padding a negative amount to 17 yields 18 characters with '-' kept
						// first, e.g. "-1302" becomes '-', thirteen zeros, then 1302.
						if(vMoneySend.charAt(0)=='-'){//金额带负号处理
							vMoneySend=BraceString.leftFillZero(vMoneySend, MoneyLength-1);//补零17位
						}else{
							vMoneySend=BraceString.leftFillZero(vMoneySend, MoneyLength);//补零18位
						}
					}
				}
								
				if(vMoneyBack.length()>MoneyLength){//金额负数多位长度截取，后续读取金额参与时，首位符号不能丢失
					vMoneyBack=vMoneyBack.substring(0, MoneyLength);//参与计算时截取前18位，金额参与计算后去掉第一位
				}else{
					if(vMoneyBack.length()==0){
						vMoneyBack=BraceString.leftFillZero(vMoneyBack, MoneyLength);//补零18位
					}else{
						if(vMoneyBack.charAt(0)=='-'){//金额带负号处理
							vMoneyBack=BraceString.leftFillZero(vMoneyBack, MoneyLength-1);//补零17位
						}else{
							vMoneyBack=BraceString.leftFillZero(vMoneyBack, MoneyLength);//补零18位
						}
					}
				}
				
				byte[] ret=add(vCardNoSend.getBytes(), vCardNoBack.getBytes(), CardLength);//发送卡号和返回多位卡号相加求卡号参与码
				byte[] amt=add(vMoneySend.getBytes(), vMoneyBack.getBytes(), MoneyLength);//发送金额和返回金额相加求金额参与码 ，金额前几位为整数部分，后几位为小数部分
				
				String tmpStr=String.valueOf((char)amt[0]);//第一位0x30或者负号
				
				// The terminal id is folded in turn with ret positions 1-8, ret positions 10-17,
				// amt positions 2-9, amt positions 10-17 under amt's sign, the serial's last five
				// characters plus ret[9], and a fixed constant. Each eight-character slice gets a
				// leading '0' so it acts as a non-negative operand, and ret[0] and amt[1] take no
				// part.
				byte[] codeByte=add(cTerminalId.getBytes(), BraceString.leftFillZero(new String(ret, 1, RSPCODELENGTH-1), RSPCODELENGTH).getBytes(), RSPCODELENGTH);
				//终端号9位和卡号参与码1-9位 相加
				codeByte=add(codeByte, BraceString.leftFillZero(new String(ret, 10, RSPCODELENGTH-1), RSPCODELENGTH).getBytes(), RSPCODELENGTH);
				//终端号9位和卡号参与码10-18位 相加
				codeByte=add(codeByte, BraceString.leftFillZero(new String(amt, 2, RSPCODELENGTH-1), RSPCODELENGTH).getBytes(), RSPCODELENGTH);
				//终端号9位 卡号金额和相加
				codeByte=add(codeByte, (tmpStr+BraceString.leftFillZero(new String(amt, 10, RSPCODELENGTH-1), RSPCODELENGTH).substring(1)).getBytes(), RSPCODELENGTH);
				//终端号9位和金额11-18位（去除小数点位）相加
				codeByte=add(codeByte, BraceString.leftFillZero(new String(vCardInfoSend.substring(1)), RSPCODELENGTH-1).concat(new String(ret, 9, 1)).getBytes(), RSPCODELENGTH);
				//终端流水号6位和卡号参与码第9位 6+1位补零取模 后 与上述结果 求和
				codeByte=add(codeByte, ("037056893").getBytes(), RSPCODELENGTH);
				//与固定常量按位相加
				
				codeByte=K2H(codeByte, RSPCODELENGTH);
				// A non-negative code drops its '0' sign byte and comes back as eight digits,
				// while a negative one keeps its '-' and is nine characters long.
				if(codeByte[0]==0x2d){
					return new String(codeByte);
				}else{
					return new String(codeByte).substring(1);//非负时去掉首位符号位
				}
				
			}
		}
	}

	/**
	 * True only when the computed code is neither error string and equals vBraceSafpostCode
	 * ignoring case; a null expected code gives false.
	 */
	public static boolean verSafeCode(String cTerminalId, String vCardInfoSend, String vCardNoSend, String vMoneySend, String vCardNoBack, String vMoneyBack, String vBraceSafpostCode) {
		
		String tmpSafeCode=calSafeCode(cTerminalId, vCardInfoSend, vCardNoSend, vMoneySend, vCardNoBack, vMoneyBack);
		
		if(tmpSafeCode!=null&&!"-1".equals(tmpSafeCode)&&!"-2".equals(tmpSafeCode)&&tmpSafeCode.equalsIgnoreCase(vBraceSafpostCode)){
			return true;
		}else{
			return false;
		}
	}
	
	
	/**
	 * Main Entry
	 * @Param args
	 */
	public static void main(String[] args) {
		
		// Prints the code for a negative sent amount, then checks the same inputs against a fixed
		// expected code.
		System.out.println(calSafeCode("7837966", "60", "00117029171103020", "-1302", "0", "0"));
		System.out.println(verSafeCode("7837966", "60", "00117029171103020", "-1302", "0", "0", "25439926"));
	}
}
