/*
 * Maps a weather condition string to a drawable resource for display. Matching is exact and
 * case-sensitive ("Sun" and "Clear" capitalized, the rest lowercase); null or unknown values get
 * the transparent drawable, so nothing visible is shown.
 */
package com.tordarel.ecare.util;

import com.tordarel.ecare.R;

public class WeatherUtil {

    public static int getWeatherIcon(String weather){
        if (weather != null){
            switch (weather){
                case "Sun":
                    return  R.drawable.sunny;
                case "Clear":
                    return  R.drawable.clear;
                case "cloud":
                    return R.drawable.partly_cloud;
                case "rain":
                    return R.drawable.rainy;
                case "storm":
                    return R.drawable.storm;
                case "snow":
                    return R.drawable.snow;
            }
        }
        return R.drawable.transparent;
    }
}
