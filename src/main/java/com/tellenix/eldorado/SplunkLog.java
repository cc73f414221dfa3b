/*
 * Builds one log record through chained setters and sends it as a single key=value string joined
 * by '&'. send writes that string to the logger when one is set, and always passes it to
 * JNIUtils.logSplunkStringDict. copy and clone return a new record with the same field values,
 * sharing the referenced ExtraInfo, Purchase and logger objects.
 */
package com.tellenix.eldorado;

import com.tellenix.eldorado.billing.ExtraInfo;
import com.tellenix.eldorado.billing.Purchase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplunkLog {

  public String logName;
  public String message;
  public String productId;
  public String purchaseId;
  public ExtraInfo extraInfo;
  public Purchase purchaseInfo;
  public String errorMessage;
  public String extraParams;
  public int errorCode;
  /**
   * Zero means none, and send then leaves it out, as it does errorCode when zero.
   */
  public int luaHandler = 0;
  
  private static final Logger DEFAULT_LOGGER = LoggerFactory.getLogger(SplunkLog.class);
  protected Logger logger = DEFAULT_LOGGER;
  
  public SplunkLog copy() {
    SplunkLog obj = new SplunkLog();
    obj.logName = logName;
    obj.message = message;
    obj.productId = productId;
    obj.purchaseId = purchaseId;
    obj.extraInfo = extraInfo;
    obj.purchaseInfo = purchaseInfo;
    obj.errorMessage = errorMessage;
    obj.extraParams = extraParams;
    obj.errorCode = errorCode;
    obj.luaHandler = luaHandler;
    obj.logger = logger;    
    
    return obj;
  }
  
  public SplunkLog setLogName(String logName) {
    this.logName = logName;
    return this;
  }

  public SplunkLog setErrorCode(int errorCode) {
    this.errorCode = errorCode;
    return this;
  }
  
  public SplunkLog setErrorMessage(String errorMsg) {
    this.errorMessage = errorMsg;
    return this;
  }

  /**
   * Fills purchaseId from the purchase only when none is set yet. An earlier setPurchaseId call
   * therefore wins, and a later one overwrites the filled value.
   */
  public SplunkLog setPurchaseInfo(Purchase obj) {
    this.purchaseInfo = obj;
    if (purchaseId == null && obj != null) {
      purchaseId = obj.getPurchaseId();
    }
    return this;
  }
  
  public SplunkLog setExtraInfo(ExtraInfo obj) {
    this.extraInfo = obj;
    return this;
  }
  
  public SplunkLog setMessage(String str) {
    this.message = str;
    return this;
  }
  
  public SplunkLog setProductId(String str) {
    this.productId = str;
    return this;
  }
  
  public SplunkLog setPurchaseId(String str) {
    this.purchaseId = str;
    return this;
  }
  
  public SplunkLog setLogger(Logger logger) {
    this.logger = logger;
    return this;
  }
  
  @Override
  public Object clone() {
    return copy();
  }

  /**
   * Pieces are joined with no separator and added unchanged at the end of send's output. For
   * example, '&a=1' then '&b=2' gives '&a=1&b=2'.
   */
  public SplunkLog appendExtra(String str) {
    if (extraParams != null) {
      extraParams += str;
    } else {
      extraParams = str;
    }
    return this;
  }
  
  /**
   * Each field is added in a fixed order and only when set. A null logName still yields
   * "log=null". For logName "buy" and errorCode 7 on a device where isCompromised is false, the
   * result is log=buy&error_code=7&is_c=0.
   */
  public SplunkLog send() {    
    StringBuilder sb = new StringBuilder("log=" + logName);

    if (this.message != null) {
      sb.append("&message=" + message);
    }
    if (productId != null) {
      sb.append("&productID=" + productId);
    }
    if (purchaseId != null) {
      sb.append("&purchaseID=" + purchaseId);
    }
    if (this.extraInfo != null) {
      sb.append(this.extraInfo.toLogParams());
    }
    if (this.purchaseInfo != null) {
      sb.append(this.purchaseInfo.toPurchaseParams());
    }
    if (errorMessage != null) {
      sb.append("&err=" + errorMessage);
    }
    if (errorCode != 0) {
      sb.append("&error_code=" + errorCode);
    }  
    if (luaHandler != 0) {
      sb.append("&lua_handler=" + luaHandler);
    }
    // Always present, unlike the optional fields above.
    sb.append("&is_c=" + (JNIUtils.isCompromised() ? "1" : "0"));

    if (extraParams != null) {
      sb.append(extraParams);
    }

    String output = sb.toString();

    // setLogger(null) turns off only this local line; the native call below still runs.
    if (logger != null) {
      logger.info(output);
    }
    JNIUtils.logSplunkStringDict(output);
    
    return this;
  }
}
