/*
 * Tests backup export and import, aSc Excel lesson import and Madrasati Excel export against the
 * project database, and checks that bad files or empty data are refused with their exact Arabic
 * messages. Each test calls Fx.freshDatabase first, builds data through ProjectDatabase or raw
 * SQL, runs a service and reads the result back with the private helpers at the bottom. Workbooks
 * are written with Apache POI into the JUnit temporary directory and read back as displayed text,
 * so cell formatting is part of what is checked.
 */
package helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import helpers.ProjectDatabase.AssignmentRecord;
import helpers.ProjectDatabase.EntityKind;
import helpers.ProjectDatabase.ScheduleEntry;
import main.SqliteConnection;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import support.Fx;

/** Backup export and import, aSc Excel import, Madrasati Excel export, and their refusals. */
class ImportExportTest {

    @TempDir
    Path dir;

    /**
     * A signup row is created before the export and changed after it, so the test can check that
     * import restores project data but leaves signup as it was just before the import.
     */
    @Test
    void backupImportRestoresTheExportedProjectAndKeepsSignup() throws Exception {
        Fx.freshDatabase();
        sql("CREATE TABLE signup (id INTEGER PRIMARY KEY AUTOINCREMENT, schoolName TEXT)",
                "INSERT INTO signup(schoolName) VALUES('مدرسة الأمل')");
        long teacher = ProjectDatabase.insertEntity(EntityKind.TEACHER, "أحمد", "أ");
        long subject = ProjectDatabase.insertEntity(EntityKind.SUBJECT, "رياضيات", "ر");
        long classId = ProjectDatabase.insertEntity(EntityKind.CLASS, "1/أ", "");
        long lesson = ProjectDatabase.saveAssignment(new AssignmentRecord(0, teacher, "", subject, "", classId, "", 4, false, ""));

        File backup = DatabaseBackupService.exportBackup(dir.resolve("نسخة").toFile());
        // The ".aljadwal" extension is added to a name that has none.
        assertEquals("نسخة.aljadwal", backup.getName());
        // The local-only signup table leaves no trace in the shared file, not even in free pages.
        assertFalse(new String(Files.readAllBytes(backup.toPath()), StandardCharsets.ISO_8859_1)
                .contains(new String("مدرسة الأمل".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)));

        // These edits after the export are what the import must undo: a rename, an extra teacher
        // and a deleted lesson.
        ProjectDatabase.updateEntity(EntityKind.TEACHER, teacher, "خالد", "خ");
        ProjectDatabase.insertEntity(EntityKind.TEACHER, "سعيد", "س");
        ProjectDatabase.deleteAssignment(lesson);
        sql("UPDATE signup SET schoolName='مدرسة النور'");

        DatabaseBackupService.importBackup(backup);

        assertEquals(List.of("أحمد"), names(EntityKind.TEACHER));
        // The lesson string is subject, class and teacher joined by " - ", and the class inserted
        // as "1/أ" is expected back with an Arabic-Indic digit.
        assertEquals(List.of("رياضيات - ١/أ - أحمد"), lessons());
        // Signup keeps the value written after the export, not the one that was in the backup.
        assertEquals("مدرسة النور", signupName());
    }

    @Test
    void ascWorkbookCreatesMissingTeachersSubjectsAndClassesWithTheirLessons() throws Exception {
        Fx.freshDatabase();
        // This class already exists with an Arabic-Indic digit; the workbook's "1/أ" must match
        // it, so only one more class ("١/ب") appears below.
        ProjectDatabase.insertEntity(EntityKind.CLASS, "١/أ", "");
        // Arabic and English headers mixed, plus a column the import ignores.
        File file = workbook(new Object[][]{
                {"teacher", "المادة", "Class", "ملاحظات", "الحصص"},
                {"أحمد", "رياضيات", "1/أ", "", 5},
                {"أحمد", "علوم", "1/ب", "", 4},
                {},
                {"سعيد", "لغتي", "1/أ", "", 6},
                {"سعيد", "رياضيات", "1/ب", "", "3"}});

        // The empty row is expected to be skipped, and the text "3" in the last row is expected to
        // give 3 weekly units like a numeric cell.
        AscTimetableImportService.importFile(file);

        assertEquals(List.of("أحمد", "سعيد"), names(EntityKind.TEACHER));
        // "رياضيات" appears in two rows but is created only once.
        assertEquals(List.of("رياضيات", "علوم", "لغتي"), names(EntityKind.SUBJECT));
        assertEquals(List.of("١/أ", "١/ب"), names(EntityKind.CLASS));
        assertEquals(Set.of("رياضيات - ١/أ - أحمد:5", "علوم - ١/ب - أحمد:4", "لغتي - ١/أ - سعيد:6", "رياضيات - ١/ب - سعيد:3"),
                ProjectDatabase.loadAssignments(EntityKind.TEACHER, null).stream()
                        .map(a -> a + ":" + a.weeklyUnits).collect(Collectors.toSet()));
    }

    @Test
    void madrasatiExportWritesOneRowPerPlacedPeriodInDayAndPeriodOrder() throws Exception {
        Fx.freshDatabase();
        long ahmad = ProjectDatabase.insertEntity(EntityKind.TEACHER, "أحمد", "");
        long saeed = ProjectDatabase.insertEntity(EntityKind.TEACHER, "سعيد", "");
        long math = ProjectDatabase.insertEntity(EntityKind.SUBJECT, "رياضيات", "");
        long science = ProjectDatabase.insertEntity(EntityKind.SUBJECT, "علوم", "");
        long classId = ProjectDatabase.insertEntity(EntityKind.CLASS, "1/أ", "");
        ProjectDatabase.saveAssignment(new AssignmentRecord(0, ahmad, "", math, "", classId, "", 2, false, ""));
        ProjectDatabase.saveAssignment(new AssignmentRecord(0, saeed, "", science, "", classId, "", 2, false, ""));
        // The test relies on this list being in insertion order: index 0 is Ahmad's mathematics
        // and index 1 is Saeed's science.
        List<AssignmentRecord> a = ProjectDatabase.loadAssignments(EntityKind.TEACHER, null);
        // Saturday is not a study day by default, so its entry is not in the grid.
        ProjectDatabase.replaceSchedule(List.of(new ScheduleEntry("الاثنين", 2, a.get(0)), new ScheduleEntry("الأحد", 3, a.get(1)),
                new ScheduleEntry("الأحد", 1, a.get(0)), new ScheduleEntry("السبت", 1, a.get(1))));

        // A ".txt" name is expected to come back with its extension replaced by ".xlsx".
        File file = MadrasatiExcelExportService.ensureXlsxExtension(dir.resolve("madrasati.txt").toFile());
        assertEquals("madrasati.xlsx", file.getName());
        MadrasatiExcelExportService.export(file);

        // Rows come out sorted by day, then period, although the entries were given out of order.
        // The times expect 45-minute periods from 07:00 with no gaps: period 3 starts at 07:00 + 2
        // × 45 min = 08:30.
        assertEquals(List.of(
                List.of("اليوم", "الحصة", "بداية الحصة", "نهاية الحصة", "الفصل", "المادة", "المعلم"),
                List.of("الأحد", "الحصة 1", "07:00", "07:45", "١/أ", "رياضيات", "أحمد"),
                List.of("الأحد", "الحصة 3", "08:30", "09:15", "١/أ", "علوم", "سعيد"),
                List.of("الاثنين", "الحصة 2", "07:45", "08:30", "١/أ", "رياضيات", "أحمد")), rows(file));
    }

    @Test
    void badFilesAndEmptyDataAreRefusedWithTheirMessagesAndChangeNothing() throws Exception {
        Fx.freshDatabase();
        // Both exports are tried on a database with no data, and each must fail with its own
        // message.
        assertEquals("لا توجد بيانات في قاعدة البيانات لتصديرها.", assertThrows(Exception.class,
                () -> DatabaseBackupService.exportBackup(dir.resolve("a").toFile())).getMessage());
        assertEquals("لا يوجد جدول محفوظ لتصديره، قم بإنشاء الجدول أولاً.", assertThrows(Exception.class,
                () -> MadrasatiExcelExportService.export(dir.resolve("m.xlsx").toFile())).getMessage());

        // An empty project saved under the backup extension, and a file with the wrong extension.
        File empty = dir.resolve("empty.aljadwal").toFile();
        // A separate SQLite file holding only the schema gives a well-formed backup with no rows.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + empty)) {
            ProjectDatabase.ensureSchema(conn);
        }
        File wrong = dir.resolve("copy.db").toFile();
        Files.copy(empty.toPath(), wrong.toPath());
        // The live database gets one teacher so the final checks can prove that no refused import
        // replaced or added to it.
        ProjectDatabase.insertEntity(EntityKind.TEACHER, "أحمد", "");
        assertEquals("ملف قاعدة البيانات المحدد لا يحتوي على بيانات.",
                assertThrows(Exception.class, () -> DatabaseBackupService.importBackup(empty)).getMessage());
        assertEquals("الملف المختار ليس من نوع .aljadwal",
                assertThrows(Exception.class, () -> DatabaseBackupService.importBackup(wrong)).getMessage());

        // A text file named .xlsx, and a workbook whose last row is bad: nothing is imported.
        File text = dir.resolve("lessons.xlsx").toFile();
        Files.writeString(text.toPath(), "teacher,subject,class,periods\nسعيد,علوم,1/ب,4\n");
        // CSV text under an .xlsx name is not a workbook, so reading it fails.
        assertThrows(Exception.class, () -> AscTimetableImportService.importFile(text));
        // The first data row is valid and only the last one has a non-numeric period count, so the
        // import must be all-or-nothing for the final counts to hold.
        File badRow = workbook(new Object[][]{{"المعلم", "المادة", "الفصل", "الحصص"}, {"سعيد", "علوم", "1/ب", 4}, {"سعيد", "لغتي", "1/ب", "x"}});
        assertThrows(Exception.class, () -> AscTimetableImportService.importFile(badRow));

        assertEquals(List.of("أحمد"), names(EntityKind.TEACHER));
        // The sum of subjects, classes and lessons is zero only if no refused import added any of
        // them.
        assertEquals(0, ProjectDatabase.count(EntityKind.SUBJECT) + ProjectDatabase.count(EntityKind.CLASS) + ProjectDatabase.countAssignments());
    }

    /**
     * Writes the rows to a new uniquely named .xlsx in the temporary directory: Integer values
     * become numeric cells, every other value is cast to String, and an empty inner array gives a
     * row with no cells.
     */
    private File workbook(Object[][] rows) throws Exception {
        File file = Files.createTempFile(dir, "asc", ".xlsx").toFile();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    if (rows[r][c] instanceof Integer n) row.createCell(c).setCellValue(n);
                    else row.createCell(c).setCellValue((String) rows[r][c]);
                }
            }
            // The workbook is written while both resources are open; both are closed when the try
            // block ends.
            workbook.write(out);
        }
        return file;
    }

    /**
     * Reads the first sheet back as the text Excel would display, opened read-only with no
     * password. Because row.forEach visits only cells that exist, a missing cell shortens its row
     * rather than adding an empty string.
     */
    private static List<List<String>> rows(File file) throws Exception {
        List<List<String>> result = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(file, null, true)) {
            for (Row row : workbook.getSheetAt(0)) {
                List<String> values = new ArrayList<>();
                row.forEach(cell -> values.add(formatter.formatCellValue(cell)));
                result.add(values);
            }
        }
        return result;
    }

    /**
     * Entity names in the order loadEntities returns them.
     */
    private static List<String> names(EntityKind kind) {
        return ProjectDatabase.loadEntities(kind).stream().map(e -> e.name).toList();
    }

    /**
     * Every lesson as its toString text, loaded through the teacher view with no filter.
     */
    private static List<String> lessons() {
        return ProjectDatabase.loadAssignments(EntityKind.TEACHER, null).stream().map(AssignmentRecord::toString).toList();
    }

    /**
     * Returns the school name from the first signup row, or null when the table is empty.
     */
    private static String signupName() throws Exception {
        try (Connection conn = SqliteConnection.connect(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT schoolName FROM signup")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Runs the statements in the given order on one connection, so a CREATE can come before the
     * INSERT that needs it.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection conn = SqliteConnection.connect(); Statement st = conn.createStatement()) {
            for (String s : statements) st.executeUpdate(s);
        }
    }
}
