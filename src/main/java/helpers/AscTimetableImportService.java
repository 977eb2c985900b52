package helpers;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import helpers.ProjectDatabase.EntityKind;
import main.SqliteConnection;

/**
 * Imports lessons from an Excel file saved from aSc TimeTables. The first sheet's first row names
 * the columns teacher, subject, class and weekly periods; every later row is one lesson. Missing
 * teachers, subjects and classes are created, then the lessons are added, all in one transaction.
 */
public final class AscTimetableImportService {
    /**
     * The order fixes each value's index in a row: values[3] is always the period count, and the
     * first three are teacher, subject and class.
     */
    private static final String[] COLUMNS = {"teacher", "subject", "class", "periods"};

    // Header texts are compared trimmed and in lower case; columns with other headers are ignored.
    private static final Map<String, String> HEADERS = Map.of(
            "teacher", "teacher", "المعلم", "teacher", "المعلمة", "teacher",
            "subject", "subject", "المادة", "subject",
            "class", "class", "الفصل", "class",
            "periods", "periods", "weekly periods", "periods", "الحصص", "periods");

    private record Lesson(String teacher, String subject, String className, int periods) {
    }

    private AscTimetableImportService() {
    }

    public static void importFile(File file) throws Exception {
        // The whole sheet is read and checked before the database is opened, so a bad file
        // changes nothing.
        List<Lesson> lessons = readLessons(file);

        try (Connection conn = SqliteConnection.connect()) {
            // Entity inserts and lesson inserts share this one transaction. A failure on any row
            // leaves no new teachers, subjects or classes behind.
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO assignments(teacher_id,subject_id,class_id,weekly_periods,allow_consecutive,notes) VALUES(?,?,?,?,0,'')")) {
                for (Lesson lesson : lessons) {
                    ps.setLong(1, entityId(conn, EntityKind.TEACHER, lesson.teacher()));
                    ps.setLong(2, entityId(conn, EntityKind.SUBJECT, lesson.subject()));
                    // Class names are matched and stored with Western digits, as ProjectDatabase
                    // stores them.
                    ps.setLong(3, entityId(conn, EntityKind.CLASS, ProjectDatabase.toWesternDigitsForStorage(lesson.className())));
                    ps.setInt(4, lesson.periods());
                    ps.executeUpdate();
                }
                conn.commit();
            } catch (SQLException | RuntimeException ex) {
                // A failed rollback is attached to the original error as suppressed, so the caller
                // still sees the first cause.
                try { conn.rollback(); } catch (SQLException rollbackError) { ex.addSuppressed(rollbackError); }
                throw ex;
            }
        }
    }

    private static List<Lesson> readLessons(File file) throws IOException {
        List<Lesson> lessons = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        // Opened read-only, so the chosen file is never written back.
        try (Workbook workbook = WorkbookFactory.create(file, null, true)) {
            Sheet sheet = workbook.getSheetAt(0);
            Row header = sheet.getRow(sheet.getFirstRowNum());
            if (header == null) {
                throw new IOException("الملف لا يحتوي على بيانات.");
            }

            Map<String, Integer> columns = new HashMap<>();
            for (int i = 0; i < header.getLastCellNum(); i++) {
                String key = HEADERS.get(formatter.formatCellValue(header.getCell(i)).trim().toLowerCase());
                // When two headers map to the same column, such as "teacher" and "المعلم", the
                // leftmost one wins.
                if (key != null) columns.putIfAbsent(key, i);
            }
            for (String column : COLUMNS) {
                if (!columns.containsKey(column)) {
                    throw new IOException("الملف لا يحتوي على أعمدة المعلم والمادة والفصل والحصص.");
                }
            }

            // Data starts after the header row, which need not be row 0. An empty row inside the
            // range reads as blank and is skipped.
            for (int r = header.getRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                String[] values = new String[COLUMNS.length];
                boolean blank = true;
                for (int c = 0; c < COLUMNS.length; c++) {
                    values[c] = row == null ? "" : formatter.formatCellValue(row.getCell(columns.get(COLUMNS[c]))).trim();
                    blank &= values[c].isEmpty();
                }
                // Blank rows are skipped; a row with a missing value or a bad period count makes
                // the whole file invalid.
                if (blank) continue;
                int periods;
                try {
                    // Text that is not a whole number, such as "3.5", becomes 0 so that it fails
                    // the same check as a zero or negative count.
                    periods = Integer.parseInt(values[3]);
                } catch (NumberFormatException ex) {
                    periods = 0;
                }
                if (values[0].isEmpty() || values[1].isEmpty() || values[2].isEmpty() || periods <= 0) {
                    // Row numbers are shown from 1, as the spreadsheet shows them, while r counts
                    // from 0.
                    throw new IOException("بيانات السطر " + (r + 1) + " غير صحيحة.");
                }
                lessons.add(new Lesson(values[0], values[1], values[2], periods));
            }
        }
        // A file with only a header, or only blank rows, is rejected.
        if (lessons.isEmpty()) {
            throw new IOException("الملف لا يحتوي على حصص.");
        }
        return lessons;
    }

    /**
     * Returns the id of the entity with this stored name, creating it at the end of its list
     * when missing.
     */
    private static long entityId(Connection conn, EntityKind kind, String storedName) throws SQLException {
        // Lookups run on the import's own connection, so an entity created for an earlier row is
        // found for later rows and not created twice.
        Long id = ProjectDatabase.findEntityByName(conn, kind, storedName, null);
        return id != null ? id : ProjectDatabase.insertGeneratedEntity(conn, kind, storedName);
    }
}
