/*
 * Describes a database-backed transfer dialog: named SQL operations and string params, filled by
 * the config handler, then run against a caller's JDBC connection. listMessages runs the list
 * operation to get message ids, writeMsgToStream runs message for one id and writes its text, and
 * msgWait, msgSignalOK and msgSignalERR mark the message's state through execute. The operations
 * list, message, wait, signal.OK and signal.ERR must be registered beforehand, as each method
 * dereferences its lookup directly.
 */
package infinite.transnet.parsers;

import infinite.transnet.transmitter.db.DBOper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class ConfigDbTransDlg implements Cloneable {

	private HashMap<String, DBOper> opers = new HashMap<String, DBOper>();
	private HashMap<String, String> params = new HashMap<String, String>();

	private String id;
	private String type;

	public ConfigDbTransDlg(String id, String type) {
		this.id = id;
		this.type = type;
	}

	public ConfigDbTransDlg(Attributes atts) {
		id = atts.getValue("id");
		type = atts.getValue("type");
	}

	public void addOper(String name, String type, String msgIdParamsIdx, String descriptionParamsIdx, String command) {
		opers.put(name, new DBOper(name, type, msgIdParamsIdx, descriptionParamsIdx, command));
	}

	public void putParam(String name, String value) {
		params.put(name, value);
	}

	public String getParam(String name) {
		return params.get(name);
	}

	public void setClonedOpers(HashMap<String, DBOper> opers) {
		this.opers = (HashMap<String, DBOper>) opers.clone();
	}

	public DBOper getOper(String name) {
		return opers.get(name);
	}

	public HashMap<String, DBOper> getOpers() {
		return opers;
	}

	/**
	 * super.clone copies fields shallowly; the clone then gets its own copy of the opers map,
	 * while the DBOper objects in it and the params map stay shared with the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		ConfigDbTransDlg result = (ConfigDbTransDlg)super.clone();

		result.setClonedOpers(this.getOpers());

		return result;
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns column 1 of every row the list command yields, in result order, with no bound
	 * parameters; an empty result gives an empty list.
	 */
	public ArrayList<String> listMessages(Connection conn) throws SQLException
	{
		ArrayList<String> ids = new ArrayList<String>();
		DBOper o = opers.get("list");
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = conn.prepareStatement(o.getCommand());
			rs = ps.executeQuery();

			while(rs.next()) ids.add(rs.getString(1));

			return ids;
		}
		finally {
			if(rs!=null) try {rs.close();} catch(Exception e) { e.printStackTrace(); }
			if(ps!=null) try {ps.close();} catch(Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * Binds msgId at each index from msgIdParamsIdx, then writes column 1 of every row in turn,
	 * skipping nulls, so a message split over rows is joined. Text is encoded with the
	 * output.encoding param, or the platform default when it is unset or empty. Closing the writer
	 * in finally also closes os, so the caller cannot write to it afterwards.
	 */
	public void writeMsgToStream(Connection conn, String msgId, OutputStream os) throws SQLException, IOException
	{
		DBOper o = opers.get("message");
		PreparedStatement ps = null;
		ResultSet rs = null;
		OutputStreamWriter sw = null;

		String encoding = params.get("output.encoding");

		if(encoding!=null && !encoding.equals(""))
			sw = new OutputStreamWriter(os, encoding);
		else
			sw = new OutputStreamWriter(os);

		try {
			ps = conn.prepareStatement(o.getCommand());

			int miidx[] = o.getMsgIdParamsIdx();

			if(miidx!=null)
				for(int i=0; i<miidx.length; i++)
					ps.setString(miidx[i], msgId);

			rs = ps.executeQuery();

			while(rs.next()) {
				String str = rs.getString(1);
				if(str!=null) sw.write(str);
			}
		}
		finally {
			if(rs!=null) try {rs.close();} catch(Exception e) { e.printStackTrace(); }
			if(ps!=null) try {ps.close();} catch(Exception e) { e.printStackTrace(); }
			if(sw!=null) try {sw.flush(); sw.close();} catch(Exception e) { e.printStackTrace(); }
		}
	}

	public void msgWait(Connection conn, String msgId, String description) throws SQLException
	{
		execute(conn, "wait", msgId, description);
	}

	public void msgSignalOK(Connection conn, String msgId, String description) throws SQLException
	{
		execute(conn, "signal.OK", msgId, description);
	}

	public void msgSignalERR(Connection conn, String msgId, String description) throws SQLException
	{
		execute(conn, "signal.ERR", msgId, description);
	}

	private void execute(Connection conn, String operId, String msgId, String description) throws SQLException
	{
		DBOper o = opers.get(operId);
		PreparedStatement ps = null;
		// Type sql runs a plain update whose row count is checked; any other type is run as a
		// stored-procedure call through prepareCall.
		boolean simpleSql = "sql".equalsIgnoreCase(o.getType());

		try {
			if(simpleSql)
				ps = conn.prepareStatement(o.getCommand());
			else
				ps = conn.prepareCall(o.getCommand());

			int miidx[] = o.getMsgIdParamsIdx();

			if(miidx!=null)
				for(int i=0; i<miidx.length; i++)
					ps.setString(miidx[i], msgId);

			int didx[] = o.getDescriptionParamsIdx();

			if(didx!=null)
				for(int i=0; i<didx.length; i++)
					ps.setString(didx[i], description);

			// The commit comes before the count check, so a zero-row update raises SQLException
			// after committing; the catch below then rolls back and rethrows it.
			if(simpleSql) {
				int c = ps.executeUpdate();
				conn.commit();
				if(c<1) throw new SQLException("[WAIT] No row was updated!");
			}
			else {
				ps.execute();
				conn.commit();
			}
		}
		catch(SQLException ex) {
			conn.rollback();
			throw ex;
		}
		finally {
			if(ps!=null) try {ps.close();} catch(Exception e) { e.printStackTrace(); }
		}
	}

}
