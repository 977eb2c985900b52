package helpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import helpers.ProjectDatabase.DaySetting;
import helpers.ProjectDatabase.PeriodRecord;
import helpers.ProjectDatabase.ScheduleEntry;

/**
 * Writes the saved timetable as one sheet for the Madrasati platform: a row per placed lesson
 * period, in the school's day and period order.
 */
public final class MadrasatiExcelExportService {
    private static final String XLSX_EXTENSION = ".xlsx";

    private MadrasatiExcelExportService() {
    }

    /**
     * Adds ".xlsx", or swaps the last extension for it, as DatabaseBackupService does for backups.
     */
    public static File ensureXlsxExtension(File file) {
        // Null in gives null out.
        if (file == null) {
            return null;
        }

        String name = file.getName();
        // The check ignores case, so "plan.XLSX" is kept unchanged.
        if (name.toLowerCase().endsWith(XLSX_EXTENSION)) {
            return file;
        }

        int dotIndex = name.lastIndexOf('.');
        // A dot at index 0 is part of the name and not an extension: ".plan" becomes ".plan.xlsx",
        // "plan.csv" becomes "plan.xlsx" and "plan" becomes "plan.xlsx".
        if (dotIndex > 0) {
            name = name.substring(0, dotIndex);
        }
        // For a bare name the parent is null, and the result is just the new name.
        return new File(file.getParentFile(), name + XLSX_EXTENSION);
    }

    public static void export(File file) throws Exception {
        List<DaySetting> days = ProjectDatabase.loadDays(true);
        List<PeriodRecord> periods = ProjectDatabase.loadPeriods(true);

        // Entries are grouped by day and period; periodIndex counts the teaching periods from 1.
        Map<String, List<ScheduleEntry>> bySlot = new LinkedHashMap<>();
        for (ScheduleEntry entry : ProjectDatabase.loadSchedule()) {
            // This key must be built the same way as the lookup below: the day name, "|", then the
            // 1-based period index.
            bySlot.computeIfAbsent(entry.dayName + "|" + entry.periodIndex, key -> new ArrayList<>()).add(entry);
        }
        // No file is created when there is nothing to export.
        if (bySlot.isEmpty()) {
            throw new IOException("لا يوجد جدول محفوظ لتصديره، قم بإنشاء الجدول أولاً.");
        }

        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("الجدول");
            sheet.setRightToLeft(true);
            sheet.setDefaultColumnWidth(18);
            String[] headers = {"اليوم", "الحصة", "بداية الحصة", "نهاية الحصة", "الفصل", "المادة", Terminology.teacherSingular()};
            Row header = sheet.createRow(0);
            for (int i = 0; i < headers.length; i++) {
                header.createCell(i).setCellValue(headers[i]);
            }

            int rowIndex = 1;
            // Lessons on disabled days or past the last teaching period are not in the grid and
            // are left out.
            for (DaySetting day : days) {
                // Periods are listed in school order, and p + 1 is the periodIndex the entries
                // use.
                for (int p = 0; p < periods.size(); p++) {
                    PeriodRecord period = periods.get(p);
                    for (ScheduleEntry entry : bySlot.getOrDefault(day.dayName + "|" + (p + 1), List.of())) {
                        Row row = sheet.createRow(rowIndex++);
                        String[] values = {day.dayName, period.name, period.start, period.end,
                                entry.className, entry.subjectName, entry.teacherName};
                        for (int i = 0; i < values.length; i++) {
                            row.createCell(i).setCellValue(values[i]);
                        }
                    }
                }
            }
            // The file is opened only after the whole sheet is built. An existing file is
            // overwritten.
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                workbook.write(out);
            }
        }
    }
}
