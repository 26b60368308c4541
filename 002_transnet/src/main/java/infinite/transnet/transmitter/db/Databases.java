/*
 * Builds one pooled DataSource for each database configuration entry and keeps them in a map keyed
 * by each entry's own id, for lookup by getDataSource.
 */
package infinite.transnet.transmitter.db;

import infinite.transnet.parsers.ConfigPASet;

import java.util.HashMap;
import java.util.Iterator;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

public class Databases {

    private HashMap<String, DataSource> dss = new HashMap<String, DataSource>();

    public Databases(HashMap<String, ConfigPASet> dbsConf) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
	Iterator<String> it = dbsConf.keySet().iterator();
	while (it.hasNext()) {
	    String id = it.next();
	    this.createDatabase(dbsConf.get(id));
	}
    }

    /**
     * Returns null for an id that has no configured database.
     */
    public DataSource getDataSource(String id) {
	return this.dss.get(id);
    }

    private void createDatabase(ConfigPASet dbConf) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
	BasicDataSource ds = new BasicDataSource();
	ds.setDriverClassName(dbConf.getParam("driverClassName"));
	ds.setUrl(dbConf.getParam("url"));
	ds.setUsername(dbConf.getParam("username"));
	ds.setPassword(new String(dbConf.getParamAsDecodedPassword("password")));

	// The key is the config's getId, not the outer map's key, so two entries with the same id
	// overwrite one another.
	this.dss.put(dbConf.getId(), ds);
    }
}
