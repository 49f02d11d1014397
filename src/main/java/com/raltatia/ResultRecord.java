/*
 * Holds result values, codes, strings and counters, and its constructors preset every field
 * instead of leaving Java's zero defaults. The no-argument form sets everything to -16384, with
 * both status fields set to ResultState.NOT_PERFORMED's code. The four-argument form starts the
 * same way, then stores the given codes and description and switches a subset of fields to -32768.
 */
package com.raltatia;

public final class ResultRecord {
   public double firstValue;
   public double secondValue;
   public double thirdValue;
   public double fourthValue;
   public double fifthValue;
   public double sixthValue;
   public int firstCode;
   public int secondCode;
   public int thirdCode;
   public int fourthCode;
   public int fifthCode;
   public int status;
   public String label;
   public String identifier;
   public String description;
   public int statusCode;
   public int counterA;
   public int counterB;
   public int counterC;
   public int counterD;
   public int counterE;
   public String tag;
   public int counterF;

   public ResultRecord() {
      Constants constants = Defaults.constants;
      // String fields get the same number as text, "-16384", so an unset string is never null.
      double notPerformedValue = -16384;
      this.firstValue = notPerformedValue;
      this.secondValue = notPerformedValue;
      this.thirdValue = notPerformedValue;
      this.fourthValue = notPerformedValue;
      this.fifthValue = notPerformedValue;
      this.sixthValue = notPerformedValue;
      this.firstCode = -16384;
      this.secondCode = -16384;
      this.thirdCode = -16384;
      this.fourthCode = -16384;
      this.fifthCode = -16384;
      ResultState notPerformed = ResultState.NOT_PERFORMED;
      this.status = notPerformed.getCode();
      this.label = "-16384";
      this.identifier = "-16384";
      this.description = "-16384";
      this.statusCode = notPerformed.getCode();
      this.counterA = -16384;
      this.counterB = -16384;
      this.counterC = -16384;
      this.counterD = -16384;
      this.counterE = -16384;
      this.tag = "-16384";
      this.counterF = -16384;
   }

   /**
    * Builds a record from three codes and a description, starting from the same presets as the
    * no-argument constructor.
    */
   public ResultRecord(int firstCode, int secondCode, int thirdCode, String description) {
      Constants constants = Defaults.constants;
      double notPerformedValue = -16384;
      this.firstValue = notPerformedValue;
      this.secondValue = notPerformedValue;
      this.thirdValue = notPerformedValue;
      this.fourthValue = notPerformedValue;
      this.fifthValue = notPerformedValue;
      this.sixthValue = notPerformedValue;
      this.firstCode = -16384;
      this.secondCode = -16384;
      this.thirdCode = -16384;
      this.fourthCode = -16384;
      this.fifthCode = -16384;
      ResultState notPerformed = ResultState.NOT_PERFORMED;
      this.status = notPerformed.getCode();
      this.label = "-16384";
      this.identifier = "-16384";
      this.description = "-16384";
      this.statusCode = notPerformed.getCode();
      this.counterA = -16384;
      this.counterB = -16384;
      this.counterC = -16384;
      this.counterD = -16384;
      this.counterE = -16384;
      this.tag = "-16384";
      this.counterF = -16384;
      // These assignments come after the presets, so they override them; a null description stays
      // null.
      this.firstCode = firstCode;
      this.secondCode = secondCode;
      this.thirdCode = thirdCode;
      this.description = description;
      // The six values, fourthCode, fifthCode and identifier switch to -32768. label, tag, the six
      // counters and both status fields keep their presets.
      double errorValue = -32768;
      this.firstValue = errorValue;
      this.secondValue = errorValue;
      this.thirdValue = errorValue;
      this.fourthValue = errorValue;
      this.fifthValue = errorValue;
      this.sixthValue = errorValue;
      this.fourthCode = -32768;
      this.fifthCode = -32768;
      this.identifier = "-32768";
   }
}
