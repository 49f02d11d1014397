/*
 * Checked exception with a message; BrilebexConsentString falls back to default records when
 * parsing throws it.
 */
package io.brilebex.cmp.consentstring;

public class ConsentStringParsingException extends Exception {
  public ConsentStringParsingException(String message) {
    super(message);
  }
}
