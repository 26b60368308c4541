/*
 * Static conversions between strings and int, float, java.sql.Date and boolean. They use '.'
 * decimals with three fraction digits and the yyyy-MM-dd'T'HH:mm:ss date-time layout, independent
 * of the default locale's separators.
 */
package infinite.transnet.parsers;

import java.sql.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ConvertHelper {
    
    public static final String DATETIME_ISO_FMT = "yyyy-MM-dd'T'HH:mm:ss";
    
    public static int strToInt(String str) {
        // Radix 10 only; null or non-numeric text throws NumberFormatException.
        return Integer.parseInt(str, 10);
    }
    
    public static String intToStr(int val) {
        return String.valueOf(val);
    }
    
    public static float isoStrToFloat(String str) throws ParseException {
        DecimalFormatSymbols symb = new DecimalFormatSymbols();
        // Fixing '.' as the decimal separator makes "12.5" parse to 12.5 whatever the default
        // locale uses.
        symb.setDecimalSeparator('.');
        symb.setGroupingSeparator(' ');
        DecimalFormat fmt = new DecimalFormat("#########0.000", symb);
        return fmt.parse(str).floatValue();
    }
    
    public static String floatToIsoStr(float val) {
        DecimalFormatSymbols symb = new DecimalFormatSymbols();
        symb.setDecimalSeparator('.');
        symb.setGroupingSeparator(' ');
        // Always three fraction digits and no grouping: 1234.5f gives "1234.500", and 0.0f gives
        // "0.000".
        DecimalFormat fmt = new DecimalFormat("#########0.000", symb);
        return fmt.format(val);
    }
    
    public static Date isoStrToSqlDate(String str) throws ParseException {
        // Null or empty input yields null rather than a parse error.
        if ( str == null || str.equals("") ) return null;
        SimpleDateFormat df = new SimpleDateFormat(DATETIME_ISO_FMT);
        // The SQL Date keeps the full millisecond value, including the parsed time of day.
        return new Date(df.parse(str).getTime());
    }
    
    public static String sqlDateToIsoStr(Date val) throws ParseException {
        if ( val == null ) return null;
        SimpleDateFormat df = new SimpleDateFormat(DATETIME_ISO_FMT);
        return df.format(new java.util.Date(val.getTime()));
    }
    
    public static boolean isoStrToBool(String str) {
        if ( str == null ) return false;
        // Only "1" or any casing of "true" count as true; null and every other string give false.
        if ( str.equals("1") || str.equalsIgnoreCase("true") ) {
            return true;
        }
        return false;
    }
    
    public static String boolToIsoStr(boolean val) {
        return val ? "true" : "false";
    }
    
}
