package com.xc.tool.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @desc 混淆模型(加密后的密文 和 密钥)
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ConfuseModel {

    /**
     * 加密后的密文
     */
    private String cipherText;

    /**
     * 密钥
     */
    private String salt;
}
