/*
 * Stores and reads string values in the "efun_data" SharedPreferences file opened in private mode
 * (0). getPref defaults to an empty string, and putPref commits synchronously, returning whether
 * the write succeeded.
 */
package app.location2;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrefsHelper {
   public static String getPref(Context context, String key) {
      return getPrefWithDefault(context, key, "");
   }

   public static String getPrefWithDefault(Context context, String key, String defaultValue) {
      return context.getSharedPreferences("efun_data", 0).getString(key, defaultValue);
   }

   public static boolean putPref(Context context, String key, String value) {
      SharedPreferences.Editor editor = context.getSharedPreferences("efun_data", 0).edit();
      editor.putString(key, value);
      return editor.commit();
   }
}
