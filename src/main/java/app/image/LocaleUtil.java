/*
 * Reports whether the default locale's country code equals "cn" in any letter case, after printing
 * that code to standard output. An empty country code gives false.
 */
package app.image;

import java.util.Locale;

public abstract class LocaleUtil {

    /**
     * 是否是中国地区.
     *
     * @return true为中国，否则为非中国地区
     */
    public static boolean isChinaLocale() {
        String currentCountryAreCode = Locale.getDefault().getCountry();
        System.out.println("[DEBUG] 此设备的国家是(getCountry)：" + currentCountryAreCode);

        return null != currentCountryAreCode && currentCountryAreCode.toLowerCase().equals("cn");
    }
}
