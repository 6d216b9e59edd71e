/*
 * Normalizes a work-time string by removing newlines and inserting a space after a time range such
 * as 9:00-18:00 when text follows it with no space.
 */
package ru.galleza.application.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParcerUtils {

    private static final String SPECIFIC_TIME_INTERVAL_FORMAT = "\\d{1,2}[\\.:]\\d{1,2}.*?\\d{1,2}[\\.:]\\d{1,2}";
    private static Pattern p = Pattern.compile(SPECIFIC_TIME_INTERVAL_FORMAT);

    public static String handleWorkTimeInterval(String workTime){
        if (workTime != null) {
            //correct work time
            workTime = workTime.replaceAll("\n", "");
            Matcher matcher = p.matcher(workTime);
            if (matcher.find()) {
                String parsedWorkTime = matcher.group();
                int parsedLength = parsedWorkTime.length();
                // The space goes at the index equal to the match length. For example,
                // "9:00-18:00Mon-Fri" matches 10 characters and becomes "9:00-18:00 Mon-Fri"; null
                // input is returned as null.
                if (workTime.length() > parsedLength) {
                    if (workTime.charAt(parsedLength) != ' ') {
                        String firstPart = workTime.substring(0, parsedLength);
                        String secondPart = workTime.substring(parsedLength, workTime.length());
                        workTime = String.format("%s %s", firstPart, secondPart);
                    }
                }
            }
        }

        return workTime;
    }
}
