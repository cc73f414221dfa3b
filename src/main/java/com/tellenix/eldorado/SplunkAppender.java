package com.tellenix.eldorado;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

public class SplunkAppender extends AppenderBase<ILoggingEvent> {
  
  LoggerContext context;
  
  public void setContext(LoggerContext context) {
    this.context = context;
  }
  
  @Override
  protected void append(ILoggingEvent event) {

    // Events below ERROR are dropped, and only the rest reach the native log call.
    if (!event.getLevel().isGreaterOrEqual(Level.ERROR)) {
      return;
    }
    
    JNIUtils.logSplunk("errtype", "log_err", event.getFormattedMessage());
  }
}
