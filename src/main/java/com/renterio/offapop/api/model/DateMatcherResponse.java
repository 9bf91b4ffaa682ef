/*
 * Gson target for the dateMatcher reply: a status code and a list of DateMatcher rows. Each row
 * holds a pattern string, a date format string and several integer settings.
 */
package com.renterio.offapop.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DateMatcherResponse {

    @SerializedName("status")
    public Integer status;

    @SerializedName("dateMatcher")
    public List<DateMatcher> dateMatchers = null;

    public class DateMatcher {
        @SerializedName("date_frmt_mtchr_id")
        public Integer dateMatcherId;
        
        /**
         * All settings are boxed Integers, so a missing key yields null rather than zero.
         */
        @SerializedName("days_pattern")
        public Integer daysPattern;
        
        @SerializedName("hours_pattern")
        public Integer hoursPattern;
        
        /**
         * pattern and dateFormat are opaque strings from the server; this class only stores them
         * and applies neither.
         */
        @SerializedName("pattern")
        public String pattern;
        
        @SerializedName("date_format")
        public String dateFormat;
        
        @SerializedName("group")
        public Integer group;
        
        @SerializedName("check_years")
        public Integer checkYears;
        
        @SerializedName("current_year_concat")
        public Integer currentYearConcat;
    }

}
