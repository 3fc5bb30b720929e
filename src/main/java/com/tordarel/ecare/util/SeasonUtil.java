/*
 * Maps a zero-based month and a day to a season name. Months 2, 5, 8 and 11 are split by day and
 * resolved by recursing into the neighbouring month. The answer lives in the shared static season
 * field, so the method is synchronized and the recursive call's return value can be ignored.
 */
package com.tordarel.ecare.util;

public class SeasonUtil {
    static String season = "";
    public static synchronized String getSeason(int MM, int dd) {
        switch (MM){
            case 0:
            case 1:
                season = "winter";
                break;
            case 2:
                {
                    // March before the 21st recurses as month 1 (winter); from the 21st it
                    // recurses as month 3 (spring).
                    MM = dd < 21 ? MM - 1 : MM + 1;
                    getSeason(MM, dd);
                }
                break;
            case 3:
            case 4:
                season = "spring";
                break;
            case 5:
                {
                    MM = dd < 21 ? MM - 1 : MM + 1;
                    getSeason(MM, dd);
                }
                break;
            case 6:
            case 7:
                season = "summer";
                break;
            case 8:
                {
                    MM = dd < 23 ? MM - 1 : MM + 1;
                    getSeason(MM, dd);
                }
                break;
            case 9:
            case 10:
                season = "autumn";
                break;
            case 11:
                {
                    // December from the 22nd wraps to month 0 (winter), because no case covers
                    // month 12.
                    MM = dd < 22 ? MM - 1 : 0;
                    getSeason(MM, dd);
                }
                break;
        }
        return season;
    }
}
