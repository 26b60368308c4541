/*
 * Formats the current local time as yyyyMMdd'T'HHmmss, used in file names and commit markers.
 */
package infinite.transnet.transmitter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TransmitterHelper {

    public static String getCtrlTimeStamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        return sdf.format(new Date());
    }

}
