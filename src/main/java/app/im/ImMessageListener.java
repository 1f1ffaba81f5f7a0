/*
 * Receives incoming IM packets and the errors the server reports.
 */
package app.im;

/**
 * IM收到的数据包（指纹、发送者、内容、typeu）与服务端报告的错误。
 */
public interface ImMessageListener {
    void onMessageReceived(String fingerPrintOfProtocal, String fromUserId, String message, int typeu);

    void onError(int errorCode, String errorMsg);
}
