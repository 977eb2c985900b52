package main;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Opens the working project database, aljadwal.sqlite in the working directory. Every call gives
 * a fresh connection that the caller closes.
 */
public final class SqliteConnection {

    public static final String DATABASE_FILE = "aljadwal.sqlite";

    private SqliteConnection() {
    }

    public static Connection connect() throws SQLException {
        // The relative name resolves against the working directory, so starting elsewhere opens or
        // creates another file.
        Connection conn = DriverManager.getConnection("jdbc:sqlite:" + DATABASE_FILE);
        // Deletes rely on ON DELETE CASCADE, which SQLite applies only with this pragma.
        try (Statement st = conn.createStatement()) {
            st.execute("PRAGMA foreign_keys=ON");
        } catch (SQLException ex) {
            conn.close();
            throw ex;
        }
        return conn;
    }
}
