/*
 * Left-pads with '0' to len, putting zeros after a leading '-'. Null returns null, an empty string
 * becomes len zeros, and a non-negative string already at or over len comes back unchanged.
 */
package com.icbc.hsm.safeParam;

public class BraceString {
    public static String leftFillZero(String str, int len) {
    	
        if (str == null) { //判断是否为空
            return null;
        }

        int currlen = str.length(); //获取字符串的长度
        StringBuffer temp = new StringBuffer(str); //初始化缓冲
        
        if(currlen==0){
            //补零到应该有的长度
            for (int i = 0; i < len; i++) {
                temp.insert(0,"0");
            }
            return temp.toString();
        }else{
        	// A negative string gets len-currlen+1 zeros, so it ends one character longer than
        	// len, e.g. "-5" with len 3 becomes "-005"; at exactly len it still gains one zero.
        	if(str.charAt(0)=='-'){
        		if(currlen>len){
        			return str;
        		}else{
        	        //负号之后补0到应该有的长度
        	        for (int i = 0; i <= len-currlen; i++) {
        	            temp.insert(1,"0");
        	        }
        		}
        	}else{
        		if(currlen>=len){
        			return str;
        		}else{
        	        //补0到应该有的长度
        	        for (int i = 0; i < len-currlen; i++) {
        	            temp.insert(0,"0");
        	        }
        		}
        	}
            return temp.toString();
        }
    }
}
