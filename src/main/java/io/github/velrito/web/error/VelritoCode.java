/*
 * Fixed set of error codes, each pairing a numeric code with a message exposed through the
 * ErrorCode getters; SYSTEM_BUSY is -1, SUCCESS is 0, and failures run from 1001 up.
 */
package io.github.velrito.web.error;

public enum VelritoCode implements ErrorCode {
  // system
  SYSTEM_BUSY(-1, "system busy"),
  SUCCESS(0, "success"),
  INVALID_PARAMTER(1001, "invalid parameter"),
  CONCURRENCY_FAILURE(1002, "concurrency failure"),
  ACCESS_DENIED(1003, "access denied"),
  VALIDATION_FAILURE(1004, "validation failure"),
  METHOD_NOT_SUPPORTED(1005, "method not supported"),
  INTERNAL_SERVER_ERROR(1006, "internal server error");


  /**
   * Set once by the constructor and only read through the getters below.
   */
  private Integer errcode;
  private String errmsg;

  /**
   * 私有构造器
   * 
   * @param errcode 错误码
   * @param errmsg 错误信息
   */
  private VelritoCode(Integer errcode, String errmsg) {
    this.errcode = errcode;
    this.errmsg = errmsg;
  }

  @Override
  public Integer getErrcode() {
    return errcode;
  }

  @Override
  public String getErrmsg() {
    return errmsg;
  }

}
