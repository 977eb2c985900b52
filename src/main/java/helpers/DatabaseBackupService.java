/*
 * Exports the project database to a backup file and imports one back, both through SQLite on the
 * application's own connection. Export writes a copy with VACUUM INTO to a temporary file beside
 * the destination, drops local-only tables from it, validates it and moves it into place. Import
 * validates the file, attaches it under a fixed schema name to compare table and column lists with
 * the live database, detaches it, then attaches it again to replace every project table's rows in
 * one transaction, checking foreign keys before the commit.
 */
package helpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import main.SqliteConnection;

public final class DatabaseBackupService {
    /**
     * Checked case-insensitively both when naming an export and when validating a file.
     */
    private static final String BACKUP_EXTENSION = ".aljadwal";

    private static final String BACKUP_PREFIX = "database_";

    /**
     * Schema name a backup file is attached under; only one file can be attached under it at a
     * time.
     */
    private static final String ATTACHED_DATABASE = "aljadwal_backup";
    /**
     * Tables kept on this machine: dropped from exports and neither compared nor overwritten on
     * import.
     */
    private static final Set<String> LOCAL_ONLY_TABLES = Set.of("signup");

    private DatabaseBackupService() {
    }

    public static File exportToDesktop() throws SQLException, IOException {
        // Throws when no desktop folder can be found.
        Path desktop = resolveDesktopDirectory();
        Path backupPath = createAvailableBackupPath(desktop);
        return exportBackup(backupPath.toFile());
    }

    public static File exportBackup(File destinationFile) throws SQLException, IOException {
        // The extension is appended or swapped before the folder is checked.
        destinationFile = ensureBackupExtension(destinationFile);
        Path destination = destinationFile.toPath().toAbsolutePath();
        Path parent = destination.getParent();
        if (parent == null || !Files.isDirectory(parent)) {
            throw new IOException("مجلد الحفظ غير موجود.");
        }

        // Created in the destination folder so the final move stays within it; deleting it at once
        // leaves only the unique name for VACUUM INTO to create.
        Path tempPath = Files.createTempFile(parent, "aljadwal_export_", BACKUP_EXTENSION);
        Files.deleteIfExists(tempPath);

        try {
            try (Connection conn = SqliteConnection.connect()) {
                if (conn == null) {
                    throw new SQLException("فشل الاتصال بقاعدة البيانات.");
                }
                if (!hasProjectData(conn)) {
                    throw new SQLException("لا توجد بيانات في قاعدة البيانات لتصديرها.");
                }

                // The path goes into the SQL text as a string literal, so single quotes are
                // doubled.
                String escapedPath = tempPath.toString().replace("'", "''");
                try (Statement stmt = conn.createStatement()) {
                    // Writes a compacted copy of the main database to the temporary path.
                    stmt.execute("VACUUM INTO '" + escapedPath + "'");
                }
                // Runs on the same connection, before it closes.
                removeLocalOnlyTablesFromExport(conn, tempPath.toFile());
            }

            // The copy must pass the same checks an import applies before it replaces anything at
            // the destination.
            validateBackupFile(tempPath.toFile());
            // A file already at the destination is replaced.
            Files.move(tempPath, destination, StandardCopyOption.REPLACE_EXISTING);
            return destination.toFile();
        } catch (SQLException | IOException ex) {
            try {
                // The temporary file is removed on any failure; a failed delete is ignored so the
                // caller sees the first error.
                Files.deleteIfExists(tempPath);
            } catch (IOException ignored) {
            }
            throw ex;
        }
    }

    public static File ensureBackupExtension(File file) {
        if (file == null) {
            return null;
        }

        String name = file.getName();
        // A name already ending in the extension, in any letter case, is returned unchanged.
        if (name.toLowerCase().endsWith(BACKUP_EXTENSION)) {
            return file;
        }

        int dotIndex = name.lastIndexOf('.');
        // Strips the last extension, so "plan.db" becomes "plan.aljadwal"; a leading dot is kept,
        // so ".plan" becomes ".plan.aljadwal".
        if (dotIndex > 0) {
            name = name.substring(0, dotIndex);
        }

        File parent = file.getParentFile();
        // A file with no parent gives a relative path.
        return new File(parent, name + BACKUP_EXTENSION);
    }

    public static File getDesktopDirectory() throws IOException {
        return resolveDesktopDirectory().toFile();
    }

    public static void importBackup(File backupFile) throws SQLException {
        // Rejects missing, misnamed or damaged files before the live database is touched.
        validateBackupFile(backupFile);

        try (Connection targetConn = SqliteConnection.connect()) {
            if (targetConn == null) {
                throw new SQLException("فشل الاتصال بقاعدة بيانات البرنامج.");
            }

            // Project tables of the live database, sorted by name.
            List<String> targetTables = getProjectTables(getUserTables(targetConn, "main"));
            Map<String, List<String>> targetColumns = getTableColumns(targetConn, "main", targetTables);

            boolean attached = false;
            try {
                attachBackup(targetConn, backupFile);
                attached = true;

                // The backup's tables and columns, read the same way so they can be compared as
                // lists.
                List<String> sourceTables = getProjectTables(getUserTables(targetConn, ATTACHED_DATABASE));
                Map<String, List<String>> sourceColumns = getTableColumns(targetConn,
                        ATTACHED_DATABASE,
                        sourceTables);
                ensureCompatibleSchema(targetTables, targetColumns, sourceTables, sourceColumns);

                // A backup without a single teacher row is refused as empty.
                if (!hasProjectData(targetConn, ATTACHED_DATABASE)) {
                    throw new SQLException("ملف قاعدة البيانات المحدد لا يحتوي على بيانات.");
                }
            } finally {
                // Detached even when a check fails; restoreData attaches the file again.
                if (attached) {
                    detachBackup(targetConn);
                }
            }

            restoreData(targetConn, backupFile, targetTables);
        }
    }

    /**
     * Replaces every listed table's rows with the backup's in one transaction, then restores the
     * connection's foreign-key and autocommit settings whether or not the copy succeeded.
     */
    private static void restoreData(Connection targetConn, File backupFile, List<String> tables)
            throws SQLException {
        boolean attached = false;
        boolean oldAutoCommit = targetConn.getAutoCommit();

        try (Statement pragma = targetConn.createStatement()) {
            pragma.execute("PRAGMA foreign_keys = OFF");
        }

        try {
            attachBackup(targetConn, backupFile);
            attached = true;
            targetConn.setAutoCommit(false);

            try (Statement stmt = targetConn.createStatement()) {
                for (String table : tables) {
                    String quotedTable = quoteIdentifier(table);
                    // Delete, then INSERT ... SELECT *, which copies by column position;
                    // ensureCompatibleSchema has made both column lists identical in name and
                    // order.
                    stmt.executeUpdate("DELETE FROM main." + quotedTable);
                    stmt.executeUpdate("INSERT INTO main." + quotedTable
                            + " SELECT * FROM " + ATTACHED_DATABASE + "." + quotedTable);
                }
            }

            // Counters are copied only when both databases have a sqlite_sequence table.
            if (hasSqliteSequence(targetConn, "main") && hasSqliteSequence(targetConn, ATTACHED_DATABASE)) {
                restoreProjectSequences(targetConn, tables);
            }

            // Checks every reference once all tables are filled; a violation throws and the
            // transaction rolls back.
            ensureNoForeignKeyViolations(targetConn);
            targetConn.commit();
        } catch (SQLException ex) {
            // Rolls back only if the transaction was opened; a failed rollback does not hide the
            // original error.
            if (!targetConn.getAutoCommit()) {
                try {
                    targetConn.rollback();
                } catch (SQLException ignored) {
                }
            }
            throw ex;
        } finally {
            if (!targetConn.getAutoCommit()) {
                targetConn.setAutoCommit(true);
            }
            if (attached) {
                try (Statement stmt = targetConn.createStatement()) {
                    // A failed detach is ignored so the rest of the cleanup runs.
                    stmt.execute("DETACH DATABASE " + ATTACHED_DATABASE);
                } catch (SQLException ignored) {
                }
            }
            try (Statement pragma = targetConn.createStatement()) {
                // Foreign keys are switched back on even after a failure.
                pragma.execute("PRAGMA foreign_keys = ON");
            }
            // Puts autocommit back off if the caller had it that way.
            if (!oldAutoCommit && targetConn.getAutoCommit()) {
                targetConn.setAutoCommit(false);
            }
        }
    }

    private static void attachBackup(Connection conn, File backupFile) throws SQLException {
        String sql = "ATTACH DATABASE ? AS " + ATTACHED_DATABASE;
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // The path is bound as a parameter, so quotes in it need no escaping.
            pstmt.setString(1, backupFile.getAbsolutePath());
            pstmt.execute();
        }
    }

    private static void removeLocalOnlyTablesFromExport(Connection conn, File exportedFile) throws SQLException {
        boolean attached = false;
        try {
            attachBackup(conn, exportedFile);
            attached = true;
            try (Statement stmt = conn.createStatement()) {
                for (String table : LOCAL_ONLY_TABLES) {
                    // Tables are dropped in the attached copy only, never in the live database.
                    stmt.executeUpdate("DROP TABLE IF EXISTS " + ATTACHED_DATABASE + "." + quoteIdentifier(table));
                }
                // Rebuilds the copy so the dropped tables' pages leave the file instead of staying
                // readable in its free list.
                stmt.execute("VACUUM " + ATTACHED_DATABASE);
            }
        } finally {
            if (attached) {
                detachBackup(conn);
            }
        }
    }

    /**
     * For each project table the live counter row is deleted and the backup's copied; a table with
     * no counter in the backup ends up with none.
     */
    private static void restoreProjectSequences(Connection conn, List<String> projectTables) throws SQLException {
        String deleteSql = "DELETE FROM main.sqlite_sequence WHERE name = ?";
        String insertSql = "INSERT INTO main.sqlite_sequence(name, seq) "
                + "SELECT name, seq FROM " + ATTACHED_DATABASE + ".sqlite_sequence WHERE name = ?";

        try (PreparedStatement deleteStmt = conn.prepareStatement(deleteSql);
             PreparedStatement insertStmt = conn.prepareStatement(insertSql)) {
            for (String table : projectTables) {
                deleteStmt.setString(1, table);
                deleteStmt.executeUpdate();

                insertStmt.setString(1, table);
                insertStmt.executeUpdate();
            }
        }
    }

    private static void validateBackupFile(File backupFile) throws SQLException {
        if (backupFile == null || !backupFile.isFile()) {
            throw new SQLException("ملف قاعدة البيانات غير موجود.");
        }

        if (!backupFile.getName().toLowerCase().endsWith(BACKUP_EXTENSION)) {
            throw new SQLException("الملف المختار ليس من نوع " + BACKUP_EXTENSION);
        }

        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                throw new SQLException("فشل الاتصال بقاعدة بيانات البرنامج.");
            }

            boolean attached = false;
            try {
                // Attached to the application's connection, so SQLite itself opens the file and
                // runs the checks.
                attachBackup(conn, backupFile);
                attached = true;

                try (Statement stmt = conn.createStatement();
                     ResultSet rs = stmt.executeQuery("PRAGMA " + ATTACHED_DATABASE + ".integrity_check")) {
                    // A sound file gives a single row "ok"; any other first row rejects it.
                    if (!rs.next() || !"ok".equalsIgnoreCase(rs.getString(1))) {
                        throw new SQLException("ملف قاعدة البيانات غير سليم.");
                    }
                }

                List<String> tables = getUserTables(conn, ATTACHED_DATABASE);
                // A file lacking any of these three tables is not taken as a backup of this
                // program.
                if (!tables.contains("teachers") || !tables.contains("classes") || !tables.contains("subjects")) {
                    throw new SQLException("الملف المختار ليس نسخة صحيحة من قاعدة بيانات الجدول.");
                }
            } finally {
                if (attached) {
                    detachBackup(conn);
                }
            }
        }
    }

    private static void detachBackup(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("DETACH DATABASE " + ATTACHED_DATABASE);
        }
    }

    private static List<String> getUserTables(Connection conn, String schema) throws SQLException {
        List<String> tables = new ArrayList<>();
        // Names starting with sqlite_ are SQLite's own tables and are left out; ORDER BY name
        // makes two lists comparable with equals.
        String sql = "SELECT name FROM " + schema
                + ".sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' ORDER BY name";
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                tables.add(rs.getString("name"));
            }
        }
        return tables;
    }

    private static List<String> getProjectTables(List<String> tables) {
        List<String> projectTables = new ArrayList<>();
        for (String table : tables) {
            if (!LOCAL_ONLY_TABLES.contains(table)) {
                projectTables.add(table);
            }
        }
        return projectTables;
    }

    private static Map<String, List<String>> getTableColumns(Connection conn, String schema, List<String> tables)
            throws SQLException {
        Map<String, List<String>> result = new HashMap<>();
        for (String table : tables) {
            List<String> columns = new ArrayList<>();
            // table_info lists columns in declared order.
            String sql = "PRAGMA " + schema + ".table_info(" + quoteIdentifier(table) + ")";
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    columns.add(rs.getString("name"));
                }
            }
            result.put(table, columns);
        }
        return result;
    }

    private static void ensureCompatibleSchema(List<String> targetTables,
                                               Map<String, List<String>> targetColumns,
                                               List<String> sourceTables,
                                               Map<String, List<String>> sourceColumns) throws SQLException {
        // Same tables in the same sorted order; an extra or missing table on either side fails.
        if (!targetTables.equals(sourceTables)) {
            throw new SQLException("نسخة قاعدة البيانات غير متوافقة مع هذه النسخة من البرنامج.");
        }

        for (String table : targetTables) {
            // Column names must match in order, which the INSERT ... SELECT * in restoreData
            // depends on.
            if (!targetColumns.get(table).equals(sourceColumns.get(table))) {
                throw new SQLException("نسخة قاعدة البيانات غير متوافقة مع هذه النسخة من البرنامج.");
            }
        }
    }

    private static boolean hasProjectData(Connection conn) throws SQLException {
        return hasProjectData(conn, "main");
    }

    private static boolean hasProjectData(Connection conn, String schema) throws SQLException {
        // A database has data when teachers holds at least one row.
        String sql = "SELECT 1 FROM " + schema + ".teachers LIMIT 1";
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            return rs.next();
        }
    }

    private static boolean hasSqliteSequence(Connection conn, String schema) throws SQLException {
        String sql = "SELECT 1 FROM " + schema
                + ".sqlite_master WHERE type='table' AND name='sqlite_sequence' LIMIT 1";
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            return rs.next();
        }
    }

    private static void ensureNoForeignKeyViolations(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("PRAGMA foreign_key_check")) {
            // Any row from foreign_key_check is a violation.
            if (rs.next()) {
                throw new SQLException("بيانات النسخة الاحتياطية غير مترابطة بشكل صحيح.");
            }
        }
    }

    private static String quoteIdentifier(String identifier) {
        // Wraps in double quotes and doubles any inside: a"b becomes "a""b".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private static Path resolveDesktopDirectory() throws IOException {
        // The desktop under the folder named by the OneDrive environment variable is tried first,
        // then the one under the user's home folder.
        String oneDrive = System.getenv("OneDrive");
        if (oneDrive != null && !oneDrive.isBlank()) {
            Path oneDriveDesktop = Paths.get(oneDrive, "Desktop");
            if (Files.isDirectory(oneDriveDesktop)) {
                return oneDriveDesktop;
            }
        }

        String userHome = System.getProperty("user.home");
        if (userHome != null && !userHome.isBlank()) {
            Path desktop = Paths.get(userHome, "Desktop");
            if (Files.isDirectory(desktop)) {
                return desktop;
            }
        }

        throw new IOException("تعذر العثور على سطح المكتب.");
    }

    private static Path createAvailableBackupPath(Path desktop) {
        String date = LocalDate.now().toString();
        // Tries database_<date>.aljadwal, then database_<date>_1, _2 and so on until a name is
        // free.
        Path candidate = desktop.resolve(BACKUP_PREFIX + date + BACKUP_EXTENSION);
        int counter = 1;
        while (Files.exists(candidate)) {
            candidate = desktop.resolve(BACKUP_PREFIX + date + "_" + counter + BACKUP_EXTENSION);
            counter++;
        }
        return candidate;
    }
}
