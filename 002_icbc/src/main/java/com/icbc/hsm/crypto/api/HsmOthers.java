/*
 * Queries HSM usage and version, each by one command through the inherited CryptoRequest,
 * returning the error code and the queried value.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.HSM_QCU;
import com.icbc.hsm.crypto.commands.HSM_VER;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;

/**
 * 查询状态、版本等非密码相关命令
 */
public class HsmOthers extends HsmPoolPolicy {

    /**
     * 查询HSM的工作状态
     */
    public String[] queryUsage() {

        String[] resAry = new String[2];
        // The preset 9999 is overwritten unconditionally once the command returns.
        resAry[0] = "9999";

        HSM_QCU cmd = new HSM_QCU();
        cmd.init(null);
        CryptoRequest(cmd);

        // Index 1 is set only when the code is normal.
        resAry[0] = cmd.getErrorCode();

        if (cmd.isReturnCodeNormal()) {
            resAry[1] = cmd.getUsage();
        }

        return resAry;
    }

    /**
     * 查询HSM的版本
     */
    public String[] queryVersion() {

        String[] resAry = new String[2];
        resAry[0] = "9999";

        HSM_VER cmd = new HSM_VER();
        cmd.init(null);
        CryptoRequest(cmd);

        resAry[0] = cmd.getErrorCode();

        if (cmd.isReturnCodeNormal()) {
            resAry[1] = cmd.getVersion();
        }

        return resAry;
    }

}
