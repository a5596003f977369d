/*
 * Stand-in for the phone's SMS service (JSR-120, javax.wireless.messaging), which
 * MicroEmulator 2.0.4 lacks. It records messages and never sends them, so any SMS
 * billing stays unpaid.
 */
package javax.wireless.messaging;

/** A message of a MessageConnection. The stand-in needs no members here. */
public interface Message {
}
