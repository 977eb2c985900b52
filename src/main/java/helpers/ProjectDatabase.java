/*
 * Stores and loads a school timetabling model in SQLite through static methods. The model covers
 * school settings, days, periods, teachers, subjects and classes, teacher–subject–class
 * assignments, availability, rule relations, the generated schedule, and a waiting scheme built
 * from generated subjects, classes and assignments. ensureSchema must run before the rest: it
 * creates or widens the tables, rewrites old relation rows into the scope format and seeds default
 * days and periods. Most public methods get a connection from SqliteConnection.connect and close
 * it when done; multi-step writes run in one transaction and roll back on failure. Availability is
 * exchanged as maps keyed "day|period": teachers keep states in teacher_availability, while
 * subjects and classes use BLOCK_SLOT rows in relations, read back as state 2.
 */
package helpers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import main.SqliteConnection;

/**
 * Holds only static members, so the private constructor below exists only to stop instances being
 * created.
 */
public final class ProjectDatabase {
    private ProjectDatabase() {}

    /**
     * Seven day names, where the array index becomes day_index and sort_order when seedDefaults
     * runs. saveDays walks this array rather than the caller's map, so a day stored under any
     * other name is never updated by it.
     */
    public static final String[] DAY_NAMES = {"الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت"};

    /**
     * Can run repeatedly: tables use CREATE TABLE IF NOT EXISTS and singleton rows use INSERT OR
     * IGNORE, so on an existing database only missing pieces are added. The ensureColumn calls
     * after the block exist because CREATE TABLE IF NOT EXISTS leaves the columns of an older
     * table unchanged. Migration and seeding run last because both need the final set of columns.
     */
    public static void ensureSchema(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement()) {
            st.execute("PRAGMA foreign_keys = ON");
            // CHECK(id=1) allows a single row; the INSERT OR IGNORE that follows creates it once,
            // so the load and save methods can read and update it by id=1 alone.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS school_settings (" +
                    "id INTEGER PRIMARY KEY CHECK(id=1)," +
                    "school_name TEXT DEFAULT ''," +
                    "administration TEXT DEFAULT ''," +
                    "principal TEXT DEFAULT ''," +
                    "school_type TEXT DEFAULT 'بنين'," +
                    "academic_year TEXT DEFAULT ''," +
                    "semester TEXT DEFAULT 'الفصل الأول'" +
                    ")");
            st.executeUpdate("INSERT OR IGNORE INTO school_settings(id) VALUES(1)");

            // Keyed by day_index, but every other table refers to days by day_name text, so
            // renaming a day here would not carry over to stored availability, limits, relations
            // or schedule rows.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS school_days (" +
                    "day_index INTEGER PRIMARY KEY," +
                    "day_name TEXT NOT NULL," +
                    "enabled INTEGER NOT NULL DEFAULT 0," +
                    "sort_order INTEGER NOT NULL" +
                    ")");


            // is_break marks break rows. Period counts in this class come from the rows with
            // is_break=0, and period_index values elsewhere run from 1 up to that count.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS periods (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "name TEXT NOT NULL," +
                    "short_name TEXT DEFAULT ''," +
                    "start_time TEXT DEFAULT ''," +
                    "end_time TEXT DEFAULT ''," +
                    "duration INTEGER DEFAULT 0," +
                    "is_break INTEGER NOT NULL DEFAULT 0," +
                    "sort_order INTEGER NOT NULL DEFAULT 0" +
                    ")");

            // Single-row table of print toggles, created with every flag on; the INSERT OR IGNORE
            // below makes the row exist before any load or save.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS school_print_options (" +
                    "id INTEGER PRIMARY KEY CHECK(id=1)," +
                    "period_general INTEGER NOT NULL DEFAULT 1," +
                    "period_teachers INTEGER NOT NULL DEFAULT 1," +
                    "period_classes INTEGER NOT NULL DEFAULT 1," +
                    "break_general INTEGER NOT NULL DEFAULT 1," +
                    "break_teachers INTEGER NOT NULL DEFAULT 1," +
                    "break_classes INTEGER NOT NULL DEFAULT 1" +
                    ")");
            st.executeUpdate("INSERT OR IGNORE INTO school_print_options(id) VALUES(1)");

            // One font size per layout, where a layout is table kind, orientation and the grid of
            // tables per page. The composite primary key is the conflict target for the upsert in
            // savePrintFontSettings, and the CHECKs reject unknown kinds, grids above 4 by 4 and
            // sizes outside 4.5 to 24 points.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS print_font_settings (" +
                    "table_kind TEXT NOT NULL," +
                    "orientation TEXT NOT NULL," +
                        "tables_across INTEGER NOT NULL DEFAULT 1," +
                        "tables_down INTEGER NOT NULL DEFAULT 1," +
                    "setting_key TEXT NOT NULL," +
                    "font_size REAL NOT NULL," +
                    "PRIMARY KEY(table_kind,orientation,tables_across,tables_down,setting_key)," +
                    "CHECK(table_kind IN ('GENERAL_TEACHERS','GENERAL_CLASSES','INDIVIDUAL_TEACHERS','INDIVIDUAL_CLASSES'))," +
                    "CHECK(orientation IN ('LANDSCAPE','PORTRAIT'))," +
                    "CHECK(tables_across BETWEEN 1 AND 4)," +
                    "CHECK(tables_down BETWEEN 1 AND 4)," +
                    "CHECK(font_size >= 4.5 AND font_size <= 24.0)" +
                    ")");

            // teachers, subjects and classes share the same columns, so EntityKind.table can be
            // substituted into one set of SQL strings for all three.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS teachers (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "name TEXT NOT NULL," +
                    "short_name TEXT DEFAULT ''," +
                    "sort_order INTEGER NOT NULL DEFAULT 0" +
                    ")");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS subjects (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "name TEXT NOT NULL," +
                    "short_name TEXT DEFAULT ''," +
                    "sort_order INTEGER NOT NULL DEFAULT 0" +
                    ")");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS classes (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "name TEXT NOT NULL," +
                    "short_name TEXT DEFAULT ''," +
                    "sort_order INTEGER NOT NULL DEFAULT 0" +
                    ")");


            // A row exists only when a class ends its day before the last teaching period;
            // saveClassDailyPeriodLimits deletes the row instead of storing the full count, so no
            // row means the whole day is open.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS class_day_period_limits (" +
                    "class_id INTEGER NOT NULL," +
                    "day_name TEXT NOT NULL," +
                    "max_period INTEGER NOT NULL DEFAULT 0," +
                    "PRIMARY KEY(class_id,day_name)," +
                    "FOREIGN KEY(class_id) REFERENCES classes(id) ON DELETE CASCADE" +
                    ")");

            // weekly_periods counts units; when allow_consecutive is non-zero each unit counts as
            // two periods, as loadAssignedPeriodCounts and AssignmentRecord.weeklyPeriods both
            // compute.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS assignments (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "teacher_id INTEGER NOT NULL," +
                    "subject_id INTEGER NOT NULL," +
                    "class_id INTEGER NOT NULL," +
                    "weekly_periods INTEGER NOT NULL DEFAULT 1," +
                    "allow_consecutive INTEGER NOT NULL DEFAULT 0," +
                    "notes TEXT DEFAULT ''," +
                    "FOREIGN KEY(teacher_id) REFERENCES teachers(id) ON DELETE CASCADE," +
                    "FOREIGN KEY(subject_id) REFERENCES subjects(id) ON DELETE CASCADE," +
                    "FOREIGN KEY(class_id) REFERENCES classes(id) ON DELETE CASCADE" +
                    ")");

            // One state per teacher, day and period. A slot without a row reads as state 0 in
            // getAvailabilityState.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS teacher_availability (" +
                    "teacher_id INTEGER NOT NULL," +
                    "day_name TEXT NOT NULL," +
                    "period_index INTEGER NOT NULL," +
                    "state INTEGER NOT NULL DEFAULT 0," +
                    "PRIMARY KEY(teacher_id, day_name, period_index)," +
                    "FOREIGN KEY(teacher_id) REFERENCES teachers(id) ON DELETE CASCADE" +
                    ")");

        // Holds both user rules and BLOCK_SLOT rows. BLOCK_SLOT rows use entity_type, entity_id,
        // day_name and period_index to block one slot for one subject or class; user rules use
        // entity_type 'SCOPE' with teacher_mode, subject_mode and class_mode set to ALL or
        // SELECTED, the selected ids living in relation_targets.
        st.executeUpdate("CREATE TABLE IF NOT EXISTS relations (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "relation_type TEXT NOT NULL," +
            "entity_type TEXT NOT NULL," +
            "entity_id INTEGER NOT NULL," +
            "day_name TEXT NOT NULL," +
            "period_index INTEGER NOT NULL," +
            "assignment_id INTEGER," +
            "priority TEXT DEFAULT 'صارم'," +
            "notes TEXT DEFAULT ''," +
            "enabled INTEGER NOT NULL DEFAULT 1," +
            "value1 INTEGER NOT NULL DEFAULT 0," +
            "value2 INTEGER NOT NULL DEFAULT 0," +
            "teacher_mode TEXT NOT NULL DEFAULT 'ALL'," +
            "subject_mode TEXT NOT NULL DEFAULT 'ALL'," +
            "class_mode TEXT NOT NULL DEFAULT 'ALL'," +
            "sort_order INTEGER NOT NULL DEFAULT 0," +
            "FOREIGN KEY(assignment_id) REFERENCES assignments(id) ON DELETE CASCADE" +
            ")");

        // Scope members of a rule; the key stops one entity being listed twice for the same rule
        // and type, and rows go away with their relation through the cascade.
        st.executeUpdate("CREATE TABLE IF NOT EXISTS relation_targets (" +
            "relation_id INTEGER NOT NULL," +
            "entity_type TEXT NOT NULL," +
            "entity_id INTEGER NOT NULL," +
            "PRIMARY KEY(relation_id,entity_type,entity_id)," +
            "FOREIGN KEY(relation_id) REFERENCES relations(id) ON DELETE CASCADE" +
            ")");

        // Optional day and period grid for a rule; loadRelationSlots groups these rows into the
        // includedSlots map of RelationRecord.
        st.executeUpdate("CREATE TABLE IF NOT EXISTS relation_slots (" +
            "relation_id INTEGER NOT NULL," +
            "day_name TEXT NOT NULL," +
            "period_index INTEGER NOT NULL," +
            "PRIMARY KEY(relation_id,day_name,period_index)," +
            "FOREIGN KEY(relation_id) REFERENCES relations(id) ON DELETE CASCADE" +
            ")");

            // The two UNIQUE constraints let a teacher and a class each appear at most once in any
            // day and period, so an entry list that double-books either one makes the batch insert
            // in replaceSchedule fail and roll back.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS schedule_entries (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "day_name TEXT NOT NULL," +
                    "period_index INTEGER NOT NULL," +
                    "teacher_id INTEGER NOT NULL," +
                    "subject_id INTEGER NOT NULL," +
                    "class_id INTEGER NOT NULL," +
                    "assignment_id INTEGER," +
                    "locked INTEGER NOT NULL DEFAULT 0," +
                    "UNIQUE(day_name, period_index, teacher_id)," +
                    "UNIQUE(day_name, period_index, class_id)," +
                    "FOREIGN KEY(teacher_id) REFERENCES teachers(id) ON DELETE CASCADE," +
                    "FOREIGN KEY(subject_id) REFERENCES subjects(id) ON DELETE CASCADE," +
                    "FOREIGN KEY(class_id) REFERENCES classes(id) ON DELETE CASCADE," +
                    "FOREIGN KEY(assignment_id) REFERENCES assignments(id) ON DELETE CASCADE" +
                    ")");


            // Single-row waiting settings; the CHECKs keep level_count at least 1 and
            // weekly_periods non-negative, which loadWaitingSettings also enforces when reading.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS waiting_settings (" +
                    "id INTEGER PRIMARY KEY CHECK(id=1)," +
                    "level_count INTEGER NOT NULL DEFAULT 1 CHECK(level_count>=1)," +
                    "waiting_name TEXT NOT NULL DEFAULT 'انتظار'," +
                    "waiting_class_name TEXT NOT NULL DEFAULT 'ظ'," +
                    "use_waiting_icon INTEGER NOT NULL DEFAULT 0," +
                    "weekly_periods INTEGER NOT NULL DEFAULT 0 CHECK(weekly_periods>=0)," +
                    "updated_at TEXT DEFAULT CURRENT_TIMESTAMP" +
                    ")");
            st.executeUpdate("INSERT OR IGNORE INTO waiting_settings(id,level_count) VALUES(1,1)");

            // Desired weekly waiting count per teacher and level; saveWaitingConfiguration
            // rewrites the whole table each time.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS waiting_teacher_targets (" +
                    "teacher_id INTEGER NOT NULL," +
                    "waiting_level INTEGER NOT NULL CHECK(waiting_level>=1)," +
                    "weekly_count INTEGER NOT NULL DEFAULT 0 CHECK(weekly_count>=0)," +
                    "PRIMARY KEY(teacher_id,waiting_level)," +
                    "FOREIGN KEY(teacher_id) REFERENCES teachers(id) ON DELETE CASCADE" +
                    ")");

            // The two UNIQUE constraints allow one teacher per level per slot and put a teacher in
            // at most one level per slot.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS waiting_assignments (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "day_name TEXT NOT NULL," +
                    "period_index INTEGER NOT NULL," +
                    "waiting_level INTEGER NOT NULL CHECK(waiting_level>=1)," +
                    "teacher_id INTEGER NOT NULL," +
                    "FOREIGN KEY(teacher_id) REFERENCES teachers(id) ON DELETE CASCADE," +
                    "UNIQUE(day_name,period_index,waiting_level)," +
                    "UNIQUE(day_name,period_index,teacher_id)" +
                    ")");
            // Waiting release state per slot; setWaitingReleaseState only ever writes state 2 and
            // deletes the row for state 0.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS waiting_release_slots (" +
                    "day_name TEXT NOT NULL," +
                    "period_index INTEGER NOT NULL," +
                    "state INTEGER NOT NULL DEFAULT 0," +
                    "PRIMARY KEY(day_name,period_index)" +
                    ")");
            // Indexes for lookups of waiting rows by teacher and by slot.
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_waiting_teacher ON waiting_assignments(teacher_id)");
        st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_waiting_day_period ON waiting_assignments(day_name,period_index)");

        // Single-row pointer to the generated waiting subject. SET NULL clears the pointer when
        // that subject is deleted with foreign keys on, and trackedWaitingSubjectId then returns
        // null.
        st.executeUpdate("CREATE TABLE IF NOT EXISTS waiting_timetable_subject (" +
            "id INTEGER PRIMARY KEY CHECK(id=1), " +
            "subject_id INTEGER," +
            "FOREIGN KEY(subject_id) REFERENCES subjects(id) ON DELETE SET NULL" +
            ")");
        st.executeUpdate("INSERT OR IGNORE INTO waiting_timetable_subject(id,subject_id) VALUES(1,NULL)");

        // Maps each waiting level to the generated class that represents it; UNIQUE on class_id
        // stops one class serving two levels.
        st.executeUpdate("CREATE TABLE IF NOT EXISTS waiting_timetable_classes (" +
            "waiting_level INTEGER PRIMARY KEY CHECK(waiting_level>=1), " +
            "class_id INTEGER NOT NULL UNIQUE," +
            "FOREIGN KEY(class_id) REFERENCES classes(id) ON DELETE CASCADE" +
            ")");

        // Maps a teacher and waiting level to the generated assignment, letting
        // createOrUpdateWaitingTimetable update or remove exactly the assignments it created.
        st.executeUpdate("CREATE TABLE IF NOT EXISTS waiting_timetable_assignments (" +
            "teacher_id INTEGER NOT NULL," +
            "waiting_level INTEGER NOT NULL CHECK(waiting_level>=1)," +
            "assignment_id INTEGER NOT NULL UNIQUE," +
            "PRIMARY KEY(teacher_id,waiting_level)," +
            "FOREIGN KEY(teacher_id) REFERENCES teachers(id) ON DELETE CASCADE," +
            "FOREIGN KEY(assignment_id) REFERENCES assignments(id) ON DELETE CASCADE" +
            ")");
        }
        // These columns already appear in the CREATE statements above and matter only for tables
        // created before they existed. Each definition carries a default because SQLite refuses to
        // add a NOT NULL column without a non-null default.
        ensureColumn(conn, "relations", "value1", "INTEGER NOT NULL DEFAULT 0");
        ensureColumn(conn, "relations", "value2", "INTEGER NOT NULL DEFAULT 0");
        ensureColumn(conn, "relations", "teacher_mode", "TEXT NOT NULL DEFAULT 'ALL'");
        ensureColumn(conn, "relations", "sort_order", "INTEGER NOT NULL DEFAULT 0");
        ensureColumn(conn, "relations", "subject_mode", "TEXT NOT NULL DEFAULT 'ALL'");
        ensureColumn(conn, "relations", "class_mode", "TEXT NOT NULL DEFAULT 'ALL'");
        ensureColumn(conn, "schedule_entries", "locked", "INTEGER NOT NULL DEFAULT 0");
        ensureColumn(conn, "waiting_settings", "waiting_name", "TEXT NOT NULL DEFAULT 'انتظار'");
        ensureColumn(conn, "waiting_settings", "waiting_class_name", "TEXT NOT NULL DEFAULT 'ظ'");
        ensureColumn(conn, "waiting_settings", "use_waiting_icon", "INTEGER NOT NULL DEFAULT 0");
        ensureColumn(conn, "waiting_settings", "weekly_periods", "INTEGER NOT NULL DEFAULT 0");
        // Must follow the ensureColumn calls because the migration writes teacher_mode,
        // subject_mode and class_mode.
        migrateLegacyRelationScopes(conn);
        // Seeding runs last so the school_days and periods tables are guaranteed to exist.
        seedDefaults(conn);
    }

    private static void ensureColumn(Connection conn, String table, String column, String definition) throws SQLException {
        boolean exists = false;
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                if (column.equalsIgnoreCase(rs.getString("name"))) {
                    exists = true;
                    break;
                }
            }
        }
        if (!exists) {
            try (Statement st = conn.createStatement()) {
                st.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
            }
        }
    }

    /**
     * Turns old-style relations, bound to one entity or one assignment, into SCOPE rows with
     * relation_targets. Only rows that are neither BLOCK_SLOT nor SCOPE are selected, so once a
     * row is converted it is never read again and a later run with nothing to convert returns
     * early. All rows are read into lists before any write, so the query cursor is closed before
     * relations is updated.
     */
    private static void migrateLegacyRelationScopes(Connection conn) throws SQLException {
        String sql = "SELECT id,entity_type,entity_id,assignment_id FROM relations "
                + "WHERE relation_type<>'BLOCK_SLOT' AND entity_type<>'SCOPE'";
        List<long[]> assignmentScopes = new ArrayList<>();
        List<Object[]> entityScopes = new ArrayList<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                long relationId = rs.getLong(1);
                String entityType = rs.getString(2);
                long entityId = rs.getLong(3);
                // getObject gives null for an SQL NULL, so the Number test separates a missing
                // assignment_id from a stored one, which getLong alone would report as 0.
                Object rawAssignment = rs.getObject(4);
                Long assignmentId = rawAssignment instanceof Number
                        ? Long.valueOf(((Number) rawAssignment).longValue()) : null;
                // Classifies each row. Example: (7, 'TEACHER', 3, NULL) becomes an entity scope;
                // (8, 'ASSIGNMENT', 12, NULL) becomes {8, 12} because entity_id stands in for the
                // assignment; (9, 'CLASS', 4, 15) becomes {9, 15} because a stored assignment_id
                // wins over the entity.
                if (assignmentId == null && !"ASSIGNMENT".equals(entityType)) {
                    entityScopes.add(new Object[]{relationId, entityType, entityId});
                } else {
                    assignmentScopes.add(new long[]{relationId, assignmentId != null ? assignmentId : entityId});
                }
            }
        }
        // Nothing to migrate, so no statements are prepared.
        if (assignmentScopes.isEmpty() && entityScopes.isEmpty()) return;
        // Three statements are reused for every row: one reads the teacher, subject and class of
        // an assignment, one adds a target row (ignoring duplicates), and one rewrites the
        // relation as a SCOPE row with the given modes.
        try (PreparedStatement assignment = conn.prepareStatement(
                "SELECT teacher_id,subject_id,class_id FROM assignments WHERE id=?");
             PreparedStatement target = conn.prepareStatement(
                 "INSERT OR IGNORE INTO relation_targets(relation_id,entity_type,entity_id) VALUES(?,?,?)");
             PreparedStatement update = conn.prepareStatement(
                 "UPDATE relations SET entity_type='SCOPE',entity_id=0,teacher_mode=?,subject_mode=?,class_mode=? WHERE id=?")) {
            // Each assignment-bound relation becomes a rule scoped to exactly that assignment's
            // teacher, subject and class.
            for (long[] item : assignmentScopes) {
                assignment.setLong(1, item[1]);
                try (ResultSet rs = assignment.executeQuery()) {
                    // The assignment no longer exists: all three modes become SELECTED with no
                    // targets, so RelationRecord.matches returns false for every lesson and the
                    // rule applies to nothing.
                    if (!rs.next()) {
                        update.setString(1, "SELECTED");
                        update.setString(2, "SELECTED");
                        update.setString(3, "SELECTED");
                        update.setLong(4, item[0]);
                        update.executeUpdate();
                        continue;
                    }
                    // Example: assignment 12 = teacher 3, subject 5, class 4 gives targets TEACHER
                    // 3, SUBJECT 5 and CLASS 4, and with all modes SELECTED the rule matches only
                    // that triple.
                    long[] ids = {rs.getLong(1), rs.getLong(2), rs.getLong(3)};
                    String[] types = {"TEACHER", "SUBJECT", "CLASS"};
                    target.clearBatch();
                    for (int i = 0; i < types.length; i++) {
                        target.setLong(1, item[0]); target.setString(2, types[i]); target.setLong(3, ids[i]);
                        target.addBatch();
                    }
                    target.executeBatch();
                    update.setString(1, "SELECTED");
                    update.setString(2, "SELECTED");
                    update.setString(3, "SELECTED");
                    update.setLong(4, item[0]);
                    update.executeUpdate();
                }
            }
            // Each entity-bound relation becomes a rule that narrows one kind and leaves the other
            // two open.
            for (Object[] item : entityScopes) {
                long relationId = (Long) item[0];
                String entityType = (String) item[1];
                long entityId = (Long) item[2];
                // Entity types other than these three are skipped and keep their old entity_type,
                // so they stay eligible for the next migration run.
                if (!"TEACHER".equals(entityType) && !"SUBJECT".equals(entityType)
                        && !"CLASS".equals(entityType)) continue;
                target.setLong(1, relationId); target.setString(2, entityType); target.setLong(3, entityId);
                target.executeUpdate();
                // Only the kind named by the old row is SELECTED. Example: a row for TEACHER 3
                // gets target TEACHER 3, teacher_mode SELECTED and the other two ALL, so it
                // applies to every lesson of teacher 3.
                update.setString(1, "TEACHER".equals(entityType) ? "SELECTED" : "ALL");
                update.setString(2, "SUBJECT".equals(entityType) ? "SELECTED" : "ALL");
                update.setString(3, "CLASS".equals(entityType) ? "SELECTED" : "ALL");
                update.setLong(4, relationId);
                update.executeUpdate();
            }
        }
    }

    /**
     * Seeds the seven days and, on an empty periods table, six teaching periods.
     */
    private static void seedDefaults(Connection conn) throws SQLException {
        // INSERT OR IGNORE keyed by day_index leaves existing day rows, and the user's enabled
        // choices, unchanged.
        try (PreparedStatement ps = conn.prepareStatement("INSERT OR IGNORE INTO school_days(day_index,day_name,enabled,sort_order) VALUES(?,?,?,?)")) {
            for (int i = 0; i < DAY_NAMES.length; i++) {
                ps.setInt(1, i);
                ps.setString(2, DAY_NAMES[i]);
                // Indexes 0 through 4 start enabled and the last two start disabled.
                ps.setInt(3, i <= 4 ? 1 : 0);
                ps.setInt(4, i);
                ps.addBatch();
            }
            ps.executeBatch();
        }

        // Periods are seeded only when the table is empty, so any user-defined set, even one row,
        // is left alone.
        if (count(conn, "periods") == 0) {
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO periods(name,short_name,start_time,end_time,duration,is_break,sort_order) VALUES(?,?,?,?,?,?,?)")) {
                // Six back-to-back 45-minute periods from 07:00 with no breaks: 07:00–07:45,
                // 07:45–08:30, 08:30–09:15, 09:15–10:00, 10:00–10:45, 10:45–11:30.
                int hour = 7, minute = 0;
                for (int i = 1; i <= 6; i++) {
                    int start = hour * 60 + minute, end = start + 45;
                    ps.setString(1, "الحصة " + i);
                    ps.setString(2, String.valueOf(i));
                    ps.setString(3, formatMinutes(start));
                    ps.setString(4, formatMinutes(end));
                    ps.setInt(5, 45);
                    ps.setInt(6, 0);
                    ps.setInt(7, i - 1);
                    ps.addBatch();
                    // The next period starts where this one ended; e.g. end 465 minutes gives hour
                    // 7 and minute 45.
                    hour = end / 60;
                    minute = end % 60;

                }
                ps.executeBatch();

            }
        }
    }

    /**
     * Formats minutes since midnight as HH:MM with the hour wrapped to 24; 465 gives "07:45" and
     * 1500 gives "01:00".
     */
    private static String formatMinutes(int value) {
        return String.format("%02d:%02d", (value / 60) % 24, value % 60);
    }

    /**
     * Returns setting_key to font size for one exact layout, or an empty map when none is stored.
     * Kind and orientation are trimmed, and null becomes an empty string, which the CHECK
     * constraints never allow and so matches nothing. Unlike most loaders here, an SQLException is
     * thrown to the caller.
     */
    public static Map<String, Double> loadPrintFontSettings(
            String tableKind, String orientation, int tablesAcross, int tablesDown) throws SQLException {
        Map<String, Double> result = new LinkedHashMap<>();
        String sql = "SELECT setting_key,font_size FROM print_font_settings "
                + "WHERE table_kind=? AND orientation=? AND tables_across=? AND tables_down=?";
        try (Connection conn = SqliteConnection.connect();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, safe(tableKind));
            ps.setString(2, safe(orientation));
            ps.setInt(3, tablesAcross);
            ps.setInt(4, tablesDown);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.put(rs.getString("setting_key"), rs.getDouble("font_size"));
                }
            }
        }
        return result;
    }

    /**
     * Upserts each font size for one layout, replacing the stored size when the key already
     * exists.
     */
    public static void savePrintFontSettings(
            String tableKind, String orientation, int tablesAcross, int tablesDown,
            Map<String, Double> values) throws SQLException {
        // A null or empty map writes nothing and opens no connection.
        if (values == null || values.isEmpty()) return;
        // ON CONFLICT targets the table's full primary key, so a repeated save overwrites sizes
        // instead of failing on duplicates.
        String sql = "INSERT INTO print_font_settings "
                + "(table_kind,orientation,tables_across,tables_down,setting_key,font_size) "
                + "VALUES(?,?,?,?,?,?) "
                + "ON CONFLICT(table_kind,orientation,tables_across,tables_down,setting_key) "
                + "DO UPDATE SET font_size=excluded.font_size";
        try (Connection conn = SqliteConnection.connect();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            for (Map.Entry<String, Double> entry : values.entrySet()) {
                // Entries with a null key or size are skipped rather than stored; a size outside
                // 4.5–24 fails the table CHECK and makes executeBatch throw.
                if (entry.getKey() == null || entry.getValue() == null) continue;
                ps.setString(1, safe(tableKind));
                ps.setString(2, safe(orientation));
                ps.setInt(3, tablesAcross);
                ps.setInt(4, tablesDown);
                ps.setString(5, safe(entry.getKey()));
                ps.setDouble(6, entry.getValue());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Reads the singleton row; when it is missing or the query fails, the error is printed and
     * defaults matching the column defaults are returned, so callers never receive null.
     */
    public static SchoolSettings loadSchoolSettings() {
        try (Connection conn = SqliteConnection.connect(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM school_settings WHERE id=1")) {
            if (rs.next()) return new SchoolSettings(rs.getString("school_name"), rs.getString("administration"),
                    rs.getString("principal"), rs.getString("school_type"), rs.getString("academic_year"), rs.getString("semester"));
        } catch (SQLException ex) { ex.printStackTrace(); }
        return new SchoolSettings("", "", "", "بنين", "", "الفصل الأول");
    }

    /**
     * Overwrites every field of the singleton row. Trimming through safe turns null fields into
     * empty strings; the update runs in the connection's current commit mode.
     */
    public static void saveSchoolSettings(SchoolSettings settings) throws SQLException {
        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = conn.prepareStatement(
                "UPDATE school_settings SET school_name=?,administration=?,principal=?,school_type=?,academic_year=?,semester=? WHERE id=1")) {
            ps.setString(1, safe(settings.schoolName)); ps.setString(2, safe(settings.administration)); ps.setString(3, safe(settings.principal));
            // A blank or null school type is replaced by the column's default value instead of
            // being stored empty.
            ps.setString(4, safe(settings.schoolType).isEmpty() ? "بنين" : settings.schoolType); ps.setString(5, safe(settings.academicYear)); ps.setString(6, safe(settings.semester));
            ps.executeUpdate();
        }
    }


    /**
     * Returns days in sort_order, optionally only enabled ones. On an SQL error the rows read so
     * far are returned and the error is printed.
     */
    public static List<DaySetting> loadDays(boolean enabledOnly) {
        List<DaySetting> result = new ArrayList<>();
        // The filter is chosen from a boolean, so only fixed SQL text is concatenated.
        String sql = "SELECT day_index,day_name,enabled,sort_order FROM school_days" + (enabledOnly ? " WHERE enabled=1" : "") + " ORDER BY sort_order";
        try (Connection conn = SqliteConnection.connect(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) result.add(new DaySetting(rs.getInt(1), rs.getString(2), rs.getInt(3) != 0, rs.getInt(4)));
        } catch (SQLException ex) { ex.printStackTrace(); }
        return result;
    }

    /**
     * Sets enabled for each name in DAY_NAMES from the map. A name missing from the map, or mapped
     * to null or false, is disabled, and map keys outside DAY_NAMES are ignored; e.g. a map
     * holding only DAY_NAMES[0]→true enables that day and disables the other six. A null map
     * throws a NullPointerException on the first lookup.
     */
    public static void saveDays(Map<String, Boolean> values) throws SQLException {
        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = conn.prepareStatement("UPDATE school_days SET enabled=? WHERE day_name=?")) {
            for (String day : DAY_NAMES) {
                ps.setInt(1, Boolean.TRUE.equals(values.get(day)) ? 1 : 0); ps.setString(2, day); ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Reads the six print toggles from the singleton row, falling back to all-on when the row is
     * missing or the query fails.
     */
    public static SchoolPrintOptions loadSchoolPrintOptions() {
        try (Connection conn = SqliteConnection.connect(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT period_general,period_teachers,period_classes,break_general,break_teachers,break_classes FROM school_print_options WHERE id=1")) {
            if (rs.next()) return new SchoolPrintOptions(rs.getInt(1) != 0, rs.getInt(2) != 0, rs.getInt(3) != 0,
                    rs.getInt(4) != 0, rs.getInt(5) != 0, rs.getInt(6) != 0);
        } catch (SQLException ex) { ex.printStackTrace(); }
        return new SchoolPrintOptions(true, true, true, true, true, true);
    }

    /**
     * Writes all six toggles as 1 or 0 to the singleton row.
     */
    public static void saveSchoolPrintOptions(SchoolPrintOptions options) throws SQLException {
        try (Connection conn=SqliteConnection.connect(); PreparedStatement ps=conn.prepareStatement(
                "UPDATE school_print_options SET period_general=?,period_teachers=?,period_classes=?,break_general=?,break_teachers=?,break_classes=? WHERE id=1")) {
            ps.setInt(1,options.periodGeneral?1:0); ps.setInt(2,options.periodTeachers?1:0); ps.setInt(3,options.periodClasses?1:0);
            ps.setInt(4,options.breakGeneral?1:0); ps.setInt(5,options.breakTeachers?1:0); ps.setInt(6,options.breakClasses?1:0); ps.executeUpdate();
        }
    }

    /**
     * Returns periods in sort_order, ties broken by id. With teachingOnly the break rows are left
     * out, and several methods use the size of that list as the number of teaching periods.
     */
    public static List<PeriodRecord> loadPeriods(boolean teachingOnly) {
        List<PeriodRecord> result = new ArrayList<>();
        String sql = "SELECT id,name,short_name,start_time,end_time,duration,is_break,sort_order FROM periods" + (teachingOnly ? " WHERE is_break=0" : "") + " ORDER BY sort_order,id";
        try (Connection conn = SqliteConnection.connect(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) result.add(new PeriodRecord(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getInt(6), rs.getInt(7) != 0, rs.getInt(8)));
        } catch (SQLException ex) { ex.printStackTrace(); }
        return result;
    }

    /**
     * Makes the periods table match the list in one transaction: a record whose id already exists
     * is updated, any other record is inserted, and stored ids not present in the list are
     * deleted. sort_order is rewritten to list position. Example: stored ids {1,2,3} and list [id
     * 3, new, id 1] give 3 order 0, a new row order 1, 1 order 2, and delete 2.
     */
    public static void replacePeriods(List<PeriodRecord> periods) throws SQLException {
        try (Connection conn=SqliteConnection.connect()) {
            // Auto-commit is off so that the updates, inserts and deletes land together or not at
            // all.
            conn.setAutoCommit(false);
            try {
                // Taken before any write so that newly inserted rows are never mistaken for stale
                // ones and deleted.
                Set<Long> existingIds = new LinkedHashSet<>();
                try (Statement st=conn.createStatement(); ResultSet rs=st.executeQuery("SELECT id FROM periods")) {
                    while (rs.next()) existingIds.add(rs.getLong("id"));
                }

                Set<Long> keptIds = new LinkedHashSet<>();
                String updateSql="UPDATE periods SET name=?, short_name=?, start_time=?, end_time=?, duration=?, is_break=?, sort_order=? WHERE id=?";
                String insertSql="INSERT INTO periods (name,short_name,start_time,end_time,duration,is_break,sort_order) VALUES(?,?,?,?,?,?,?)";

                try (PreparedStatement update=conn.prepareStatement(updateSql); PreparedStatement insert=conn.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS)) {
                    // Counts every record, break or not, so sort_order is the record's position in
                    // the list.
                    int order=0;
                    for (PeriodRecord p:periods) {
                        // An id of 0 or less, or one not in this database, is treated as new and
                        // inserted rather than failing the update.
                        if (p.id>0 && existingIds.contains(p.id)) {
                            update.setString(1,safe(p.name));
                            update.setString(2,safe(p.shortName));
                            update.setString(3,safe(p.start));
                            update.setString(4,safe(p.end));
                            update.setInt(5,p.duration);
                            update.setInt(6,p.breakRow?1:0);
                            update.setInt(7,order);
                            update.setLong(8,p.id);
                            update.executeUpdate();
                            keptIds.add(p.id);
                        } else {
                            insert.setString(1,safe(p.name));
                            insert.setString(2,safe(p.shortName));
                            insert.setString(3,safe(p.start));
                            insert.setString(4,safe(p.end));
                            insert.setInt(5,p.duration);
                            insert.setInt(6,p.breakRow?1:0);
                            insert.setInt(7,order);
                            insert.executeUpdate();
                            // The new id is not kept; a missing generated key is turned into an
                            // exception so the whole replacement rolls back.
                            try (ResultSet keys=insert.getGeneratedKeys()) {
                                if (!keys.next()) throw new SQLException("تعذر الحصول على معرف الحصة الجديدة.");
                            }
                        }
                        order++;
                    }
                }

                // Deletes run after all updates and inserts, removing only ids that were stored
                // before and were not reused.
                try (PreparedStatement delete=conn.prepareStatement("DELETE FROM periods WHERE id=?")) {
                    for (Long oldId:existingIds) {
                        if (!keptIds.contains(oldId)) {
                            delete.setLong(1,oldId);
                            delete.addBatch();
                        }
                    }
                    delete.executeBatch();
                }

                // Nothing is visible to other connections until this commit.
                conn.commit();
            } catch (SQLException | RuntimeException ex) {
                // A failed rollback is attached to the original exception as suppressed, so the
                // first cause is the one the caller sees.
                try { conn.rollback(); } catch (SQLException rollbackEx) { ex.addSuppressed(rollbackEx); }
                throw ex;
            } finally {
                // Restores auto-commit whether the transaction committed or rolled back.
                try { conn.setAutoCommit(true); } catch (SQLException ignored) {}
            }
        }
    }

    /**
     * Returns the rows of one entity table in sort_order, then id; errors are printed and yield a
     * partial or empty list.
     */
    public static List<EntityRecord> loadEntities(EntityKind kind) {
        List<EntityRecord> result = new ArrayList<>();
        String table = kind.table;
        try (Connection conn = SqliteConnection.connect(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT id,name,short_name,sort_order FROM " + table + " ORDER BY sort_order,id")) {
            while (rs.next()) {
                String name = rs.getString(2);
                String shortName = rs.getString(3);
                // Class names are kept with Western digits and shown with Arabic-Indic digits;
                // insert and update convert back through toWesternDigitsForStorage.
                if (kind == EntityKind.CLASS) {
                    name = toArabicDigitsForDisplay(name);
                    shortName = toArabicDigitsForDisplay(shortName);
                }
                result.add(new EntityRecord(rs.getLong(1), name, shortName, rs.getInt(4)));
            }
        } catch (SQLException ex) { ex.printStackTrace(); }
        return result;
    }

    /**
     * Appends one entity and returns its generated id, or -1 when no key comes back.
     */
    public static long insertEntity(EntityKind kind, String name, String shortName) throws SQLException {
        try (Connection conn = SqliteConnection.connect()) {
            // The current row count becomes sort_order, placing the new row after rows numbered
            // 0..n-1 as reorderEntities writes them.
            int order = count(conn, kind.table);
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + kind.table + "(name,short_name,sort_order) VALUES(?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                // Class names are digit-normalised for storage, which also trims; other kinds are
                // only trimmed, and null becomes an empty string in both cases.
                String storedName = kind == EntityKind.CLASS ? toWesternDigitsForStorage(name) : safe(name);
                String storedShortName = kind == EntityKind.CLASS ? toWesternDigitsForStorage(shortName) : safe(shortName);
                ps.setString(1, storedName);
                ps.setString(2, storedShortName);
                ps.setInt(3, order);
                ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys()) { if (rs.next()) return rs.getLong(1); }
            }
        }
        return -1;
    }

    /**
     * Inserts several entities in one transaction and returns their ids in input order, with -1
     * where no key was returned. A null or empty list returns an empty list without connecting.
     */
    public static List<Long> insertEntities(EntityKind kind, List<EntityInput> rows) throws SQLException {
        List<Long> ids = new ArrayList<>();
        if (rows == null || rows.isEmpty()) return ids;
        try (Connection conn = SqliteConnection.connect()) {
            conn.setAutoCommit(false);
            try {
                // Counted inside the transaction, so the new rows take sort orders n, n+1, ...
                // after the existing n rows.
                int order = count(conn, kind.table);
                try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + kind.table + "(name,short_name,sort_order) VALUES(?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                    for (EntityInput row : rows) {
                        String storedName = kind == EntityKind.CLASS ? toWesternDigitsForStorage(row.name) : safe(row.name);
                        String storedShortName = kind == EntityKind.CLASS ? toWesternDigitsForStorage(row.shortName) : safe(row.shortName);
                        ps.setString(1, storedName);
                        ps.setString(2, storedShortName);
                        ps.setInt(3, order++);
                        ps.executeUpdate();
                        // Each row is executed on its own instead of batched so its generated key
                        // can be read right away.
                        try (ResultSet rs = ps.getGeneratedKeys()) { ids.add(rs.next() ? rs.getLong(1) : -1L); }
                    }
                }
                conn.commit();
                return ids;
            } catch (SQLException ex) {
                try { conn.rollback(); } catch (SQLException ignore) {}
                throw ex;
            } finally {
                try { conn.setAutoCommit(true); } catch (SQLException ignore) {}
            }
        }
    }

    /**
     * Changes name and short name only; sort_order is kept, and class names are digit-normalised
     * the same way as on insert.
     */
    public static void updateEntity(EntityKind kind, long id, String name, String shortName) throws SQLException {
        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = conn.prepareStatement("UPDATE " + kind.table + " SET name=?,short_name=? WHERE id=?")) {
            String storedName = kind == EntityKind.CLASS ? toWesternDigitsForStorage(name) : safe(name);
            String storedShortName = kind == EntityKind.CLASS ? toWesternDigitsForStorage(shortName) : safe(shortName);
            ps.setString(1, storedName);
            ps.setString(2, storedShortName);
            ps.setLong(3, id);
            ps.executeUpdate();
        }
    }

    /**
     * Removes an entity and the relations that name it in one transaction. Rows declared with ON
     * DELETE CASCADE on this entity, such as assignments, are removed by SQLite when foreign keys
     * are on for this connection.
     */
    public static void deleteEntity(EntityKind kind, long id) throws SQLException {
        try (Connection conn = SqliteConnection.connect()) {
            conn.setAutoCommit(false);
            try {
                // Relation cleanup runs first and inside the same transaction, so a failure rolls
                // back the cleanup together with the delete.
                cleanupEntityRelations(conn, kind, id);
                try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + kind.table + " WHERE id=?")) {
                    ps.setLong(1, id);
                    ps.executeUpdate();
                }
                conn.commit();
            } catch (SQLException ex) {
                conn.rollback();
                throw ex;
            }
        }
    }

    /**
     * Removes every relation state that depends on this entity, in three steps, on the caller's
     * connection and transaction.
     */
    private static void cleanupEntityRelations(Connection conn, EntityKind kind, long id) throws SQLException {
        String entityType = kind == EntityKind.SUBJECT
                ? "SUBJECT" : (kind == EntityKind.CLASS ? "CLASS" : "TEACHER");
        // Step one: rows bound directly to the entity, which includes BLOCK_SLOT rows for a
        // subject or class and any relation not yet in scope form.
        try (PreparedStatement rel = conn.prepareStatement(
                "DELETE FROM relations WHERE entity_type=? AND entity_id=?")) {
            rel.setString(1, entityType); rel.setLong(2, id); rel.executeUpdate();
        }
        // Step two: drops the entity from every rule's target list.
        try (PreparedStatement relTarget = conn.prepareStatement(
                "DELETE FROM relation_targets WHERE entity_type=? AND entity_id=?")) {
            relTarget.setString(1, entityType); relTarget.setLong(2, id); relTarget.executeUpdate();
        }
        // Kind maps to the mode column of its scope. A null kind falls through to class_mode,
        // while entityType above falls through to TEACHER.
        String modeColumn = kind == EntityKind.TEACHER ? "teacher_mode"
                : (kind == EntityKind.SUBJECT ? "subject_mode" : "class_mode");
        // Step three: deletes each non-block rule whose mode for this kind is SELECTED but which
        // has no target of this kind left, since such a rule would match nothing. Example: a rule
        // targeting only teacher 3 is removed when teacher 3 is deleted, while one targeting
        // teachers 3 and 4 keeps teacher 4. The test runs over all rules, not only those that
        // named this entity.
        try (PreparedStatement cleanup = conn.prepareStatement(
                "DELETE FROM relations WHERE relation_type<>'BLOCK_SLOT' AND " + modeColumn
                        + "='SELECTED' AND NOT EXISTS(SELECT 1 FROM relation_targets rt "
                        + "WHERE rt.relation_id=relations.id AND rt.entity_type=?)")) {
            cleanup.setString(1, entityType); cleanup.executeUpdate();
        }
    }

    /**
     * Writes each row's list position as its sort_order; records are identified by id, so only
     * order changes.
     */
    public static void reorderEntities(EntityKind kind, List<EntityRecord> rows) throws SQLException {
        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = conn.prepareStatement("UPDATE " + kind.table + " SET sort_order=? WHERE id=?")) {
            for (int i = 0; i < rows.size(); i++) { ps.setInt(1, i); ps.setLong(2, rows.get(i).id); ps.addBatch(); }
            ps.executeBatch();
        }
    }

    /**
     * Sums weekly periods per entity id, counting a unit twice when allow_consecutive is set.
     * Example: a teacher with 3 consecutive units and 2 plain units gets 3×2 + 2 = 8. Entities
     * with no assignments are absent, and a null kind returns an empty map.
     */
    public static Map<Long, Integer> loadAssignedPeriodCounts(EntityKind kind) {
        Map<Long, Integer> result = new LinkedHashMap<>();
        String idColumn;
        if (kind == EntityKind.TEACHER) idColumn = "teacher_id";
        else if (kind == EntityKind.SUBJECT) idColumn = "subject_id";
        else if (kind == EntityKind.CLASS) idColumn = "class_id";
        else return result;
        // The id column comes from the fixed branches above, so only known column names reach the
        // SQL text.
        String sql = "SELECT " + idColumn + ", COALESCE(SUM(weekly_periods * CASE WHEN allow_consecutive<>0 THEN 2 ELSE 1 END),0) FROM assignments GROUP BY " + idColumn;
        try (Connection conn = SqliteConnection.connect(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) result.put(rs.getLong(1), rs.getInt(2));
        } catch (SQLException ex) { ex.printStackTrace(); }
        return result;
    }

    /**
     * Shorthand for the teacher totals, including waiting assignments.
     */
    public static Map<Long, Integer> loadTeacherAssignedPeriodCounts() {
        return loadAssignedPeriodCounts(EntityKind.TEACHER);
    }

    /**
     * Same totals as the teacher count above, but leaving out assignments listed in
     * waiting_timetable_assignments, so generated waiting lessons do not count toward a teacher's
     * load.
     */
    public static Map<Long, Integer> loadTeacherAssignedPeriodCountsExcludingWaiting() {
        Map<Long, Integer> result = new LinkedHashMap<>();
        // The LEFT JOIN with IS NULL keeps only assignments with no waiting entry; a teacher whose
        // only assignments are waiting ones does not appear in the result.
        String sql = "SELECT a.teacher_id, "
                + "COALESCE(SUM(a.weekly_periods * CASE WHEN a.allow_consecutive<>0 THEN 2 ELSE 1 END),0) "
                + "FROM assignments a "
                + "LEFT JOIN waiting_timetable_assignments wta ON wta.assignment_id=a.id "
                + "WHERE wta.assignment_id IS NULL "
                + "GROUP BY a.teacher_id";
        try (Connection conn = SqliteConnection.connect(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) result.put(rs.getLong(1), rs.getInt(2));
        } catch (SQLException ex) { ex.printStackTrace(); }
        return result;
    }

    /**
     * Maps each generated waiting class id to its waiting level, in level order.
     */
    public static Map<Long, Integer> loadWaitingTimetableClassLevels() {
        Map<Long, Integer> result = new LinkedHashMap<>();
        String sql = "SELECT class_id,waiting_level FROM waiting_timetable_classes ORDER BY waiting_level";
        try (Connection conn = SqliteConnection.connect(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) result.put(rs.getLong(1), rs.getInt(2));
        } catch (SQLException ex) { ex.printStackTrace(); }
        return result;
    }

    /**
     * A null teacher id loads every assignment, ordered teacher first.
     */
    public static List<AssignmentRecord> loadAssignments(Long teacherId) {
        return loadAssignments(EntityKind.TEACHER, teacherId);
    }

    /**
     * Loads assignments with teacher, subject and class names, filtered to one entity of the given
     * kind when entityId is not null. The order puts the chosen kind first, then the other two
     * kinds, then id.
     */
    public static List<AssignmentRecord> loadAssignments(EntityKind kind, Long entityId) {
        List<AssignmentRecord> result = new ArrayList<>();
        // A null kind filters and orders as TEACHER.
        String idColumn = kind == EntityKind.SUBJECT ? "a.subject_id"
                : (kind == EntityKind.CLASS ? "a.class_id" : "a.teacher_id");
        String orderBy = kind == EntityKind.SUBJECT
                ? "s.sort_order,t.sort_order,c.sort_order,a.id"
                : (kind == EntityKind.CLASS ? "c.sort_order,s.sort_order,t.sort_order,a.id"
                : "t.sort_order,s.sort_order,c.sort_order,a.id");
        // Inner joins drop any assignment whose teacher, subject or class row is missing.
        String sql = "SELECT a.id,a.teacher_id,t.name,a.subject_id,s.name,a.class_id,c.name,a.weekly_periods,a.allow_consecutive,a.notes "
                + "FROM assignments a JOIN teachers t ON t.id=a.teacher_id JOIN subjects s ON s.id=a.subject_id JOIN classes c ON c.id=a.class_id"
                + (entityId == null ? "" : " WHERE " + idColumn + "=?") + " ORDER BY " + orderBy;
        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            if (entityId != null) ps.setLong(1, entityId);
            try (ResultSet rs = ps.executeQuery()) {
                // weekly_periods is passed as weeklyUnits, and AssignmentRecord derives
                // weeklyPeriods from it; class names are converted to Arabic-Indic digits for
                // display.
                while (rs.next()) result.add(new AssignmentRecord(rs.getLong(1), rs.getLong(2), rs.getString(3),
                        rs.getLong(4), rs.getString(5), rs.getLong(6), toArabicDigitsForDisplay(rs.getString(7)), rs.getInt(8), rs.getInt(9) != 0, rs.getString(10)));
            }
        } catch (SQLException ex) { ex.printStackTrace(); }
        return result;
    }

    /**
     * A positive id updates that row and returns the same id, even when no row matched; otherwise
     * a new row is inserted and its generated id, or -1, is returned. weeklyUnits is stored, not
     * the doubled weeklyPeriods.
     */
    public static long saveAssignment(AssignmentRecord assignment) throws SQLException {
        if (assignment.id > 0) {
            try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = conn.prepareStatement(
                    "UPDATE assignments SET teacher_id=?,subject_id=?,class_id=?,weekly_periods=?,allow_consecutive=?,notes=? WHERE id=?")) {
                ps.setLong(1, assignment.teacherId); ps.setLong(2, assignment.subjectId); ps.setLong(3, assignment.classId);
                ps.setInt(4, assignment.weeklyUnits); ps.setInt(5, assignment.allowConsecutive ? 1 : 0); ps.setString(6, safe(assignment.notes));
                ps.setLong(7, assignment.id); ps.executeUpdate();
            }
            return assignment.id;
        }
        // The insert path runs in auto-commit on its own connection.
        try (Connection conn = SqliteConnection.connect()) {
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO assignments(teacher_id,subject_id,class_id,weekly_periods,allow_consecutive,notes) VALUES(?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                ps.setLong(1, assignment.teacherId); ps.setLong(2, assignment.subjectId); ps.setLong(3, assignment.classId);
                ps.setInt(4, assignment.weeklyUnits); ps.setInt(5, assignment.allowConsecutive ? 1 : 0); ps.setString(6, safe(assignment.notes));
                ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys()) { if (rs.next()) return rs.getLong(1); }
            }
        }
        return -1;
    }

    /**
     * Removes one assignment; rows that reference it with ON DELETE CASCADE are removed by SQLite
     * when foreign keys are on for this connection.
     */
    public static void deleteAssignment(long id) throws SQLException {
        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = conn.prepareStatement("DELETE FROM assignments WHERE id=?")) {
            ps.setLong(1, id); ps.executeUpdate();
        }
    }

    /**
     * Returns day name to last allowed period for one class, clamping stored negatives to 0. Days
     * without a row are absent, which means the full day.
     */
    public static Map<String, Integer> loadClassDailyPeriodLimits(long classId) {
        Map<String, Integer> out=new LinkedHashMap<>();
        String sql="SELECT day_name,max_period FROM class_day_period_limits WHERE class_id=?";
        try (Connection conn=SqliteConnection.connect(); PreparedStatement ps=conn.prepareStatement(sql)) {
            ps.setLong(1,classId);
            try (ResultSet rs=ps.executeQuery()) {
                while (rs.next()) out.put(rs.getString(1), Math.max(0, rs.getInt(2)));
            }
        } catch (SQLException ex) { ex.printStackTrace(); }
        return out;
    }

    /**
     * Sets the last allowed period per day for each class in one transaction.
     */
    public static void saveClassDailyPeriodLimits(List<Long> classIds, Map<String, Integer> limits, int schoolPeriodCount) throws SQLException {
        // Any null or empty input is a no-op, as is a non-positive period count below.
        if (classIds == null || classIds.isEmpty() || limits == null || limits.isEmpty()) return;
        int max=Math.max(0, schoolPeriodCount);
        if (max <= 0) return;
        try (Connection conn=SqliteConnection.connect()) {
            conn.setAutoCommit(false);
            try (PreparedStatement delete=conn.prepareStatement("DELETE FROM class_day_period_limits WHERE class_id=? AND day_name=?");
                 PreparedStatement insert=conn.prepareStatement("INSERT INTO class_day_period_limits(class_id,day_name,max_period) VALUES(?,?,?)");
                 PreparedStatement clearLastPeriodBlock=conn.prepareStatement("DELETE FROM relations WHERE relation_type='BLOCK_SLOT' AND entity_type='CLASS' AND entity_id=? AND day_name=? AND period_index=?")) {
                for (Long classId : classIds) {
                    // Null and non-positive class ids are skipped, and so are blank day names
                    // below.
                    if (classId == null || classId <= 0) continue;
                    for (Map.Entry<String,Integer> entry : limits.entrySet()) {
                        String day=safe(entry.getKey());
                        if (day.isEmpty()) continue;
                        // Clamps the limit to 1..max, a null limit meaning the full day. Example
                        // with 7 teaching periods: 5 stays 5, 0 becomes 1, 9 and null become 7.
                        int value=Math.max(1, Math.min(max, entry.getValue() == null ? max : entry.getValue()));
                        delete.setLong(1,classId); delete.setString(2,day); delete.executeUpdate();
                        // Only a limit below the full day gets a row; a full-day value just leaves
                        // the old row deleted.
                        if (value != max) {
                            insert.setLong(1,classId); insert.setString(2,day); insert.setInt(3,value); insert.executeUpdate();
                        }
                        // Removes any class block on the new last allowed period, so that period
                        // stays open; e.g. a limit of 5 removes a block on period 5 of that day.
                        clearLastPeriodBlock.setLong(1,classId); clearLastPeriodBlock.setString(2,day); clearLastPeriodBlock.setInt(3,value); clearLastPeriodBlock.executeUpdate();
                    }
                }
                conn.commit();
            } catch (SQLException ex) {
                try { conn.rollback(); } catch (SQLException ignore) {}
                throw ex;
            } finally {
                try { conn.setAutoCommit(true); } catch (SQLException ignore) {}
            }
        }
    }

    /**
     * Builds per-class "day|period" states that combine BLOCK_SLOT rows with daily limits, marking
     * each period after a class's limit as state 2.
     */
    public static Map<Long, Map<String, Integer>> loadAllEffectiveClassAvailabilityStates() {
        Map<Long,Map<String,Integer>> out = loadAllAvailabilityStates(EntityKind.CLASS);
        // Opens a separate connection through loadPeriods; with no teaching periods, only the
        // block states are returned.
        int periodCount = loadPeriods(true).size();
        if (periodCount <= 0) return out;
        String sql="SELECT class_id,day_name,max_period FROM class_day_period_limits";
        try (Connection conn=SqliteConnection.connect(); Statement st=conn.createStatement(); ResultSet rs=st.executeQuery(sql)) {
            while (rs.next()) {
                long classId=rs.getLong(1);
                String day=rs.getString(2);
                // Clamped to 0..periodCount, so a stored 0 blocks the whole day.
                int limit=Math.max(0, Math.min(periodCount, rs.getInt(3)));
                Map<String,Integer> states=out.computeIfAbsent(classId, k -> new LinkedHashMap<>());
                // Example with 7 periods and a limit of 5: "D|6" and "D|7" become 2. merge with
                // max keeps an existing 2, and classes with limits but no blocks get new maps.
                for (int p=limit+1; p<=periodCount; p++) states.merge(day + "|" + p, 2, Math::max);
            }
        } catch (SQLException ex) { ex.printStackTrace(); }
        return out;
    }

    /**
     * A slot without a row, or a failed query, reads as state 0.
     */
    public static int getAvailabilityState(long teacherId, String day, int periodIndex) {
        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = conn.prepareStatement("SELECT state FROM teacher_availability WHERE teacher_id=? AND day_name=? AND period_index=?")) {
            ps.setLong(1, teacherId); ps.setString(2, day); ps.setInt(3, periodIndex);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getInt(1) : 0; }
        } catch (SQLException ex) { ex.printStackTrace(); return 0; }
    }

    /**
     * Upserts on the key, so repeated calls overwrite the state; a state of 0 is stored as a row
     * rather than deleted. Errors are printed, not thrown.
     */
    public static void setAvailabilityState(long teacherId, String day, int periodIndex, int state) {
        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO teacher_availability(teacher_id,day_name,period_index,state) VALUES(?,?,?,?) ON CONFLICT(teacher_id,day_name,period_index) DO UPDATE SET state=excluded.state")) {
            ps.setLong(1, teacherId); ps.setString(2, day); ps.setInt(3, periodIndex); ps.setInt(4, state); ps.executeUpdate();
        } catch (SQLException ex) { ex.printStackTrace(); }
    }

    /**
     * Teachers use teacher_availability; subjects and classes use enabled BLOCK_SLOT rows, and a
     * null kind is treated as CLASS.
     */
    public static int getAvailabilityState(EntityKind kind, long entityId, String day, int periodIndex) {
        if (kind == EntityKind.TEACHER) return getAvailabilityState(entityId, day, periodIndex);
        String entityType = kind == EntityKind.SUBJECT ? "SUBJECT" : "CLASS";
        // Any enabled block of either priority yields state 2; without one the slot reads as 0.
        String sql = "SELECT priority FROM relations WHERE relation_type='BLOCK_SLOT' AND entity_type=? AND entity_id=? AND day_name=? AND period_index=? AND enabled=1 ORDER BY CASE WHEN priority='صارم' THEN 0 ELSE 1 END LIMIT 1";
        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, entityType); ps.setLong(2, entityId); ps.setString(3, day); ps.setInt(4, periodIndex);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? 2 : 0; }
        } catch (SQLException ex) { ex.printStackTrace(); return 0; }
    }

    /**
     * Returns "day|period" to state for one entity. Teacher maps hold the stored values, including
     * rows of 0; subject and class maps hold only blocked slots, each with 2.
     */
    public static Map<String, Integer> loadAvailabilityStates(EntityKind kind, long entityId) {
        Map<String, Integer> out = new LinkedHashMap<>();
        if (kind == EntityKind.TEACHER) {
            String sql = "SELECT day_name,period_index,state FROM teacher_availability WHERE teacher_id=?";
            try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setLong(1, entityId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) out.put(rs.getString(1) + "|" + rs.getInt(2), rs.getInt(3));
                }
            } catch (SQLException ex) { ex.printStackTrace(); }
            return out;
        }
        // A non-teacher kind reads blocks from relations, with null treated as CLASS.
        String entityType = kind == EntityKind.SUBJECT ? "SUBJECT" : "CLASS";
        String sql = "SELECT day_name,period_index,priority FROM relations WHERE relation_type='BLOCK_SLOT' AND entity_type=? AND entity_id=? AND enabled=1 ORDER BY CASE WHEN priority='صارم' THEN 0 ELSE 1 END";
        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, entityType); ps.setLong(2, entityId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String key = rs.getString(1) + "|" + rs.getInt(2);
                    out.put(key, 2);
                }
            }
        } catch (SQLException ex) { ex.printStackTrace(); }
        return out;
    }

    /**
     * Same as loadAvailabilityStates, but for every entity of the kind at once, keyed by entity
     * id. Entities without any stored state do not appear.
     */
    public static Map<Long, Map<String, Integer>> loadAllAvailabilityStates(EntityKind kind) {
        Map<Long, Map<String, Integer>> out = new LinkedHashMap<>();
        if (kind == EntityKind.TEACHER) {
            String sql = "SELECT teacher_id,day_name,period_index,state FROM teacher_availability";
            try (Connection conn = SqliteConnection.connect(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                while (rs.next()) out.computeIfAbsent(rs.getLong(1), k -> new LinkedHashMap<>()).put(rs.getString(2) + "|" + rs.getInt(3), rs.getInt(4));
            } catch (SQLException ex) { ex.printStackTrace(); }
            return out;
        }
        String entityType = kind == EntityKind.SUBJECT ? "SUBJECT" : "CLASS";
        // Disabled blocks are excluded, and each one found writes state 2 whatever its priority.
        String sql = "SELECT entity_id,day_name,period_index,priority FROM relations WHERE relation_type='BLOCK_SLOT' AND entity_type=? AND enabled=1 ORDER BY CASE WHEN priority='صارم' THEN 0 ELSE 1 END";
        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, entityType);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Integer> states = out.computeIfAbsent(rs.getLong(1), k -> new LinkedHashMap<>());
                    String key = rs.getString(2) + "|" + rs.getInt(3);
                    states.put(key, 2);
                }
            }
        } catch (SQLException ex) { ex.printStackTrace(); }
        return out;
    }

    /**
     * Copies one entity's states on the given days and periods 1..periodCount onto each target,
     * replacing the targets' states in that range and leaving the rest untouched. Classes also
     * copy their daily limits. All writes share one transaction.
     */
    public static void copyAvailabilityStates(EntityKind kind, long sourceEntityId, List<Long> targetEntityIds, List<String> activeDays, int periodCount) throws SQLException {
        if (kind == null || sourceEntityId <= 0 || targetEntityIds == null || targetEntityIds.isEmpty()
                || activeDays == null || activeDays.isEmpty() || periodCount <= 0) return;
        // Targets are deduplicated in order, dropping null and non-positive ids and the source
        // itself, so the source is never overwritten by its own copy.
        LinkedHashSet<Long> targets = new LinkedHashSet<>();
        for (Long id : targetEntityIds) {
            if (id != null && id > 0 && id != sourceEntityId) targets.add(id);
        }
        if (targets.isEmpty()) return;
        // Blank and null day names are dropped; with none left there is nothing to copy.
        LinkedHashSet<String> days = new LinkedHashSet<>();
        for (String day : activeDays) if (day != null && !day.isBlank()) days.add(day);
        if (days.isEmpty()) return;

        // Auto-commit is turned off here; the catch below rolls back on any SQL or runtime error.
        try (Connection conn = SqliteConnection.connect()) {
            conn.setAutoCommit(false);
            try {
                Map<String, Integer> sourceStates = new LinkedHashMap<>();
                // Teachers copy stored states with their values; subjects and classes copy block
                // rows.
                if (kind == EntityKind.TEACHER) {
                    try (PreparedStatement read = conn.prepareStatement(
                            "SELECT day_name,period_index,state FROM teacher_availability WHERE teacher_id=?")) {
                        read.setLong(1, sourceEntityId);
                        try (ResultSet rs = read.executeQuery()) {
                            while (rs.next()) {
                                String day = rs.getString(1);
                                int period = rs.getInt(2);
                                // Only source states inside the requested days and period range
                                // are copied.
                                if (days.contains(day) && period >= 1 && period <= periodCount) {
                                    sourceStates.put(day + "|" + period, rs.getInt(3));
                                }
                            }
                        }
                    }
                    // Every target's range is cleared for every requested day, so a slot empty at
                    // the source ends up empty at the target too.
                    try (PreparedStatement delete = conn.prepareStatement(
                            "DELETE FROM teacher_availability WHERE teacher_id=? AND day_name=? AND period_index BETWEEN 1 AND ?");
                         PreparedStatement insert = conn.prepareStatement(
                                 "INSERT INTO teacher_availability(teacher_id,day_name,period_index,state) VALUES(?,?,?,?)")) {
                        for (Long targetId : targets) {
                            for (String day : days) {
                                delete.setLong(1, targetId); delete.setString(2, day);
                                delete.setInt(3, periodCount); delete.addBatch();
                            }
                        }
                        delete.executeBatch();
                        // Inserts run after every delete in the batch has executed.
                        for (Long targetId : targets) {
                            for (Map.Entry<String, Integer> entry : sourceStates.entrySet()) {
                                int state = entry.getValue() == null ? 0 : entry.getValue();
                                // State 0 is not inserted, since a missing row already reads as 0.
                                if (state == 0) continue;
                                // Splits the key at its last '|': "D|3" gives day "D" and period
                                // 3. A key with no day part is skipped.
                                int split = entry.getKey().lastIndexOf('|');
                                if (split <= 0) continue;
                                insert.setLong(1, targetId);
                                insert.setString(2, entry.getKey().substring(0, split));
                                insert.setInt(3, Integer.parseInt(entry.getKey().substring(split + 1)));
                                insert.setInt(4, state); insert.addBatch();
                            }
                        }
                        insert.executeBatch();
                    }
                } else {
                    // A null kind never reaches here, so this branch serves SUBJECT and CLASS.
                    String entityType = kind == EntityKind.SUBJECT ? "SUBJECT" : "CLASS";
                    try (PreparedStatement read = conn.prepareStatement(
                            "SELECT day_name,period_index,priority FROM relations "
                                    + "WHERE relation_type='BLOCK_SLOT' AND entity_type=? AND entity_id=? AND enabled=1 "
                                    + "ORDER BY CASE WHEN priority='صارم' THEN 0 ELSE 1 END")) {
                        read.setString(1, entityType); read.setLong(2, sourceEntityId);
                        try (ResultSet rs = read.executeQuery()) {
                            while (rs.next()) {
                                String day = rs.getString(1);
                                int period = rs.getInt(2);
                                if (!days.contains(day) || period < 1 || period > periodCount) continue;
                                String key = day + "|" + period;
                                sourceStates.put(key, 2);
                            }
                        }
                    }
                    // Block rows in range are replaced with the source's blocks; copied blocks are
                    // always written with the default priority.
                    try (PreparedStatement delete = conn.prepareStatement(
                            "DELETE FROM relations WHERE relation_type='BLOCK_SLOT' AND entity_type=? "
                                    + "AND entity_id=? AND day_name=? AND period_index BETWEEN 1 AND ?");
                         PreparedStatement insert = conn.prepareStatement(
                                 "INSERT INTO relations(relation_type,entity_type,entity_id,day_name,period_index,assignment_id,priority,notes,enabled) "
                                         + "VALUES('BLOCK_SLOT',?,?,?,?,NULL,?,'',1)")) {
                        for (Long targetId : targets) {
                            for (String day : days) {
                                delete.setString(1, entityType); delete.setLong(2, targetId);
                                delete.setString(3, day); delete.setInt(4, periodCount);
                                delete.addBatch();
                            }
                        }
                        delete.executeBatch();
                        for (Long targetId : targets) {
                            for (Map.Entry<String, Integer> entry : sourceStates.entrySet()) {
                                int state = entry.getValue() == null ? 0 : entry.getValue();
                                if (state == 0) continue;
                                int split = entry.getKey().lastIndexOf('|');
                                if (split <= 0) continue;
                                insert.setString(1, entityType); insert.setLong(2, targetId);
                                insert.setString(3, entry.getKey().substring(0, split));
                                insert.setInt(4, Integer.parseInt(entry.getKey().substring(split + 1)));
                                insert.setString(5, "صارم"); insert.addBatch();
                            }
                        }
                        insert.executeBatch();
                    }

                    // Classes also copy their daily limits, using the same storage rule as
                    // saveClassDailyPeriodLimits.
                    if (kind == EntityKind.CLASS) {
                        // Source limits are clamped to 1..periodCount and kept only for the
                        // requested days.
                        Map<String, Integer> sourceLimits = new LinkedHashMap<>();
                        try (PreparedStatement readLimits = conn.prepareStatement(
                                "SELECT day_name,max_period FROM class_day_period_limits WHERE class_id=?")) {
                            readLimits.setLong(1, sourceEntityId);
                            try (ResultSet rs = readLimits.executeQuery()) {
                                while (rs.next()) {
                                    String day = rs.getString(1);
                                    if (days.contains(day)) {
                                        int value = Math.max(1, Math.min(periodCount, rs.getInt(2)));
                                        sourceLimits.put(day, value);
                                    }
                                }
                            }
                        }
                        try (PreparedStatement deleteLimit = conn.prepareStatement(
                                "DELETE FROM class_day_period_limits WHERE class_id=? AND day_name=?");
                             PreparedStatement insertLimit = conn.prepareStatement(
                                     "INSERT INTO class_day_period_limits(class_id,day_name,max_period) VALUES(?,?,?)");
                             PreparedStatement clearLastBlock = conn.prepareStatement(
                                     "DELETE FROM relations WHERE relation_type='BLOCK_SLOT' "
                                             + "AND entity_type='CLASS' AND entity_id=? AND day_name=? AND period_index=?")) {
                            for (Long targetId : targets) {
                                for (String day : days) {
                                    // A day with no source limit means the full day, so the
                                    // target's row is just deleted. Example with 7 periods: a
                                    // source limit of 5 gives the target a row of 5; no source row
                                    // removes the target's row.
                                    int value = sourceLimits.getOrDefault(day, periodCount);
                                    deleteLimit.setLong(1, targetId); deleteLimit.setString(2, day);
                                    deleteLimit.addBatch();
                                    // As in saveClassDailyPeriodLimits, only a limit below the
                                    // full day is stored.
                                    if (value != periodCount) {
                                        insertLimit.setLong(1, targetId); insertLimit.setString(2, day);
                                        insertLimit.setInt(3, value); insertLimit.addBatch();
                                    }
                                    clearLastBlock.setLong(1, targetId); clearLastBlock.setString(2, day);
                                    clearLastBlock.setInt(3, value); clearLastBlock.addBatch();
                                }
                            }
                            // Run in this order, and after the block inserts above, so a block
                            // just copied onto a target's last allowed period is removed again.
                            deleteLimit.executeBatch(); insertLimit.executeBatch(); clearLastBlock.executeBatch();
                        }
                    }
                }
                // Blocks, limits and cleanups become visible together.
                conn.commit();
            } catch (SQLException | RuntimeException ex) {
                try { conn.rollback(); } catch (SQLException rollbackError) { ex.addSuppressed(rollbackError); }
                throw ex;
            }
        }
    }

    /**
     * Sets one slot's state. Teachers go to the teacher table; for subjects and classes any
     * nonzero state is stored as a single block with the default priority, so it reads back as 2.
     */
    public static void setAvailabilityState(EntityKind kind, long entityId, String day, int periodIndex, int state) {
        if (kind == EntityKind.TEACHER) { setAvailabilityState(entityId, day, periodIndex, state); return; }
        String entityType = kind == EntityKind.SUBJECT ? "SUBJECT" : "CLASS";
        try (Connection conn = SqliteConnection.connect()) {
            conn.setAutoCommit(false);
            // Existing blocks for the slot are deleted first, so a state of 0 clears the slot and
            // a nonzero state never leaves duplicates.
            try (PreparedStatement delete = conn.prepareStatement(
                    "DELETE FROM relations WHERE relation_type='BLOCK_SLOT' AND entity_type=? AND entity_id=? AND day_name=? AND period_index=?")) {
                delete.setString(1, entityType); delete.setLong(2, entityId);
                delete.setString(3, day); delete.setInt(4, periodIndex); delete.executeUpdate();
            }
            // Both steps share a transaction so the slot never appears half-updated; errors are
            // printed rather than thrown.
            if (state != 0) {
                try (PreparedStatement insert = conn.prepareStatement(
                        "INSERT INTO relations(relation_type,entity_type,entity_id,day_name,period_index,assignment_id,priority,notes,enabled) VALUES('BLOCK_SLOT',?,?,?,?,NULL,?,'',1)")) {
                    insert.setString(1, entityType); insert.setLong(2, entityId); insert.setString(3, day);
                    insert.setInt(4, periodIndex); insert.setString(5, "صارم"); insert.executeUpdate();
                }
            }
            conn.commit();
        } catch (SQLException ex) { ex.printStackTrace(); }
    }

    /**
     * Returns every relation, including BLOCK_SLOT rows.
     */
    public static List<RelationRecord> loadRelations() {
        return loadRelationsInternal(null);
    }

    /**
     * Returns only user rules, leaving out the block rows that carry subject and class
     * availability.
     */
    public static List<RelationRecord> loadUserRelations() {
        return loadRelationsInternal("relation_type<>'BLOCK_SLOT'");
    }

    /**
     * The where clause is pasted into the SQL, and only the two fixed clauses above are passed in.
     * Rows come back in sort_order, then id.
     */
    private static List<RelationRecord> loadRelationsInternal(String whereClause) {
        List<RelationRecord> out = new ArrayList<>();
        // Relation columns are listed explicitly so the getter positions used below stay stable.
        String sql = "SELECT id,relation_type,entity_type,entity_id,day_name,period_index,assignment_id,priority,notes,enabled,"
                + "value1,value2,teacher_mode,subject_mode,class_mode FROM relations"
                + (whereClause == null || whereClause.isBlank() ? "" : " WHERE " + whereClause)
                + " ORDER BY sort_order,id";
        try (Connection conn = SqliteConnection.connect(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                long id = rs.getLong(1);
                Object raw = rs.getObject(7);
                Long assignmentId = raw instanceof Number ? ((Number) raw).longValue() : null;
                // Targets and slots are read with two more queries per relation on the same
                // connection while the outer result set stays open.
                Map<String, Set<Long>> targets = loadRelationTargets(conn, id);
                Map<String, Set<Integer>> includedSlots = loadRelationSlots(conn, id);
                // A mode equal to "SELECTED" clears the matching all-flag; any other value,
                // including ALL or null, sets it. Kinds with no target rows get empty sets.
                out.add(new RelationRecord(id, rs.getString(2), rs.getString(3), rs.getLong(4),
                        rs.getString(5), rs.getInt(6), assignmentId, rs.getString(8), rs.getString(9), rs.getInt(10) != 0,
                        rs.getInt(11), rs.getInt(12), !"SELECTED".equals(rs.getString(13)),
                        !"SELECTED".equals(rs.getString(14)), !"SELECTED".equals(rs.getString(15)),
                        targets.getOrDefault("TEACHER", new LinkedHashSet<>()),
                        targets.getOrDefault("SUBJECT", new LinkedHashSet<>()),
                        targets.getOrDefault("CLASS", new LinkedHashSet<>()),
                        includedSlots));
            }
        } catch (SQLException ex) { ex.printStackTrace(); }
        return out;
    }

    /**
     * Groups target ids by entity type, in type then id order.
     */
    private static Map<String, Set<Long>> loadRelationTargets(Connection conn, long relationId) throws SQLException {
        Map<String, Set<Long>> out = new LinkedHashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT entity_type,entity_id FROM relation_targets WHERE relation_id=? ORDER BY entity_type,entity_id")) {
            ps.setLong(1, relationId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.computeIfAbsent(rs.getString(1), k -> new LinkedHashSet<>()).add(rs.getLong(2));
            }
        }
        return out;
    }

    /**
     * Groups included periods by day name; days come back in text order, not school order.
     */
    private static Map<String, Set<Integer>> loadRelationSlots(Connection conn, long relationId) throws SQLException {
        Map<String, Set<Integer>> out = new LinkedHashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT day_name,period_index FROM relation_slots WHERE relation_id=? ORDER BY day_name,period_index")) {
            ps.setLong(1, relationId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.computeIfAbsent(rs.getString(1), k -> new LinkedHashSet<>()).add(rs.getInt(2));
            }
        }
        return out;
    }

    /** Saves a relation together with its target scopes and included school slots. */
    public static long saveRelation(RelationRecord relation) throws SQLException {
        // Auto-commit is turned off so the relation row, its targets and its slots are written
        // together at the commit below.
        try (Connection conn = SqliteConnection.connect()) {
            conn.setAutoCommit(false);
            long id = relation.id;
            // A positive id updates in place and keeps sort_order; otherwise the rule is appended
            // after the current highest sort_order.
            if (id > 0) {
                try (PreparedStatement ps = conn.prepareStatement("UPDATE relations SET "
                        + "relation_type=?,entity_type=?,entity_id=?,day_name=?,period_index=?,assignment_id=?,"
                        + "priority=?,notes=?,enabled=?,value1=?,value2=?,teacher_mode=?,subject_mode=?,class_mode=? WHERE id=?")) {
                    // bindRelation fills parameters 1 to 14, leaving 15 for the id here.
                    bindRelation(ps, relation);
                    ps.setLong(15, id);
                    ps.executeUpdate();
                }
            } else {
                try (PreparedStatement ps = conn.prepareStatement("INSERT INTO relations("
                        + "relation_type,entity_type,entity_id,day_name,period_index,assignment_id,priority,notes,enabled,"
                        + "value1,value2,teacher_mode,subject_mode,class_mode,sort_order) "
                        + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                    bindRelation(ps, relation);
                    // Parameter 15 is the next free sort_order, one past the current maximum.
                    ps.setInt(15, nextRelationSortOrder(conn));
                    ps.executeUpdate();
                    try (ResultSet rs = ps.getGeneratedKeys()) {
                        id = rs.next() ? rs.getLong(1) : -1;
                    }
                }
            }
            // Stops before touching targets and slots when the insert gave no key.
            if (id <= 0) throw new SQLException("تعذر إنشاء سجل العلاقة.");
            replaceRelationTargets(conn, id, relation);
            replaceRelationSlots(conn, id, relation);
            conn.commit();
            return id;
        }
    }

    /**
     * Shared binding for insert and update: a blank entity type becomes SCOPE, a blank priority
     * becomes the default priority, and a null assignment id is stored as SQL NULL.
     */
    private static void bindRelation(PreparedStatement ps, RelationRecord relation) throws SQLException {
        ps.setString(1, safe(relation.relationType));
        ps.setString(2, safe(relation.entityType).isEmpty() ? "SCOPE" : safe(relation.entityType));
        ps.setLong(3, relation.entityId);
        ps.setString(4, safe(relation.dayName));
        ps.setInt(5, relation.periodIndex);
        if (relation.assignmentId == null) ps.setNull(6, Types.INTEGER); else ps.setLong(6, relation.assignmentId);
        ps.setString(7, safe(relation.priority).isEmpty() ? "صارم" : safe(relation.priority));
        ps.setString(8, safe(relation.notes));
        ps.setInt(9, relation.enabled ? 1 : 0);
        ps.setInt(10, relation.value1);
        ps.setInt(11, relation.value2);
        // Modes are derived from the all-flags; ids for a kind in ALL mode are not written by
        // replaceRelationTargets.
        ps.setString(12, relation.allTeachers ? "ALL" : "SELECTED");
        ps.setString(13, relation.allSubjects ? "ALL" : "SELECTED");
        ps.setString(14, relation.allClasses ? "ALL" : "SELECTED");
    }

    /**
     * Replaces all targets of a rule: the old rows are deleted, then only kinds in SELECTED mode
     * get rows.
     */
    private static void replaceRelationTargets(Connection conn, long relationId, RelationRecord relation) throws SQLException {
        try (PreparedStatement delete = conn.prepareStatement("DELETE FROM relation_targets WHERE relation_id=?")) {
            delete.setLong(1, relationId); delete.executeUpdate();
        }
        try (PreparedStatement insert = conn.prepareStatement(
                "INSERT INTO relation_targets(relation_id,entity_type,entity_id) VALUES(?,?,?)")) {
            // Example: allTeachers true with teacherIds {3} stores no teacher target, so the rule
            // still applies to every teacher.
            if (!relation.allTeachers) addRelationTargets(insert, relationId, "TEACHER", relation.teacherIds);
            if (!relation.allSubjects) addRelationTargets(insert, relationId, "SUBJECT", relation.subjectIds);
            if (!relation.allClasses) addRelationTargets(insert, relationId, "CLASS", relation.classIds);
            insert.executeBatch();
        }
    }

    /**
     * Queues one target row per id; null ids are skipped.
     */
    private static void addRelationTargets(PreparedStatement ps, long relationId, String type, Set<Long> ids) throws SQLException {
        for (Long id : ids) {
            if (id == null) continue;
            ps.setLong(1, relationId);
            ps.setString(2, type);
            ps.setLong(3, id);
            ps.addBatch();
        }
    }

    /**
     * Replaces the day and period grid of a rule.
     */
    private static void replaceRelationSlots(Connection conn, long relationId, RelationRecord relation) throws SQLException {
        try (PreparedStatement delete = conn.prepareStatement("DELETE FROM relation_slots WHERE relation_id=?")) {
            delete.setLong(1, relationId); delete.executeUpdate();
        }
        // An empty grid stores no rows, which includesDay reads as valid on every day.
        if (relation.includedSlots.isEmpty()) return;
        try (PreparedStatement insert = conn.prepareStatement(
                "INSERT INTO relation_slots(relation_id,day_name,period_index) VALUES(?,?,?)")) {
            for (Map.Entry<String, Set<Integer>> entry : relation.includedSlots.entrySet()) {
                for (Integer period : entry.getValue()) {
                    if (period == null) continue;
                    insert.setLong(1, relationId);
                    insert.setString(2, entry.getKey());
                    insert.setInt(3, period);
                    insert.addBatch();
                }
            }
            insert.executeBatch();
        }
    }

    /**
     * Its target and slot rows are declared ON DELETE CASCADE and go with it when foreign keys are
     * on.
     */
    public static void deleteRelation(long id) throws SQLException {
        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = conn.prepareStatement("DELETE FROM relations WHERE id=?")) {
            ps.setLong(1, id); ps.executeUpdate();
        }
    }

    /**
     * Toggles a rule without touching its scope or slots; disabled BLOCK_SLOT rows are ignored by
     * the availability readers.
     */
    public static void setRelationEnabled(long id, boolean enabled) throws SQLException {
        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = conn.prepareStatement("UPDATE relations SET enabled=? WHERE id=?")) {
            ps.setInt(1, enabled ? 1 : 0); ps.setLong(2, id); ps.executeUpdate();
        }
    }

    /** Persists the order displayed to the user. */
    public static void reorderRelations(List<RelationRecord> relations) throws SQLException {
        // A null list does nothing.
        if (relations == null) return;
        try (Connection conn = SqliteConnection.connect();
             PreparedStatement ps = conn.prepareStatement("UPDATE relations SET sort_order=? WHERE id=?")) {
            int order = 0;
            for (RelationRecord relation : relations) {
                // Null and unsaved rows are skipped without using up a number, so saved rules get
                // 0, 1, 2, ... in display order.
                if (relation == null || relation.id <= 0) continue;
                ps.setInt(1, order++);
                ps.setLong(2, relation.id);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * COALESCE turns an empty table's NULL maximum into -1, so the first rule gets 0; with a
     * maximum of 4 the next is 5.
     */
    private static int nextRelationSortOrder(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(sort_order), -1) + 1 FROM relations")) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Replaces the whole schedule in one transaction. Waiting assignments are also deleted, and
     * the AUTOINCREMENT counters of both tables are reset so new ids start again at 1.
     */
    public static void replaceSchedule(List<ScheduleEntry> entries) throws SQLException {
        try (Connection conn = SqliteConnection.connect()) {
            conn.setAutoCommit(false);
            try {
                try (Statement st = conn.createStatement()) {
                    // Waiting rows are cleared in the same transaction as the schedule, so a
                    // rollback restores both.
                    clearWaitingAssignments(st);
                    st.executeUpdate("DELETE FROM schedule_entries");
                    // Resetting the counter must happen after the rows are deleted for the
                    // numbering to restart.
                    resetSequence(st, "schedule_entries");
                }
                // A double-booked teacher or class violates a UNIQUE constraint, and the exception
                // rolls back the deletes above as well.
                try (PreparedStatement ps = conn.prepareStatement("INSERT INTO schedule_entries(day_name,period_index,teacher_id,subject_id,class_id,assignment_id,locked) VALUES(?,?,?,?,?,?,?)")) {
                    for (ScheduleEntry e : entries) {
                        ps.setString(1, e.dayName); ps.setInt(2, e.periodIndex); ps.setLong(3, e.teacherId); ps.setLong(4, e.subjectId);
                        ps.setLong(5, e.classId); ps.setLong(6, e.assignmentId); ps.setInt(7, e.locked ? 1 : 0); ps.addBatch();
                    }
                    ps.executeBatch();
                }
                // Cleared and refilled tables become visible together.
                conn.commit();
            } catch (SQLException | RuntimeException ex) {
                try { conn.rollback(); } catch (SQLException rollbackError) { ex.addSuppressed(rollbackError); }
                throw ex;
            }
        }
    }

    /**
     * Used by replaceSchedule so waiting rows are cleared in the caller's transaction.
     */
    private static void clearWaitingAssignments(Statement st) throws SQLException {
        st.executeUpdate("DELETE FROM waiting_assignments");
        resetSequence(st, "waiting_assignments");
    }

    /**
     * Deleting a table's row in sqlite_sequence makes SQLite restart its AUTOINCREMENT numbering
     * from the largest id still present, which is 1 once the table is empty.
     */
    private static void resetSequence(Statement st, String table) throws SQLException {
        try {
            // Single quotes are doubled so the name stays one SQL string literal.
            st.executeUpdate("DELETE FROM sqlite_sequence WHERE name='" + table.replace("'", "''") + "'");
        } catch (SQLException ex) {
            // Only errors that mention sqlite_sequence, such as that table being absent, are
            // ignored; others are rethrown.
            if (ex.getMessage() == null || !ex.getMessage().toLowerCase().contains("sqlite_sequence")) {
                throw ex;
            }
        }
    }

    /**
     * Clamps level count to at least 1 and weekly periods to at least 0; a missing row or failed
     * query yields the default settings.
     */
    public static WaitingSettings loadWaitingSettings() {
        String sql="SELECT level_count,waiting_name,waiting_class_name,use_waiting_icon,weekly_periods FROM waiting_settings WHERE id=1";
        try (Connection conn=SqliteConnection.connect(); Statement st=conn.createStatement(); ResultSet rs=st.executeQuery(sql)) {
            // Name strings are passed as read; the WaitingSettings constructor trims them and
            // replaces blanks with defaults.
            if (rs.next()) return new WaitingSettings(Math.max(1, rs.getInt(1)), rs.getString(2), rs.getString(3), rs.getInt(4)!=0, Math.max(0, rs.getInt(5)));
        } catch (SQLException ex) { ex.printStackTrace(); }
        return new WaitingSettings(1, "انتظار", "ظ", false, 0);
    }

    /**
     * Returns all targets ordered by level, then teacher; errors are printed and give a partial
     * list.
     */
    public static List<WaitingTeacherTarget> loadWaitingTeacherTargets() {
        List<WaitingTeacherTarget> out=new ArrayList<>();
        String sql="SELECT teacher_id,waiting_level,weekly_count FROM waiting_teacher_targets ORDER BY waiting_level,teacher_id";
        try (Connection conn=SqliteConnection.connect(); Statement st=conn.createStatement(); ResultSet rs=st.executeQuery(sql)) {
            while (rs.next()) out.add(new WaitingTeacherTarget(rs.getLong(1), rs.getInt(2), rs.getInt(3)));
        } catch (SQLException ex) { ex.printStackTrace(); }
        return out;
    }

    /**
     * Reads the current settings on a separate connection to keep name, class name, icon flag and
     * weekly periods, then saves through the full overload.
     */
    public static void saveWaitingConfiguration(int levelCount, List<WaitingTeacherTarget> targets) throws SQLException {
        WaitingSettings current = loadWaitingSettings();
        saveWaitingConfiguration(levelCount, current.waitingName, current.waitingClassName, current.useWaitingIcon, current.weeklyPeriods, targets);
    }

    /**
     * Keeps the stored class name, icon flag and weekly periods, and replaces the name.
     */
    public static void saveWaitingConfiguration(int levelCount, String waitingName, List<WaitingTeacherTarget> targets) throws SQLException {
        WaitingSettings current = loadWaitingSettings();
        saveWaitingConfiguration(levelCount, waitingName, current.waitingClassName, current.useWaitingIcon, current.weeklyPeriods, targets);
    }

    /**
     * Keeps the stored class name and weekly periods, and replaces the name and icon flag.
     */
    public static void saveWaitingConfiguration(int levelCount, String waitingName, boolean useWaitingIcon, List<WaitingTeacherTarget> targets) throws SQLException {
        WaitingSettings current = loadWaitingSettings();
        saveWaitingConfiguration(levelCount, waitingName, current.waitingClassName, useWaitingIcon, current.weeklyPeriods, targets);
    }

    /**
     * Keeps only the stored class name and passes every other value through.
     */
    public static void saveWaitingConfiguration(int levelCount, String waitingName, boolean useWaitingIcon, int weeklyPeriods, List<WaitingTeacherTarget> targets) throws SQLException {
        WaitingSettings current = loadWaitingSettings();
        saveWaitingConfiguration(levelCount, waitingName, current.waitingClassName, useWaitingIcon, weeklyPeriods, targets);
    }

    /**
     * Normalises the inputs, updates the settings row and rewrites every teacher target in one
     * transaction.
     */
    public static void saveWaitingConfiguration(int levelCount, String waitingName, String waitingClassName, boolean useWaitingIcon, int weeklyPeriods, List<WaitingTeacherTarget> targets) throws SQLException {
        int safeLevel=Math.max(1, levelCount);
        int safeWeeklyPeriods = Math.max(0, weeklyPeriods);
        // Blank names fall back to the same defaults the table and WaitingSettings use.
        String safeName = waitingName == null ? "" : waitingName.trim();
        if (safeName.isEmpty()) safeName = "انتظار";
        String safeClassName = waitingClassName == null ? "" : waitingClassName.trim();
        if (safeClassName.isEmpty()) safeClassName = "ظ";
        try (Connection conn=SqliteConnection.connect()) {
            conn.setAutoCommit(false);
            try {
                try (PreparedStatement ps=conn.prepareStatement(
                        "UPDATE waiting_settings SET level_count=?,waiting_name=?,waiting_class_name=?,use_waiting_icon=?,weekly_periods=?,updated_at=CURRENT_TIMESTAMP WHERE id=1")) {
                    ps.setInt(1,safeLevel); ps.setString(2,safeName); ps.setString(3,safeClassName);
                    ps.setInt(4, useWaitingIcon ? 1 : 0); ps.setInt(5, safeWeeklyPeriods); ps.executeUpdate();
                }
                // All existing targets are removed before the new list is written, so teachers
                // left out of the list lose their targets.
                try (Statement st=conn.createStatement()) {
                    st.executeUpdate("DELETE FROM waiting_teacher_targets");
                }
                if (targets != null && !targets.isEmpty()) {
                    try (PreparedStatement ps=conn.prepareStatement(
                            "INSERT INTO waiting_teacher_targets(teacher_id,waiting_level,weekly_count) VALUES(?,?,?)")) {
                        for (WaitingTeacherTarget target : targets) {
                            // Skips nulls, non-positive teacher ids, levels outside 1..level count
                            // and negative counts; a count of 0 is still stored. Example: with 2
                            // levels, a target for level 3 is dropped.
                            if (target == null || target.teacherId <= 0 || target.waitingLevel < 1
                                    || target.waitingLevel > safeLevel || target.weeklyCount < 0) continue;
                            ps.setLong(1,target.teacherId); ps.setInt(2,target.waitingLevel); ps.setInt(3,target.weeklyCount);
                            ps.addBatch();
                        }
                        ps.executeBatch();
                    }
                }
                conn.commit();
            } catch (SQLException | RuntimeException ex) {
                try { conn.rollback(); } catch (SQLException rollbackError) { ex.addSuppressed(rollbackError); }
                throw ex;
            }

        }
    }

    /** إنشاء/تحديث جدول الانتظار كمادة + فصول + إسنادات عادية، ثم مزامنة التفريغ كعلاقات جدولة. */
    public static void createOrUpdateWaitingTimetable(int levelCount, String waitingName, String waitingClassName,
            List<WaitingTeacherTarget> targets) throws SQLException {
        // Level count is at least 1, and blank names fall back to the defaults. The whole rebuild
        // runs in one transaction, so a name clash thrown below leaves nothing changed.
        int safeLevel = Math.max(1, levelCount);
        String subjectName = safe(waitingName);
        if (subjectName.isEmpty()) subjectName = "انتظار";
        String classBaseName = safe(waitingClassName);
        if (classBaseName.isEmpty()) classBaseName = "ظ";

        try (Connection conn = SqliteConnection.connect()) {
            conn.setAutoCommit(false);
            try {
                // A tracked subject whose row no longer exists is forgotten, and a new one is
                // created.
                Long subjectId = trackedWaitingSubjectId(conn);
                if (subjectId != null && !entityExists(conn, EntityKind.SUBJECT, subjectId)) subjectId = null;
                // Any other subject already using the name aborts with an exception; the tracked
                // subject is excluded so it does not clash with itself.
                Long subjectCollision = findEntityByName(conn, EntityKind.SUBJECT, subjectName, subjectId);
                if (subjectCollision != null) {
                    throw new SQLException("يوجد مادة باسم «" + subjectName + "» مسبقاً. اختر اسماً آخر للانتظار.");
                }
                // Creates and tracks the waiting subject the first time, or renames the tracked
                // one to the current name.
                if (subjectId == null) {
                    subjectId = insertGeneratedEntity(conn, EntityKind.SUBJECT, subjectName);
                    try (PreparedStatement ps = conn.prepareStatement("UPDATE waiting_timetable_subject SET subject_id=? WHERE id=1")) {
                        ps.setLong(1, subjectId); ps.executeUpdate();
                    }
                } else {
                    try (PreparedStatement ps = conn.prepareStatement("UPDATE subjects SET name=? WHERE id=?")) {
                        ps.setString(1, subjectName); ps.setLong(2, subjectId); ps.executeUpdate();
                    }
                }

                // Tracked classes by level, in level order.
                Map<Integer, Long> classIds = loadTrackedWaitingClassIds(conn);
                // Remove obsolete generated classes when the requested level count decreases.
                List<Integer> obsoleteLevels = new ArrayList<>();
                for (Map.Entry<Integer, Long> entry : classIds.entrySet()) {
                    if (entry.getKey() > safeLevel) {
                        cleanupEntityRelations(conn, EntityKind.CLASS, entry.getValue());
                        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM classes WHERE id=?")) {
                            ps.setLong(1, entry.getValue()); ps.executeUpdate();
                        }
                        obsoleteLevels.add(entry.getKey());
                    }
                }
                // Levels are removed from the map only after the loop, so the map is not changed
                // while it is being iterated. Example: going from 3 levels to 2 deletes the
                // level-3 class.
                for (Integer level : obsoleteLevels) classIds.remove(level);

                // Each level gets a class named base plus level number, e.g. base "B" and level 2
                // give "B2".
                for (int level = 1; level <= safeLevel; level++) {
                    String displayClassName = classBaseName + level;
                    // Stored and compared with Western digits, matching the storage rule for class
                    // names.
                    String storedClassName = toWesternDigitsForStorage(displayClassName);
                    Long existingId = classIds.get(level);
                    // A tracked class whose row is gone is dropped and recreated below.
                    if (existingId != null && !entityExists(conn, EntityKind.CLASS, existingId)) {
                        existingId = null;
                        classIds.remove(level);
                    }
                    // A clash with any other class aborts; the tracked class is excluded.
                    Long classCollision = findEntityByName(conn, EntityKind.CLASS, storedClassName, existingId);
                    if (classCollision != null) {
                        throw new SQLException("يوجد فصل باسم «" + displayClassName + "» مسبقاً. اختر اسماً آخر للفصل.");
                    }
                    // New classes are appended after existing ones and tracked by level with an
                    // upsert; existing ones are renamed in place.
                    if (existingId == null) {
                        long classId = insertGeneratedEntity(conn, EntityKind.CLASS, storedClassName);
                        try (PreparedStatement ps = conn.prepareStatement(
                                "INSERT INTO waiting_timetable_classes(waiting_level,class_id) VALUES(?,?) "
                                        + "ON CONFLICT(waiting_level) DO UPDATE SET class_id=excluded.class_id")) {
                            ps.setInt(1, level); ps.setLong(2, classId); ps.executeUpdate();
                        }
                        classIds.put(level, classId);
                    } else {
                        try (PreparedStatement ps = conn.prepareStatement("UPDATE classes SET name=? WHERE id=?")) {
                            ps.setString(1, storedClassName); ps.setLong(2, existingId); ps.executeUpdate();
                        }
                    }
                }

                // Desired waiting assignments keyed "teacher|level"; a later target for the same
                // key overwrites an earlier one.
                Map<String, Integer> desired = new LinkedHashMap<>();
                if (targets != null) {
                    for (WaitingTeacherTarget target : targets) {
                        // Counts of 0 are skipped, unlike saveWaitingConfiguration, so a zero
                        // target produces no assignment and removes an existing one.
                        if (target == null || target.teacherId <= 0 || target.waitingLevel < 1
                                || target.waitingLevel > safeLevel || target.weeklyCount <= 0) continue;
                        desired.put(waitingTargetKey(target.teacherId, target.waitingLevel), target.weeklyCount);
                    }
                }
                // Existing tracked assignments are first updated or deleted, then the missing ones
                // are inserted.
                Map<String, Long> existingAssignments = loadTrackedWaitingAssignmentIds(conn);
                List<String> removedKeys = new ArrayList<>();
                for (Map.Entry<String, Long> entry : existingAssignments.entrySet()) {
                    // Keys split at the last '|': "3|2" is teacher 3, level 2.
                    int separator = entry.getKey().lastIndexOf('|');
                    long teacherId = Long.parseLong(entry.getKey().substring(0, separator));
                    int level = Integer.parseInt(entry.getKey().substring(separator + 1));
                    Integer weeklyCount = desired.get(entry.getKey());
                    Long classId = classIds.get(level);
                    // An assignment is deleted when it is no longer desired or its level's class
                    // is gone.
                    if (weeklyCount == null || weeklyCount <= 0 || classId == null) {
                        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM assignments WHERE id=?")) {
                            ps.setLong(1, entry.getValue()); ps.executeUpdate();
                        }
                        removedKeys.add(entry.getKey());
                    } else {
                        // Otherwise the assignment is rewritten to the current subject, level
                        // class and count, and consecutive lessons are turned off.
                        try (PreparedStatement ps = conn.prepareStatement(
                                "UPDATE assignments SET teacher_id=?,subject_id=?,class_id=?,weekly_periods=?,allow_consecutive=0 WHERE id=?")) {
                            ps.setLong(1, teacherId); ps.setLong(2, subjectId); ps.setLong(3, classId);
                            ps.setInt(4, weeklyCount); ps.setLong(5, entry.getValue()); ps.executeUpdate();
                        }
                    }
                }
                // Removed after the loop so the map is not changed during iteration; the insert
                // loop then treats those keys as new only if they are still desired.
                for (String key : removedKeys) existingAssignments.remove(key);

                // Each new assignment is tracked by teacher and level, with an upsert so a stale
                // tracking row is overwritten.
                try (PreparedStatement insertAssignment = conn.prepareStatement(
                        "INSERT INTO assignments(teacher_id,subject_id,class_id,weekly_periods,allow_consecutive,notes) VALUES(?,?,?,?,0,'')",
                        Statement.RETURN_GENERATED_KEYS);
                     PreparedStatement trackAssignment = conn.prepareStatement(
                             "INSERT INTO waiting_timetable_assignments(teacher_id,waiting_level,assignment_id) VALUES(?,?,?) "
                                     + "ON CONFLICT(teacher_id,waiting_level) DO UPDATE SET assignment_id=excluded.assignment_id")) {
                    for (Map.Entry<String, Integer> entry : desired.entrySet()) {
                        // Keys still present were updated above and are not inserted twice.
                        if (existingAssignments.containsKey(entry.getKey())) continue;
                        int separator = entry.getKey().lastIndexOf('|');
                        long teacherId = Long.parseLong(entry.getKey().substring(0, separator));
                        int level = Integer.parseInt(entry.getKey().substring(separator + 1));
                        Long classId = classIds.get(level);
                        // Targets for teachers that do not exist, or levels without a class, are
                        // skipped rather than failing.
                        if (classId == null || !entityExists(conn, EntityKind.TEACHER, teacherId)) continue;
                        insertAssignment.setLong(1, teacherId);
                        insertAssignment.setLong(2, subjectId);
                        insertAssignment.setLong(3, classId);
                        insertAssignment.setInt(4, entry.getValue());
                        insertAssignment.executeUpdate();
                        try (ResultSet keys = insertAssignment.getGeneratedKeys()) {
                            if (!keys.next()) throw new SQLException("تعذر إنشاء إسناد الانتظار.");
                            long assignmentId = keys.getLong(1);
                            trackAssignment.setLong(1, teacherId);
                            trackAssignment.setInt(2, level);
                            trackAssignment.setLong(3, assignmentId);
                            trackAssignment.executeUpdate();
                        }
                    }
                }

                // Runs once the class set is final, so blocks and daily limits go only to the
                // current generated classes.
                syncWaitingReleaseToGeneratedClasses(conn, classIds.values());
                conn.commit();
            } catch (SQLException | RuntimeException ex) {
                try { conn.rollback(); } catch (SQLException rollbackError) { ex.addSuppressed(rollbackError); }
                throw ex;
            }
        }
    }

    /** يحذف جدول الانتظار. */
    public static boolean removeWaitingTimetable() throws SQLException {
        // The returned flag is true when any waiting assignments, tracked classes, an existing
        // tracked subject or schedule waiting rows were found.
        try (Connection conn = SqliteConnection.connect()) {
            conn.setAutoCommit(false);
            try {
                boolean removed = false;
                try (Statement st = conn.createStatement();
                     ResultSet rs = st.executeQuery("SELECT assignment_id FROM waiting_timetable_assignments")) {
                    List<Long> assignmentIds = new ArrayList<>();
                    while (rs.next()) assignmentIds.add(rs.getLong(1));
                    // Tracked assignments are deleted first, then classes and the subject they
                    // point to.
                    if (!assignmentIds.isEmpty()) removed = true;
                    try (PreparedStatement ps = conn.prepareStatement("DELETE FROM assignments WHERE id=?")) {
                        for (Long id : assignmentIds) { ps.setLong(1, id); ps.addBatch(); }
                        ps.executeBatch();
                    }
                }

                // Each generated class loses its relations through cleanupEntityRelations before
                // its row is deleted, in the same transaction.
                Map<Integer, Long> classIds = loadTrackedWaitingClassIds(conn);
                if (!classIds.isEmpty()) removed = true;
                for (Long classId : classIds.values()) {
                    cleanupEntityRelations(conn, EntityKind.CLASS, classId);
                    try (PreparedStatement ps = conn.prepareStatement("DELETE FROM classes WHERE id=?")) {
                        ps.setLong(1, classId); ps.executeUpdate();
                    }
                }

                // A tracked subject that no longer exists is not counted as removed.
                Long subjectId = trackedWaitingSubjectId(conn);
                if (subjectId != null && entityExists(conn, EntityKind.SUBJECT, subjectId)) {
                    removed = true;
                    cleanupEntityRelations(conn, EntityKind.SUBJECT, subjectId);
                    try (PreparedStatement ps = conn.prepareStatement("DELETE FROM subjects WHERE id=?")) {
                        ps.setLong(1, subjectId); ps.executeUpdate();
                    }
                }

                // The tracking tables and scheduled waiting rows are cleared even when nothing
                // else was found.
                try (Statement st = conn.createStatement()) {
                    if (st.executeUpdate("DELETE FROM waiting_assignments") > 0) removed = true;
                    st.executeUpdate("DELETE FROM waiting_timetable_assignments");
                    st.executeUpdate("DELETE FROM waiting_timetable_classes");
                    // The singleton pointer row is kept with a NULL subject, ready for the next
                    // rebuild.
                    st.executeUpdate("UPDATE waiting_timetable_subject SET subject_id=NULL WHERE id=1");
                }
                conn.commit();
                return removed;
            } catch (SQLException | RuntimeException ex) {
                try { conn.rollback(); } catch (SQLException rollbackError) { ex.addSuppressed(rollbackError); }
                throw ex;
            }
        }
    }

    /**
     * Makes the generated waiting classes follow the waiting release slots: their block rows are
     * rebuilt from the release states, and their daily limits end before any trailing run of
     * released periods.
     */
    private static void syncWaitingReleaseToGeneratedClasses(Connection conn, Iterable<Long> classIds) throws SQLException {
        if (conn == null || classIds == null) return;
        List<Long> targets = new ArrayList<>();
        // Drops null, non-positive and repeated ids while keeping order.
        for (Long classId : classIds) if (classId != null && classId > 0 && !targets.contains(classId)) targets.add(classId);
        if (targets.isEmpty()) return;

        // Removes every block on these classes, including ones set by hand, before the release
        // slots are written again.
        try (PreparedStatement delete = conn.prepareStatement(
                "DELETE FROM relations WHERE relation_type='BLOCK_SLOT' AND entity_type='CLASS' AND entity_id=?")) {
            for (Long classId : targets) { delete.setLong(1, classId); delete.addBatch(); }
            delete.executeBatch();
        }

        // Every nonzero release slot becomes a block on each class; only state-2 slots count
        // toward the trailing run used for daily limits.
        List<String> blockedDays = new ArrayList<>();
        List<Integer> blockedPeriods = new ArrayList<>();
        Map<String, Set<Integer>> hardBlockedByDay = new LinkedHashMap<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT day_name,period_index,state FROM waiting_release_slots WHERE state<>0 ORDER BY day_name,period_index")) {
            while (rs.next()) {
                String day = rs.getString(1);
                int period = rs.getInt(2);
                int state = rs.getInt(3);
                blockedDays.add(day);
                blockedPeriods.add(period);
                if (state == 2) hardBlockedByDay.computeIfAbsent(day, k -> new LinkedHashSet<>()).add(period);
            }
        }
        // Inserts one block per class and release slot, with the default priority and a fixed
        // note.
        if (!blockedDays.isEmpty()) {
            try (PreparedStatement insert = conn.prepareStatement(
                    "INSERT INTO relations(relation_type,entity_type,entity_id,day_name,period_index,assignment_id,priority,notes,enabled) "
                            + "VALUES('BLOCK_SLOT','CLASS',?,?,?,NULL,'صارم','تفريغ الانتظار',1)")) {
                for (Long classId : targets) {
                    for (int i = 0; i < blockedDays.size(); i++) {
                        insert.setLong(1, classId); insert.setString(2, blockedDays.get(i));
                        insert.setInt(3, blockedPeriods.get(i)); insert.addBatch();
                    }
                }
                insert.executeBatch();
            }
        }

        // Limits are computed against the number of teaching periods; with none, only the blocks
        // above are written.
        int schoolPeriodCount = 0;
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM periods WHERE is_break=0")) {
            if (rs.next()) schoolPeriodCount = Math.max(0, rs.getInt(1));
        }
        if (schoolPeriodCount <= 0) return;
        // Limits are computed only for enabled days, so rows for disabled days are left as they
        // are.
        Map<String, Integer> dailyLimits = new LinkedHashMap<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT day_name FROM school_days WHERE enabled=1 ORDER BY sort_order")) {
            while (rs.next()) {
                String day = rs.getString(1);
                Set<Integer> hardBlocked = hardBlockedByDay.getOrDefault(day, Set.of());
                // Starts at the last period and steps down while that period is released, never
                // below 1. Example with 7 periods: released 6 and 7 give 5; released 5 and 7 give
                // 7, since only a trailing run counts.
                int lastPeriod = schoolPeriodCount;
                while (lastPeriod > 1 && hardBlocked.contains(lastPeriod)) lastPeriod--;
                dailyLimits.put(day, lastPeriod);
            }
        }
        try (PreparedStatement deleteLimit = conn.prepareStatement(
                "DELETE FROM class_day_period_limits WHERE class_id=? AND day_name=?");
             PreparedStatement insertLimit = conn.prepareStatement(
                     "INSERT INTO class_day_period_limits(class_id,day_name,max_period) VALUES(?,?,?)")) {
            for (Long classId : targets) {
                for (Map.Entry<String, Integer> entry : dailyLimits.entrySet()) {
                    deleteLimit.setLong(1, classId); deleteLimit.setString(2, entry.getKey()); deleteLimit.addBatch();
                    // As in saveClassDailyPeriodLimits, a full-day limit is left as no row.
                    int limit = Math.max(1, Math.min(schoolPeriodCount, entry.getValue()));
                    if (limit != schoolPeriodCount) {
                        insertLimit.setLong(1, classId); insertLimit.setString(2, entry.getKey());
                        insertLimit.setInt(3, limit); insertLimit.addBatch();
                    }
                }
            }
            deleteLimit.executeBatch(); insertLimit.executeBatch();
        }
    }

    /**
     * Key shared by desired targets and tracked assignments, split back at its last '|'.
     */
    private static String waitingTargetKey(long teacherId, int level) {
        return teacherId + "|" + level;
    }

    /**
     * Returns null when the pointer row is missing or its subject_id is NULL.
     */
    private static Long trackedWaitingSubjectId(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT subject_id FROM waiting_timetable_subject WHERE id=1")) {
            if (rs.next()) {
                Object raw = rs.getObject(1);
                return raw instanceof Number ? ((Number) raw).longValue() : null;
            }
        }
        return null;
    }

    /**
     * Level to class id from the tracking table, in level order.
     */
    private static Map<Integer, Long> loadTrackedWaitingClassIds(Connection conn) throws SQLException {
        Map<Integer, Long> out = new LinkedHashMap<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(
                "SELECT waiting_level,class_id FROM waiting_timetable_classes ORDER BY waiting_level")) {
            while (rs.next()) out.put(rs.getInt(1), rs.getLong(2));
        }
        return out;
    }

    /**
     * "teacher|level" to assignment id from the tracking table.
     */
    private static Map<String, Long> loadTrackedWaitingAssignmentIds(Connection conn) throws SQLException {
        Map<String, Long> out = new LinkedHashMap<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(
                "SELECT teacher_id,waiting_level,assignment_id FROM waiting_timetable_assignments")) {
            while (rs.next()) out.put(waitingTargetKey(rs.getLong(1), rs.getInt(2)), rs.getLong(3));
        }
        return out;
    }

    /**
     * Checks for the id in the kind's table on the caller's connection, so rows written earlier in
     * the same transaction are seen.
     */
    private static boolean entityExists(Connection conn, EntityKind kind, long id) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM " + kind.table + " WHERE id=?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        }
    }

    /**
     * Exact match on the stored name, so callers must pass the storage form, such as Western
     * digits for classes. excludedId lets an entity skip itself; the first other match is
     * returned, or null.
     */
    static Long findEntityByName(Connection conn, EntityKind kind, String storedName, Long excludedId) throws SQLException {
        String sql = "SELECT id FROM " + kind.table + " WHERE name=?"
                + (excludedId == null ? "" : " AND id<>?") + " LIMIT 1";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, storedName);
            if (excludedId != null) ps.setLong(2, excludedId);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getLong(1) : null; }
        }
    }

    /**
     * Appends a row with an empty short name and sort_order equal to the current count, on the
     * caller's connection; throws if no key comes back.
     */
    static long insertGeneratedEntity(Connection conn, EntityKind kind, String storedName) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO " + kind.table + "(name,short_name,sort_order) VALUES(?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, storedName);
            ps.setString(2, "");
            ps.setInt(3, count(conn, kind.table));
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) { if (rs.next()) return rs.getLong(1); }
        }
        throw new SQLException("تعذر إنشاء بيانات الانتظار.");
    }

    // --- Waiting teachers ---------------------------------------------------

    public static Map<String, Integer> loadWaitingReleaseStates() {
        // Only nonzero states are returned, keyed "day|period"; a missing key means the slot is
        // not released.
        Map<String, Integer> out = new LinkedHashMap<>();
        String sql = "SELECT day_name,period_index,state FROM waiting_release_slots WHERE state<>0";
        try (Connection conn = SqliteConnection.connect(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) out.put(rs.getString(1) + "|" + rs.getInt(2), rs.getInt(3));
        } catch (SQLException ex) { ex.printStackTrace(); }
        return out;
    }

    /**
     * Null or blank days and periods below 1 are ignored. Generated class blocks are refreshed
     * from these states only when createOrUpdateWaitingTimetable runs.
     */
    public static void setWaitingReleaseState(String day, int periodIndex, int state) {
        if (day == null || day.isBlank() || periodIndex < 1) return;
        // Any nonzero state is stored as 2.
        int normalized = state == 0 ? 0 : 2;
        try (Connection conn = SqliteConnection.connect()) {
            // State 0 deletes the row instead of storing a zero, matching how
            // loadWaitingReleaseStates reads absence as zero.
            if (normalized == 0) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM waiting_release_slots WHERE day_name=? AND period_index=?")) {
                    ps.setString(1, day); ps.setInt(2, periodIndex); ps.executeUpdate();
                }
            } else {
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO waiting_release_slots(day_name,period_index,state) VALUES(?,?,?) "
                                + "ON CONFLICT(day_name,period_index) DO UPDATE SET state=excluded.state")) {
                    ps.setString(1, day); ps.setInt(2, periodIndex); ps.setInt(3, normalized); ps.executeUpdate();
                }
            }
        } catch (SQLException ex) { ex.printStackTrace(); }
    }

    /**
     * Counts the slots of enabled days and teaching periods that are not released. Example: 5 days
     * × 7 periods = 35, with 3 released slots gives 32; no enabled day or no teaching period gives
     * 0.
     */
    public static int countWaitingEnabledSlots() {
        List<DaySetting> activeDays = loadDays(true);
        int periodCount = loadPeriods(true).size();
        if (activeDays.isEmpty() || periodCount <= 0) return 0;
        Map<String, Integer> states = loadWaitingReleaseStates();
        int count = 0;
        for (DaySetting day : activeDays) {
            for (int period = 1; period <= periodCount; period++) {
                // Only state 2 excludes a slot, which is the only nonzero state
                // setWaitingReleaseState writes.
                if (states.getOrDefault(day.dayName + "|" + period, 0) != 2) count++;
            }
        }
        return count;
    }

    /**
     * Rows whose teacher no longer exists are dropped by the join; order is by day name text, then
     * period and level.
     */
    public static List<WaitingAssignment> loadWaitingAssignments() {
        List<WaitingAssignment> out = new ArrayList<>();
        String sql = "SELECT wa.id,wa.day_name,wa.period_index,wa.waiting_level,wa.teacher_id,t.name "
                + "FROM waiting_assignments wa JOIN teachers t ON t.id=wa.teacher_id "
                + "ORDER BY wa.day_name,wa.period_index,wa.waiting_level";
        try (Connection conn = SqliteConnection.connect(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) out.add(new WaitingAssignment(rs.getLong(1), rs.getString(2), rs.getInt(3),
                    rs.getInt(4), rs.getLong(5), rs.getString(6)));
        } catch (SQLException ex) { ex.printStackTrace(); }
        return out;
    }

    /**
     * Replaces all scheduled waiting rows in one transaction and restarts their ids; a null or
     * empty list just clears them.
     */
    public static void replaceWaitingAssignments(List<WaitingAssignment> entries) throws SQLException {
        try (Connection conn = SqliteConnection.connect()) {
            conn.setAutoCommit(false);
            try {
                try (Statement st = conn.createStatement()) {
                    st.executeUpdate("DELETE FROM waiting_assignments");
                    resetSequence(st, "waiting_assignments");
                }
                // Null entries are skipped; any id on an entry is ignored, since the table assigns
                // new ones.
                if (entries != null && !entries.isEmpty()) {
                    try (PreparedStatement ps = conn.prepareStatement(
                            "INSERT INTO waiting_assignments(day_name,period_index,waiting_level,teacher_id) VALUES(?,?,?,?)")) {
                        for (WaitingAssignment entry : entries) {
                            if (entry == null) continue;
                            ps.setString(1, entry.dayName); ps.setInt(2, entry.periodIndex);
                            ps.setInt(3, entry.waitingLevel); ps.setLong(4, entry.teacherId); ps.addBatch();
                        }
                        ps.executeBatch();
                    }
                }
                conn.commit();
            } catch (SQLException | RuntimeException ex) {
                try { conn.rollback(); } catch (SQLException rollbackError) { ex.addSuppressed(rollbackError); }
                throw ex;
            }
        }
    }

    /**
     * Loads the schedule with names, class names shown with Arabic-Indic digits. Rows with a
     * missing teacher, subject or class are dropped by the joins, and a NULL assignment_id comes
     * back as 0 from getLong.
     */
    public static List<ScheduleEntry> loadSchedule() {
        List<ScheduleEntry> out = new ArrayList<>();
        String sql = "SELECT se.day_name,se.period_index,se.teacher_id,t.name,se.subject_id,s.name,se.class_id,c.name,se.assignment_id,se.locked "
                + "FROM schedule_entries se JOIN teachers t ON t.id=se.teacher_id JOIN subjects s ON s.id=se.subject_id JOIN classes c ON c.id=se.class_id "
                + "ORDER BY se.day_name,se.period_index,se.teacher_id";
        try (Connection conn = SqliteConnection.connect(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) out.add(new ScheduleEntry(rs.getString(1), rs.getInt(2), rs.getLong(3), rs.getString(4),
                    rs.getLong(5), rs.getString(6), rs.getLong(7), toArabicDigitsForDisplay(rs.getString(8)), rs.getLong(9), rs.getInt(10) != 0));
        } catch (SQLException ex) { ex.printStackTrace(); }
        return out;
    }

    /**
     * Filters the full schedule in memory rather than in SQL.
     */
    public static List<ScheduleEntry> loadLockedSchedule() {
        List<ScheduleEntry> out = new ArrayList<>();
        for (ScheduleEntry entry : loadSchedule()) if (entry.locked) out.add(entry);
        return out;
    }

    /** Locks or unlocks the given schedule rows. */
    public static void setScheduleEntriesLocked(List<ScheduleEntry> entries, boolean locked) throws SQLException {
        // A null or empty list does nothing.
        if (entries == null || entries.isEmpty()) return;
        try (Connection conn = SqliteConnection.connect()) {
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement("UPDATE schedule_entries SET locked=? WHERE day_name=? AND period_index=? AND teacher_id=?")) {
                // Rows are identified by teacher, day and period, which the UNIQUE constraint
                // makes unique, and repeated entries are queued only once.
                LinkedHashSet<String> seen = new LinkedHashSet<>();
                for (ScheduleEntry entry : entries) {
                    if (entry == null) continue;
                    String key = entry.teacherId + "|" + entry.dayName + "|" + entry.periodIndex;
                    if (!seen.add(key)) continue;
                    ps.setInt(1, locked ? 1 : 0); ps.setString(2, entry.dayName);
                    ps.setInt(3, entry.periodIndex); ps.setLong(4, entry.teacherId); ps.addBatch();
                }
                ps.executeBatch();
                conn.commit();
            } catch (SQLException | RuntimeException ex) {
                try { conn.rollback(); } catch (SQLException rollbackError) { ex.addSuppressed(rollbackError); }
                throw ex;
            }
        }
    }

    public static void setAllScheduleLocked(boolean locked) throws SQLException {
        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = conn.prepareStatement("UPDATE schedule_entries SET locked=?")) {
            ps.setInt(1, locked ? 1 : 0); ps.executeUpdate();
        }
    }

    /**
     * True only when at least one row exists and every row is locked; an empty schedule gives
     * false. Example: 10 rows with 10 locked gives true, and 9 locked gives false.
     */
    public static boolean isAllScheduleLocked() {
        String sql = "SELECT COUNT(*), COALESCE(SUM(CASE WHEN locked<>0 THEN 1 ELSE 0 END),0) FROM schedule_entries";
        try (Connection conn = SqliteConnection.connect(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            if (!rs.next()) return false;
            int total = rs.getInt(1);
            // COALESCE turns the NULL sum over an empty table into 0, but the total check already
            // rules out that case.
            return total > 0 && rs.getInt(2) == total;
        } catch (SQLException ex) { ex.printStackTrace(); return false; }
    }

    /**
     * Deletes schedule rows only; unlike replaceSchedule it leaves waiting rows and id counters in
     * place, and errors are printed.
     */
    public static void clearSchedule() {
        try (Connection conn = SqliteConnection.connect(); Statement st = conn.createStatement()) {
            st.executeUpdate("DELETE FROM schedule_entries");
        } catch (SQLException ex) { ex.printStackTrace(); }
    }

    /**
     * Returns 0 when the count fails; the enum supplies the table name.
     */
    public static int count(EntityKind kind) {
        try (Connection conn = SqliteConnection.connect()) { return count(conn, kind.table); } catch (SQLException ex) { return 0; }
    }

    public static int countAssignments() {
        try (Connection conn = SqliteConnection.connect()) { return count(conn, "assignments"); } catch (SQLException ex) { return 0; }
    }

    /**
     * Counts user rules only, leaving out BLOCK_SLOT rows.
     */
    public static int countRelations() {
        try (Connection conn = SqliteConnection.connect(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM relations WHERE relation_type<>'BLOCK_SLOT'")) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException ex) { return 0; }
    }

    public static int countSchedule() {
        try (Connection conn = SqliteConnection.connect()) { return count(conn, "schedule_entries"); } catch (SQLException ex) { return 0; }
    }

    /**
     * The table name is pasted into the SQL; callers pass EntityKind tables or fixed names.
     */
    private static int count(Connection conn, String table) throws SQLException {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Maps ASCII digits and Extended Arabic-Indic digits U+06F0–06F9 to Arabic-Indic digits
     * U+0660–0669 and leaves other characters as they are; e.g. "B10" becomes "B١٠". Null gives an
     * empty string.
     */
    public static String toArabicDigitsForDisplay(String value) {
        if (value == null || value.isEmpty()) return value == null ? "" : value;

        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') {
                out.append((char) ('\u0660' + (c - '0')));
            } else if (c >= '\u06f0' && c <= '\u06f9') {
                out.append((char) ('\u0660' + (c - '\u06f0')));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Reverse of the display mapping: both Arabic-Indic digit blocks become ASCII digits, e.g.
     * "B١٠" becomes "B10". Input passes through safe first, so it is trimmed and null becomes an
     * empty string.
     */
    static String toWesternDigitsForStorage(String value) {
        String text = safe(value);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '\u0660' && c <= '\u0669') {
                out.append((char) ('0' + (c - '\u0660')));
            } else if (c >= '\u06f0' && c <= '\u06f9') {
                out.append((char) ('0' + (c - '\u06f0')));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Null becomes an empty string and other values are trimmed; most writes here pass text
     * through this.
     */
    private static String safe(String v) { return v == null ? "" : v.trim(); }

    /**
     * Each kind carries its table name, which is pasted into SQL strings throughout the class.
     */
    public enum EntityKind {
        TEACHER("teachers"), SUBJECT("subjects"), CLASS("classes");
        public final String table;
        EntityKind(String table) { this.table = table; }
    }

    /**
     * Immutable copy of the school_settings row; loadSchoolSettings fills it from the row or from
     * defaults.
     */
    public static final class SchoolSettings {
        public final String schoolName, administration, principal, schoolType, academicYear, semester;
        public SchoolSettings(String schoolName, String administration, String principal, String schoolType, String academicYear, String semester) {
            this.schoolName = schoolName; this.administration = administration; this.principal = principal;
            this.schoolType = schoolType; this.academicYear = academicYear; this.semester = semester;
        }
    }

    /**
     * One school_days row; dayName is the key other tables use to refer to the day.
     */
    public static final class DaySetting {
        public final int dayIndex, sortOrder; public final String dayName; public final boolean enabled;
        public DaySetting(int dayIndex, String dayName, boolean enabled, int sortOrder) {
            this.dayIndex = dayIndex; this.dayName = dayName; this.enabled = enabled; this.sortOrder = sortOrder;
        }
    }

    /**
     * The six print toggles of the singleton row, stored as 1 or 0.
     */
    public static final class SchoolPrintOptions {
        public final boolean periodGeneral,periodTeachers,periodClasses,breakGeneral,breakTeachers,breakClasses;
        public SchoolPrintOptions(boolean periodGeneral,boolean periodTeachers,boolean periodClasses,boolean breakGeneral,boolean breakTeachers,boolean breakClasses){
            this.periodGeneral=periodGeneral;this.periodTeachers=periodTeachers;this.periodClasses=periodClasses;
            this.breakGeneral=breakGeneral;this.breakTeachers=breakTeachers;this.breakClasses=breakClasses;
        }
    }

    /**
     * One periods row. An id of 0 or less marks a new period for replacePeriods; breakRow maps to
     * is_break.
     */
    public static final class PeriodRecord {
        public final long id; public final String name, shortName, start, end; public final int duration, sortOrder; public final boolean breakRow;
        public PeriodRecord(long id, String name, String shortName, String start, String end, int duration, boolean breakRow, int sortOrder) {
            this.id = id; this.name = name; this.shortName = shortName; this.start = start; this.end = end;
            this.duration = duration; this.breakRow = breakRow; this.sortOrder = sortOrder;
        }
    }

    /**
     * Entity row as shown to the user; for classes the names already carry Arabic-Indic digits.
     */
    public static final class EntityRecord {
        public final long id; public final String name, shortName; public final int sortOrder;
        public EntityRecord(long id, String name, String shortName, int sortOrder) { this.id = id; this.name = name; this.shortName = shortName; this.sortOrder = sortOrder; }
        /**
         * Returns the name, so the record can be placed directly in list-based UI components.
         */
        @Override public String toString() { return name; }
    }

    /**
     * Name pair for insertEntities; conversion and trimming happen at insert.
     */
    public static final class EntityInput {
        public final String name; public final String shortName;
        public EntityInput(String name, String shortName) { this.name = name; this.shortName = shortName; }
    }

    /**
     * One assignment with display names. weeklyUnits is the stored value; weeklyPeriods is derived
     * from it.
     */
    public static final class AssignmentRecord {
        public final long id, teacherId, subjectId, classId; public final String teacherName, subjectName, className, notes; public final int weeklyPeriods;
        public final int weeklyUnits; public final boolean allowConsecutive;
        public AssignmentRecord(long id, long teacherId, String teacherName, long subjectId, String subjectName, long classId, String className, int weeklyUnits, boolean allowConsecutive, String notes) {
            this.id = id; this.teacherId = teacherId; this.teacherName = teacherName; this.subjectId = subjectId;
            this.subjectName = subjectName; this.classId = classId; this.className = className;
            this.weeklyUnits = weeklyUnits; this.allowConsecutive = allowConsecutive;
            // Consecutive units count double: 3 units with allowConsecutive give 6, while 0 or
            // negative units are left as they are.
            this.weeklyPeriods = (allowConsecutive && weeklyUnits > 0) ? weeklyUnits * 2 : weeklyUnits; this.notes = notes;
        }
        @Override public String toString() { return subjectName + " - " + className + " - " + teacherName; }
    }

    /**
     * Immutable view of one relation with its scope and slot grid; matches and includesDay are how
     * rule scope and days are tested.
     */
    public static final class RelationRecord {
        public final long id, entityId;
        public final String relationType, entityType, dayName, priority, notes;
        public final int periodIndex;
        public final Long assignmentId;
        public final boolean enabled, allTeachers, allSubjects, allClasses;
        public final Set<Long> teacherIds, subjectIds, classIds;
        public final Map<String, Set<Integer>> includedSlots;
        public final int value1, value2;
        /**
         * Shorter constructors chain down to the full one, defaulting to values 0, every kind in
         * ALL mode, no targets and no slot grid.
         */
        public RelationRecord(long id, String relationType, String entityType, long entityId, String dayName, int periodIndex, Long assignmentId, String priority, String notes, boolean enabled) {
            this(id, relationType, entityType, entityId, dayName, periodIndex, assignmentId, priority, notes, enabled, 0, 0);
        }
        public RelationRecord(long id, String relationType, String entityType, long entityId, String dayName, int periodIndex, Long assignmentId, String priority, String notes, boolean enabled, int value1, int value2) {
            this(id, relationType, entityType, entityId, dayName, periodIndex, assignmentId, priority, notes, enabled, value1, value2, true, true, true, Set.of(), Set.of(), Set.of(), Map.of());
        }
        public RelationRecord(long id, String relationType, String entityType, long entityId, String dayName, int periodIndex, Long assignmentId, String priority, String notes, boolean enabled, int value1, int value2, boolean allTeachers, boolean allSubjects, boolean allClasses, Set<Long> teacherIds, Set<Long> subjectIds, Set<Long> classIds) {
            this(id, relationType, entityType, entityId, dayName, periodIndex, assignmentId, priority, notes, enabled, value1, value2, allTeachers, allSubjects, allClasses, teacherIds, subjectIds, classIds, Map.of());
        }
        public RelationRecord(long id, String relationType, String entityType, long entityId, String dayName, int periodIndex, Long assignmentId, String priority, String notes, boolean enabled, int value1, int value2, boolean allTeachers, boolean allSubjects, boolean allClasses, Set<Long> teacherIds, Set<Long> subjectIds, Set<Long> classIds, Map<String, Set<Integer>> includedSlots) {
            // A blank entity type becomes SCOPE, null day and notes become empty strings, and a
            // blank priority becomes the default priority, matching what bindRelation writes.
            this.id = id; this.relationType = relationType; this.entityType = entityType == null || entityType.isBlank() ? "SCOPE" : entityType; this.entityId = entityId;
            this.dayName = dayName == null ? "" : dayName; this.periodIndex = periodIndex; this.assignmentId = assignmentId;
            this.priority = priority == null || priority.isBlank() ? "صارم" : priority;
            this.notes = notes == null ? "" : notes; this.enabled = enabled; this.value1 = value1; this.value2 = value2;
            this.allTeachers = allTeachers; this.allSubjects = allSubjects; this.allClasses = allClasses;
            // Sets are copied into unmodifiable LinkedHashSets, so later changes to the caller's
            // sets do not reach the record, and null becomes empty.
            this.teacherIds = Collections.unmodifiableSet(new LinkedHashSet<>(teacherIds == null ? Set.of() : teacherIds));
            this.subjectIds = Collections.unmodifiableSet(new LinkedHashSet<>(subjectIds == null ? Set.of() : subjectIds));
            this.classIds = Collections.unmodifiableSet(new LinkedHashSet<>(classIds == null ? Set.of() : classIds));
            // Entries with a null day or null period set are dropped, and each kept set is copied
            // and made unmodifiable.
            Map<String, Set<Integer>> slotCopy = new LinkedHashMap<>();
            if (includedSlots != null) {
                for (Map.Entry<String, Set<Integer>> entry : includedSlots.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        slotCopy.put(entry.getKey(), Collections.unmodifiableSet(new LinkedHashSet<>(entry.getValue())));
                    }
                }
            }
            this.includedSlots = Collections.unmodifiableMap(slotCopy);
        }

        /**
         * A null assignment never matches.
         */
        public boolean matches(AssignmentRecord assignment) {
            return assignment != null && matches(assignment.teacherId, assignment.subjectId, assignment.classId);
        }

        public boolean matches(ScheduleEntry entry) {
            return entry != null && matches(entry.teacherId, entry.subjectId, entry.classId);
        }

        /**
         * Each kind passes when it is in ALL mode or the id is among its targets, and all three
         * must pass. Example: teachers SELECTED {3} with the rest ALL matches (3,5,4) but not
         * (4,5,4).
         */
        public boolean matches(long teacherId, long subjectId, long classId) {
            return (allTeachers || teacherIds.contains(teacherId))
                    && (allSubjects || subjectIds.contains(subjectId))
                    && (allClasses || classIds.contains(classId));
        }

        /** An empty scheduling grid means the relation is valid for every school day. */
        public boolean includesDay(String day) {
            // With a grid present, a day is included only when it has at least one period listed.
            if (includedSlots.isEmpty()) return true;
            Set<Integer> stored = includedSlots.get(day);
            return stored != null && !stored.isEmpty();
        }

        public boolean includesSlot(String day, int period) { return includesDay(day); }

        /**
         * Counts days with at least one period; an empty grid gives 0 even though includesDay
         * treats it as every day.
         */
        public int includedDayCount() {
            if (includedSlots.isEmpty()) return 0;
            int count = 0;
            for (Set<Integer> periods : includedSlots.values()) {
                if (periods != null && !periods.isEmpty()) count++;
            }
            return count;
        }

    }

    /**
     * Immutable waiting settings; every constructor ends in the full one, which applies the same
     * defaults and clamps as saveWaitingConfiguration.
     */
    public static final class WaitingSettings {
        public final int levelCount;
        public final String waitingName;
        public final String waitingClassName;
        public final boolean useWaitingIcon;
        public final int weeklyPeriods;

        public WaitingSettings(int levelCount) { this(levelCount, "انتظار", "ظ", false, 0); }
        public WaitingSettings(int levelCount, String waitingName) { this(levelCount, waitingName, "ظ", false, 0); }
        public WaitingSettings(int levelCount, String waitingName, boolean useWaitingIcon) { this(levelCount, waitingName, "ظ", useWaitingIcon, 0); }
        public WaitingSettings(int levelCount, String waitingName, boolean useWaitingIcon, int weeklyPeriods) { this(levelCount, waitingName, "ظ", useWaitingIcon, weeklyPeriods); }
        /**
         * Level count is raised to at least 1, weekly periods to at least 0, and blank names are
         * replaced by defaults.
         */
        public WaitingSettings(int levelCount, String waitingName, String waitingClassName, boolean useWaitingIcon, int weeklyPeriods) {
            this.levelCount = Math.max(1, levelCount);
            String name = waitingName == null ? "" : waitingName.trim();
            this.waitingName = name.isEmpty() ? "انتظار" : name;
            String className = waitingClassName == null ? "" : waitingClassName.trim();
            this.waitingClassName = className.isEmpty() ? "ظ" : className;
            this.useWaitingIcon = useWaitingIcon;
            this.weeklyPeriods = Math.max(0, weeklyPeriods);
        }
    }

    /**
     * Desired weekly count for one teacher at one level; validity is checked where targets are
     * saved or turned into assignments.
     */
    public static final class WaitingTeacherTarget {
        public final long teacherId;
        public final int waitingLevel;
        public final int weeklyCount;
        public WaitingTeacherTarget(long teacherId, int waitingLevel, int weeklyCount) {
            this.teacherId = teacherId; this.waitingLevel = waitingLevel; this.weeklyCount = weeklyCount;
        }
    }

    /**
     * One scheduled waiting slot. teacherName is never null.
     */
    public static final class WaitingAssignment {
        public final long id, teacherId;
        public final String dayName, teacherName;
        public final int periodIndex, waitingLevel;
        public WaitingAssignment(long id, String dayName, int periodIndex, int waitingLevel, long teacherId, String teacherName) {
            this.id = id; this.dayName = dayName; this.periodIndex = periodIndex;
            this.waitingLevel = waitingLevel; this.teacherId = teacherId;
            this.teacherName = teacherName == null ? "" : teacherName;
        }
        /**
         * Builds an unsaved entry with id 0 and no name, for replaceWaitingAssignments, which
         * ignores both.
         */
        public WaitingAssignment(String dayName, int periodIndex, int waitingLevel, long teacherId) {
            this(0, dayName, periodIndex, waitingLevel, teacherId, "");
        }
    }

    /**
     * One placed lesson with names; locked marks rows that setScheduleEntriesLocked and the lock
     * queries track.
     */
    public static final class ScheduleEntry {
        public final String dayName; public final int periodIndex;
        public final long teacherId, subjectId, classId, assignmentId;
        public final String teacherName, subjectName, className;
        public final boolean locked;
        public ScheduleEntry(String dayName, int periodIndex, long teacherId, String teacherName, long subjectId, String subjectName, long classId, String className, long assignmentId) {
            this(dayName, periodIndex, teacherId, teacherName, subjectId, subjectName, classId, className, assignmentId, false);
        }
        public ScheduleEntry(String dayName, int periodIndex, long teacherId, String teacherName, long subjectId, String subjectName, long classId, String className, long assignmentId, boolean locked) {
            this.dayName = dayName; this.periodIndex = periodIndex; this.teacherId = teacherId; this.teacherName = teacherName;
            this.subjectId = subjectId; this.subjectName = subjectName; this.classId = classId; this.className = className;
            this.assignmentId = assignmentId; this.locked = locked;
        }
        public ScheduleEntry(String dayName, int periodIndex, AssignmentRecord assignment) {
            this(dayName, periodIndex, assignment, false);
        }
        /**
         * Copies ids and names from the assignment, including its id as assignmentId; the shorter
         * constructors default locked to false.
         */
        public ScheduleEntry(String dayName, int periodIndex, AssignmentRecord assignment, boolean locked) {
            this(dayName, periodIndex, assignment.teacherId, assignment.teacherName, assignment.subjectId, assignment.subjectName, assignment.classId, assignment.className, assignment.id, locked);
        }
    }
}
