/*
 * Escapes DN special characters with a backslash and turns a comma-separated list into a DN string
 * with each value escaped and prefixed.
 */
package util;

import java.util.StringTokenizer;

public class PentaUtil {

    /*
     * Escapes DN special characters with a backslash.
     */
    public static String checkSpecialCharacter(String str) {
        
        // Null gives null, and an empty string gives "".
        if(str==null) return null;
        
        char[] specialCharacters = {'"','[',']',':',';','|','=','+','*','?','<','>','/','\\','#',','};
        String text = "";
        for ( int index = 0 ; index < str.length() ; index++ ) {
            
            char temp = str.charAt( index );
            for ( int indexSpecial = 0 ; indexSpecial < specialCharacters.length ; indexSpecial++ ) {
                if ( temp == specialCharacters[indexSpecial] ) {
                    // The backslash goes before the character, so "a,b=c" becomes "a\,b\=c"; the
                    // break ends the search once one character matches.
                    text = text + "\\";
                    break;
                }
            }
            text = text + temp;
        }
        return text;

    }

    /*
     * Builds a DN from comma-separated values: each value is escaped and
     * prefixed, and later values are placed before earlier ones.
     */
    public static String getTokenizer(String str , String prefix) {
        
        String elements = "";
        // StringTokenizer skips empty tokens, so ",,x" yields only "x", and input that is empty or
        // only commas returns ""; a null str throws.
        StringTokenizer tokenizer = new StringTokenizer( str , "," );
        int index = 0;
        while ( tokenizer.hasMoreTokens() ) {
            // Values are trimmed before escaping, and since commas always split, no value can
            // contain a comma.
            String word = checkSpecialCharacter( tokenizer.nextToken().trim() );
            if ( index == 0 ) {
        	elements = prefix + word;
            } else {
        	// With prefix "ou=" and input "x, y", the result is "ou=y,ou=x".
        	elements = prefix + word + "," + elements;
            }
            index++;
        }

        return elements;

    }

}
