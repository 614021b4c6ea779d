/*
 * Immutable event object carrying one message string in a public final field.
 */
package com.talralin.iforces.data;

public class SingleMessageEvent {

  public final String message;

  public SingleMessageEvent(String message) {
    this.message = message;
  }
}
