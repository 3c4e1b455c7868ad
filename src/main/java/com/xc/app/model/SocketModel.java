package com.xc.app.model;

import com.xc.app.api.dto.PrintSetupDto;
import com.xc.app.enums.SocketStatus;

import java.util.List;

import lombok.Data;

import org.java_websocket.client.WebSocketClient;

/**
 * socket模型
 */
@Data
public class SocketModel {
	// 状态
	private SocketStatus status = SocketStatus.CLOSE;
	// socket客户端
	private WebSocketClient webSocketClient;
	// 打印机列表
	private List<PrintSetupDto> printSetupList;
	// 打印线程
	private Thread printThread;
}
