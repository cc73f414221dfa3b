/* Stand-in for the Facebook SDK's GameRequestContent: a game request's text and recipient. */
package com.facebook.share.model;

public class GameRequestContent {
  private final String message;
  private final String title;
  private final String to;

  private GameRequestContent(Builder b) {
    message = b.message;
    title = b.title;
    to = b.to;
  }

  /** The recipient's user id, or null when the sender is to pick. */
  public String getTo() {
    return to;
  }

  public static class Builder {
    private String message;
    private String title;
    private String to;

    public Builder setMessage(String message) {
      this.message = message;
      return this;
    }

    public Builder setTitle(String title) {
      this.title = title;
      return this;
    }

    public Builder setTo(String to) {
      this.to = to;
      return this;
    }

    public GameRequestContent build() {
      return new GameRequestContent(this);
    }
  }
}
