package stubs;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Local FTP server (Apache FtpServer) for runs and tests of the transports: one user with write
 * rights in one root folder.
 * Usage: FtpServerLauncher &lt;port&gt; &lt;user&gt; &lt;password&gt; &lt;root folder&gt;
 */
public class FtpServerLauncher {

    public static FtpServer start(int port, String user, String password, File root) throws FtpException {
        root.mkdirs();
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setPort(port);
        sf.addListener("default", lf.createListener());

        PropertiesUserManagerFactory umf = new PropertiesUserManagerFactory();
        umf.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        sf.setUserManager(umf.createUserManager());
        BaseUser u = new BaseUser();
        u.setName(user);
        u.setPassword(password);
        u.setHomeDirectory(root.getAbsolutePath());
        u.setAuthorities(Collections.singletonList(new WritePermission()));
        sf.getUserManager().save(u);

        FtpServer server = sf.createServer();
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("Usage: FtpServerLauncher <port> <user> <password> <root folder>");
            System.exit(1);
        }
        start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
        System.out.println("FTP server on port " + args[0] + ", user " + args[1] + ", root " + new File(args[3]).getAbsolutePath());
    }
}
