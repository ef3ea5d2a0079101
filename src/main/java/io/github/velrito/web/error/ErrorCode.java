/*
 * Contract for a fixed error: a numeric code with its message.
 */
package io.github.velrito.web.error;

/**
 * 错误码：固定的错误码与错误信息
 */
public interface ErrorCode {

  Integer getErrcode();

  String getErrmsg();

}
