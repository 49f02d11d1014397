/*
 * Flattens a MeasurementData into ContentValues under the keys CV0 to CV41, one entry per field,
 * in a fixed order. Two keys, CV0 and CV30, come from the arguments instead of the data. The
 * static initializer sets both tag constants to the same value.
 */
package com.raltatia;

import android.content.ContentValues;

public final class CellValuesMapper {
   public static final String defaultSciTag;
   public static final String sciTag;

   static {
      defaultSciTag = "SCI";
      String tag = SciConstants.tag;
      sciTag = "SCI";
   }

   /**
    * Numeric fields are boxed to Integer, or to Long for CV3 and CV30. cv5, cv6, cv32, cv33, cv37
    * and cv40 go to whichever put overload matches their type.
    */
   public static ContentValues toContentValues(MeasurementData data, int cv0, long cv30) {
      ContentValues values = new ContentValues();
      // CV0 takes the cv0 argument, so the caller chooses it per row rather than reading it from
      // data.
      values.put("CV0", Integer.valueOf(cv0));
      values.put("CV1", Integer.valueOf(data.cv1));
      // cv2 is stored as its integer code from getCode(), not as the object itself.
      values.put("CV2", Integer.valueOf(data.cv2.getCode()));
      values.put("CV3", Long.valueOf(data.cv3));
      values.put("CV4", Integer.valueOf(data.cv4));
      values.put("CV5", data.cv5);
      values.put("CV6", data.cv6);
      values.put("CV7", Integer.valueOf(data.cv7));
      values.put("CV8", Integer.valueOf(data.cv8));
      values.put("CV9", Integer.valueOf(data.cv9));
      values.put("CV10", Integer.valueOf(data.cv10));
      values.put("CV11", Integer.valueOf(data.cv11));
      values.put("CV12", Integer.valueOf(data.cv12));
      values.put("CV13", Integer.valueOf(data.cv13));
      values.put("CV14", Integer.valueOf(data.cv14));
      values.put("CV15", Integer.valueOf(data.cv15));
      values.put("CV16", Integer.valueOf(data.cv16));
      values.put("CV17", Integer.valueOf(data.cv17));
      values.put("CV18", Integer.valueOf(data.cv18));
      values.put("CV19", Integer.valueOf(data.cv19));
      values.put("CV20", Integer.valueOf(data.cv20));
      values.put("CV21", Integer.valueOf(data.cv21));
      values.put("CV22", Integer.valueOf(data.cv22));
      values.put("CV23", Integer.valueOf(data.cv23));
      values.put("CV24", Integer.valueOf(data.cv24));
      values.put("CV25", Integer.valueOf(data.cv25));
      values.put("CV26", Integer.valueOf(data.cv26));
      values.put("CV27", Integer.valueOf(data.cv27));
      values.put("CV28", Integer.valueOf(data.cv28));
      values.put("CV29", Integer.valueOf(data.cv29));
      // CV30 is likewise the caller's long argument, not a field of data.
      values.put("CV30", Long.valueOf(cv30));
      values.put("CV31", Integer.valueOf(data.cv31));
      values.put("CV32", data.cv32);
      values.put("CV33", data.cv33);
      values.put("CV34", Integer.valueOf(data.cv34));
      values.put("CV35", Integer.valueOf(data.cv35));
      values.put("CV36", Integer.valueOf(data.cv36));
      values.put("CV37", data.cv37);
      values.put("CV38", Integer.valueOf(data.cv38));
      values.put("CV39", Integer.valueOf(data.cv39));
      values.put("CV40", data.cv40);
      values.put("CV41", Integer.valueOf(data.cv41));
      return values;
   }
}
