/*
 * Small string helpers: blank checks, SQL "?" placeholder lists and a user-agent prefix.
 */
package jp.elrovo.movieplayer.util;

import timber.log.Timber;

public class StringUtil {

    
    /**
     * Returns true for null and for strings that trim to nothing, such as "  ".
     */
    public static boolean strCheckNull(String string){

        if (string == null) {
            return true;
        } else if (string.trim().length() == 0) {
            return true;

        } else
            return false;
    }

    
    
    /**
     * Example: len 3 gives "?,?,?", and the capacity 2*3-1 = 5 is exactly that length. A len below
     * 1 yields "".
     */
    public static String makePlaceholders(int len) {
        if (len < 1) {
            
            return "";
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * Returns addition + " " + ua, or "" when addition is empty, in which case ua is dropped too.
     */
    public static String getUAString(String ua,String addition){

        String ua_success = "";


        if(!addition.isEmpty()){

            ua_success = addition + " " + ua;
        }
        Timber.d("getUAString:"+ua_success);
        return ua_success;
    }

}
