package com.tellenix.eldorado;

import b.a.a.a.h.d;

public class SplunkAppender extends b.a.a.b.b_2<d> {
  
  b.a.a.a.b.a_2 context;
  
  public void setContext(b.a.a.a.b.a_2 context) {
    this.context = context;
  }
  
  @Override
  protected void a(d event) {

    // Events failing the event.b().a(b_2.i) check are dropped, and only the rest reach the native
    // log call.
    if (!event.b().a(b.a.a.a.b_2.i)) {
      return;
    }
    
    JNIUtils.logSplunk("errtype", "log_err", event.c());
  }
}
