package com.norvatro.shopmanagement;

public class ParseHelper {

    //Pass in the string to parse from, the starting point of the substring you want to return, and the ending point
    public static String GetStringBetween(String inputstring, String strStart, String strEnd) {

        //Remove the starting substring from the entire string
        int pos = inputstring.indexOf(strStart) + 1;
        if (pos <= 0)
            return "";

        String strtemp = inputstring.substring(pos + strStart.length() - 1);

        //Remove the ending substring
        pos = strtemp.indexOf(strEnd) + 1;
        //Return the string
        if (pos > 0)
            return strtemp.substring(0, pos - 1);
        else
            return "";
    }

    public static String GetStringBetween(String inputstring, String strStart, String strEnd, int StartPosition) {
        // return empty string if string length smaller than start position
        if (inputstring.length() < StartPosition + 1)
            return "";
        inputstring = inputstring.substring(StartPosition);
        return GetStringBetween(inputstring, strStart, strEnd);
    }
}
