/*
 * Outgoing socket message: token fields, cipher text and a generic payload.
 */
package com.xc.app.api.socket;

import lombok.Data;

@Data
public class SocketReq<T> {

    private String accessToken;
    private String refreshToken;

    private String cipherText;

    private T data;
}
