package com.icbc.hsm.socket.base;

/**
 * 检查hsm属性，暂无实现
 */
public class CheckHsmParameterThread {

}
