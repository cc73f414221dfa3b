package com.tellenix.eldorado;

// A socket state change, with the bytes read (only the first length bytes are valid)
public class SocketEvent {
  public SocketTransport.SocketState state;
  public byte[] bytes;
  public int length;

  public SocketEvent(SocketTransport.SocketState state, byte[] bytes, int length) {
    this.state = state;
    this.bytes = bytes;
    this.length = length;
  }
}
