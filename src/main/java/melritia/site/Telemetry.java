/*
 * Keeps search statistics in a SQLite file: a queries table that addQuery keeps at one row per
 * query with a running count, and a ratings table with one row per rating received. The
 * constructor opens the connection and creates the tables if absent. Both recording methods are
 * synchronized because they share one connection and reuse prepared statements, and they print SQL
 * errors instead of passing them on.
 */
package melritia.site;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class Telemetry {
    
    private Connection conn;
    private PreparedStatement addQuery;
    private PreparedStatement rateQuery;
    
    public Telemetry(String database) {
        try {
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection("jdbc:sqlite:" + database);
            
            Statement stat = conn.createStatement();
            // SQLite allows untyped columns; the count is stored as an integer and read back with
            // getInt.
            stat.executeUpdate("create table if not exists queries (query, count);");
            stat.executeUpdate("create table if not exists ratings (query, rating);");
            stat.close();
            
            this.addQuery = conn.prepareStatement("insert into queries values (?, 1);");
            this.rateQuery = conn.prepareStatement("insert into ratings values (?, ?);");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads, then writes: a query seen 3 times is updated to 4, and an unseen one gets a new row
     * with count 1. Synchronizing keeps two calls for the same new query from both inserting.
     */
    public synchronized void addQuery(String query) {
        try {
            PreparedStatement select = conn.prepareStatement("select count from queries where query=?;");
            select.setString(1, query);
            ResultSet rs = select.executeQuery();
            if (rs.next()) {
                int newcount = rs.getInt(1) + 1;
                PreparedStatement update = conn.prepareStatement("update queries set count=? where query=?;");
                update.setInt(1, newcount);
                update.setString(2, query);
                update.executeUpdate();
                update.close();
            }
            else {
                this.addQuery.setString(1, query);
                this.addQuery.executeUpdate();
            }
            rs.close();
            select.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Each call adds a new row, so repeated ratings of one query pile up instead of replacing each
     * other.
     */
    public synchronized void rateQuery(String query, int rating) {
        try {
            this.rateQuery.setString(1, query);
            this.rateQuery.setInt(2, rating);
            this.rateQuery.executeUpdate();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
