package com.tellenix.eldorado;

// Bytes the engine asked SocketTransport to send
public class ByteMessage {
  public byte[] bytes;

  public ByteMessage(byte[] bytes) {
    this.bytes = bytes;
  }
}
