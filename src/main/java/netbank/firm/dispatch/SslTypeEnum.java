/*
 * Kinds of SSL handshake: the dispatchers try SM first, then INT.
 */
package netbank.firm.dispatch;

/**
 * ssl通道类型：SM-国密，INT-国际
 */
public enum SslTypeEnum {
    SM,
    INT
}
