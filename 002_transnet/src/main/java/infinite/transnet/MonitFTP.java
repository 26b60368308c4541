package infinite.transnet;

/**
 * Holds connection settings only; no behaviour is shown.
 */
public class MonitFTP {

    public boolean debug = false;
    
    private String FStrUrl;
    private String FPassword;
    private String FLocalDirPath;

    public MonitFTP(String strUrl, String password, String localDirPath) {
        this.FStrUrl = strUrl;
        this.FPassword = password;
        this.FLocalDirPath = localDirPath;
    }
}
