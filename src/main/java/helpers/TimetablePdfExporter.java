/*
 * Renders the school timetable into an A4 PDF in one of five layouts: a general grid of all
 * teachers or all classes, a general waiting grid that lists names per day and period, or
 * individual per-teacher or per-class tables tiled several to a page. export loads a PrintData
 * snapshot from ProjectDatabase, checks it, and passes it to a page drawer chosen by TableKind.
 * Each page is painted with Java2D on a pixel grid of 2.5 pixels per point, on a PDF template that
 * PageGraphics scales down to points and stamps when closed. Tables run days and periods right to
 * left, merge two-period lessons into one cell, and fill free teacher slots with waiting duties.
 * Text goes through drawCentered or drawRight, which shrink fonts to fit and set a right-to-left
 * run for Arabic.
 */
package helpers;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openpdf.text.Document;
import org.openpdf.text.DocumentException;
import org.openpdf.text.Rectangle;
import org.openpdf.text.pdf.PdfContentByte;
import org.openpdf.text.pdf.PdfTemplate;
import org.openpdf.text.pdf.PdfWriter;

import helpers.ManualScheduleEditor.Unit;
import helpers.ProjectDatabase.AssignmentRecord;
import helpers.ProjectDatabase.DaySetting;
import helpers.ProjectDatabase.EntityKind;
import helpers.ProjectDatabase.EntityRecord;
import helpers.ProjectDatabase.PeriodRecord;
import helpers.ProjectDatabase.ScheduleEntry;
import helpers.ProjectDatabase.SchoolSettings;
import helpers.ProjectDatabase.WaitingAssignment;
import helpers.ProjectDatabase.WaitingSettings;

import static helpers.ProjectDatabase.toArabicDigitsForDisplay;

/**
 * Static-only holder. The private constructor prevents instances, and all state is the lazily
 * loaded font pair below.
 */
public final class TimetablePdfExporter {
    /**
     * A4 size in PDF points. pagePixelSize and pdfPageSize swap the two values for landscape.
     */
    private static final float A4_WIDTH_PT = 595.276f;
    private static final float A4_HEIGHT_PT = 841.890f;
    /**
     * Drawing resolution. Each PDF point becomes 180/72 = 2.5 pixels, so px(16) is 40 pixels and a
     * 10 pt font is derived at 25 pixels.
     */
    private static final int DPI = 180;
    private static final double PX_PER_PT = DPI / 72.0;
    /**
     * Thicker rule between days and around table edges, in points. drawDaySeparator turns it into
     * 1.25 × 2.5 = 3.125 pixels.
     */
    private static final double DAY_SEPARATOR_PT = 1.25;

    /**
     * Rows per general page. This is also the divisor for row height in drawGeneralTable, so a
     * short last page keeps full-page row heights rather than stretching its rows.
     */
    private static final int GENERAL_TEACHERS_PER_PAGE = 30;
    private static final int GENERAL_CLASSES_PER_PAGE = 25;

    /**
     * Base fonts shared by every draw call. ensureFonts fills them on first use, and regularFont
     * or boldFont derive each needed pixel size from them.
     */
    private static Font regularBase;
    private static Font boldBase;

    private TimetablePdfExporter() {
    }

    /**
     * Chooses which page drawer export runs. Only GENERAL_WAITING needs recorded or detected
     * waiting data to exist.
     */
    public enum TableKind {
        GENERAL_TEACHERS,
        GENERAL_CLASSES,
        GENERAL_WAITING,
        INDIVIDUAL_TEACHERS,
        INDIVIDUAL_CLASSES
    }

    public enum PageOrientation {
        LANDSCAPE,
        PORTRAIT
    }

    /**
     * Mutable export settings. Every font field is in points and is only a preferred size: adaptPt
     * caps it by cell height, and fitFont may shrink it further to fit the width. tablesAcross and
     * tablesDown apply only to the individual layouts, where they are clamped to 1..4.
     */
    public static final class Options {
        public TableKind tableKind = TableKind.GENERAL_TEACHERS;
        public PageOrientation orientation = PageOrientation.LANDSCAPE;
        public int tablesAcross = 1;
        public int tablesDown = 1;
        public boolean includeGeneralTeacherTotals = true;

        public float generalTeacherNameFontPt = 7f;
        public float generalTeacherClassFontPt = 7f;
        public float generalTeacherWaitingFontPt = 6f;
        public float generalClassNameFontPt = 7f;
        public float generalClassSubjectFontPt = 9f;
        public float generalWaitingTeacherFontPt = 9f;

        public float individualTeacherTitleFontPt = 12.5f;
        public float individualTeacherClassFontPt = 7f;
        public float individualTeacherSubjectFontPt = 9f;
        public float individualTeacherWaitingFontPt = 6f;

        public float individualClassTitleFontPt = 12.5f;
        public float individualClassSubjectFontPt = 9f;
        public float individualClassTeacherFontPt = 7f;
    }

    /**
     * Writes the whole PDF to target and wraps every failure in an IOException with an Arabic
     * message. A null options value means defaults, which is the general teachers table in
     * landscape.
     */
    public static void export(Path target, Options options) throws IOException {
        if (target == null) {
            throw new IOException("لم يتم تحديد ملف PDF.");
        }
        if (options == null) {
            options = new Options();
        }

        // Loading and the checks below all run before the output stream is opened, so a failed
        // check throws without creating or truncating the target file.
        PrintData data = PrintData.load();
        if (data.days.isEmpty()) {
            throw new IOException("لا توجد أيام دراسية مفعلة للطباعة.");
        }
        if (data.periods.isEmpty()) {
            throw new IOException("لا توجد حصص دراسية للطباعة.");
        }
        if (options.tableKind == TableKind.GENERAL_WAITING && !data.hasGeneralWaitingData()) {
            throw new IOException("لا توجد حصص انتظار مسجلة للطباعة.");
        }

        // Creates missing folders first, because Files.newOutputStream does not create parent
        // directories. toAbsolutePath gives a bare file name a real parent.
        Path parent = target.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        // Zero margins on the Document: all placement is done in pixels on the page templates, not
        // by the layout engine.
        Rectangle pageSize = pdfPageSize(options.orientation);
        // Resources close in reverse order, so the Document closes and writes its trailer through
        // the stream before the stream itself is closed.
        try (OutputStream output = Files.newOutputStream(target);
             Document document = new Document(pageSize, 0, 0, 0, 0)) {
            PdfWriter writer = PdfWriter.getInstance(document, output);
            document.open();

            switch (options.tableKind) {
                case GENERAL_TEACHERS -> drawGeneralPdfPages(document, writer, data, options, EntityKind.TEACHER);
                case GENERAL_CLASSES -> drawGeneralPdfPages(document, writer, data, options, EntityKind.CLASS);
                // The waiting grid always fits on a single page, so this branch never calls
                // newPage.
                case GENERAL_WAITING -> drawGeneralWaitingPdfPage(writer, data, options);
                case INDIVIDUAL_TEACHERS -> drawIndividualPdfPages(document, writer, data, options, EntityKind.TEACHER);
                case INDIVIDUAL_CLASSES -> drawIndividualPdfPages(document, writer, data, options, EntityKind.CLASS);
            }
        } catch (DocumentException ex) {
            throw new IOException("تعذر إنشاء ملف PDF.", ex);
        }
    }

    /**
     * Draws the one-page waiting grid: a centered title band with the school name at its right,
     * and the table filling the rest of the page inside the margins.
     */
    private static void drawGeneralWaitingPdfPage(PdfWriter writer, PrintData data, Options options) {
        int[] size = pagePixelSize(options.orientation);
        int w = size[0];
        int h = size[1];

        try (PageGraphics page = createPageGraphics(writer, options.orientation)) {
            Graphics2D g = page.graphics;
            // Margin px(16) = 40 px and title band px(24) = 60 px. For example, a landscape page
            // of 2105 × 1488 px leaves a table 2025 px wide starting 70 px from the top.
            int margin = px(16);
            int titleHeight = px(24);

            drawCentered(g, "الجدول العام للانتظار", boldFont(10f), margin, margin, w - margin * 2,
                    titleHeight, Color.BLACK);
            String school = safe(data.school.schoolName);
            if (!school.isBlank()) {
                // The school name is right-aligned inside the title band and gets 31% of the page
                // width, but never less than px(90) = 225 px. fitFont shrinks it to fit that
                // space.
                drawRight(g, school, regularFont(10f), w - margin, margin,
                        Math.max(px(90), w * 0.31f), titleHeight, Color.BLACK);
            }

            int tableTop = margin + titleHeight + px(4);
            int tableBottom = h - margin - px(10);
            // A floor of px(150) = 375 px keeps the table drawable even if the margins leave less
            // room.
            int tableHeight = Math.max(px(150), tableBottom - tableTop);
            drawGeneralWaitingTable(g, data, options, margin, tableTop, w - margin * 2, tableHeight);
        }
    }

    /**
     * Grid of waiting teacher names: a header of period numbers, one row per day, and the day
     * column on the right. Cells are only filled here, and the grid lines are drawn afterwards in
     * one pass so that fills cannot cover them.
     */
    private static void drawGeneralWaitingTable(
            Graphics2D g,
            PrintData data,
            Options options,
            int x,
            int y,
            int width,
            int height
    ) {
        int dayCount = data.days.size();
        int periodCount = data.periods.size();
        if (dayCount == 0 || periodCount == 0) {
            return;
        }

        // Header height is 9.5% of the table but at least 60 px, and the days share the rest
        // equally. For example, 1313 px with 5 days gives a 124.7 px header and rows of about
        // 237.7 px.
        float headerH = Math.max(px(24), height * 0.095f);
        float bodyH = Math.max(px(40), height - headerH);
        float rowH = bodyH / dayCount;
        // Day column width is 12% of the table but at least px(62) = 155 px. The periods split the
        // remaining width evenly.
        float dayW = Math.max(px(62), width * 0.12f);
        float scheduleW = width - dayW;
        float cellW = scheduleW / periodCount;
        float dayX = x + scheduleW;

        setGridStroke(g, width);
        fillCell(g, dayX, y, dayW, headerH, Color.WHITE);
        drawCentered(g, "اليوم", boldFont(adaptPt(8.0f, headerH)), dayX, y, dayW, headerH, Color.BLACK);

        // Periods run right to left, next to the day column on the right.
        for (int p = 1; p <= periodCount; p++) {
            // Period 1 gets the last display column, next to the day column. With 7 periods, p = 1
            // is drawn at column 6 and p = 7 at column 0.
            int displayCol = periodCount - p;
            float cellX = x + (displayCol * cellW);
            fillCell(g, cellX, y, cellW, headerH, Color.WHITE);
            drawCentered(g, displayDigits(String.valueOf(p)), boldFont(adaptPt(8.0f, headerH)),
                    cellX, y, cellW, headerH, Color.BLACK);
        }

        for (int d = 0; d < dayCount; d++) {
            DaySetting day = data.days.get(d);
            float rowY = y + headerH + (d * rowH);
            fillCell(g, dayX, rowY, dayW, rowH, Color.WHITE);
            drawCentered(g, day.dayName, boldFont(adaptPt(8.5f, rowH)), dayX, rowY, dayW, rowH, Color.BLACK);

            for (int p = 1; p <= periodCount; p++) {
                int displayCol = periodCount - p;
                float cellX = x + (displayCol * cellW);
                fillCell(g, cellX, rowY, cellW, rowH, Color.WHITE);

                // Names for one slot come back joined by newlines. drawCentered then gives each
                // name an equal share of the row height, so a crowded slot gets smaller text.
                String names = data.generalWaitingNames(day.dayName, p);
                if (!names.isBlank()) {
                    drawCentered(g, names, regularFont(adaptPt(options.generalWaitingTeacherFontPt, rowH)),
                            cellX, rowY, cellW, rowH, Color.BLACK);
                }
            }
        }

        // Stroke is reset before the grid lines because drawCentered sets colours and the line
        // width must be the grid width.
        setGridStroke(g, width);
        float right = dayX + dayW;
        float bottom = y + headerH + (dayCount * rowH);
        // The loop draws periodCount + 1 vertical lines. The last one falls at x + scheduleW,
        // which is dayX, and separates the periods from the day column.
        for (int c = 0; c <= periodCount; c++) {
            float lineX = x + (c * cellW);
            g.draw(new Line2D.Float(lineX, y, lineX, bottom));
        }
        g.draw(new Line2D.Float(right, y, right, bottom));
        g.draw(new Line2D.Float(x, y, right, y));
        g.draw(new Line2D.Float(x, y + headerH, right, y + headerH));
        for (int r = 1; r <= dayCount; r++) {
            float lineY = y + headerH + (r * rowH);
            g.draw(new Line2D.Float(x, lineY, right, lineY));
        }
    }

    /**
     * Splits the teacher or class list into pages of a fixed number of rows and draws each page
     * with the same headers.
     */
    private static void drawGeneralPdfPages(
            Document document,
            PdfWriter writer,
            PrintData data,
            Options options,
            EntityKind rowKind
    ) {
        List<EntityRecord> allRows = rowKind == EntityKind.TEACHER ? data.teachers : data.classes;
        int rowsPerPage = generalRowsPerPage(rowKind);

        // With no rows, one page is still drawn, showing only the headers, so the document is
        // never empty.
        if (allRows.isEmpty()) {
            drawGeneralPdfPage(writer, data, options, rowKind, allRows, rowsPerPage);
            return;
        }

        boolean firstPage = true;
        // newPage is called before every page except the first. Each page's template is stamped
        // when its PageGraphics closes, which happens before the next newPage.
        for (int offset = 0; offset < allRows.size(); offset += rowsPerPage) {
            if (!firstPage) {
                document.newPage();
            }
            firstPage = false;
            int end = Math.min(offset + rowsPerPage, allRows.size());
            drawGeneralPdfPage(writer, data, options, rowKind, allRows.subList(offset, end), rowsPerPage);
        }
    }

    private static int generalRowsPerPage(EntityKind rowKind) {
        return rowKind == EntityKind.TEACHER ? GENERAL_TEACHERS_PER_PAGE : GENERAL_CLASSES_PER_PAGE;
    }

    /**
     * Paints one general page: a title that follows Terminology for the teachers table, the school
     * name, and the table for the given slice of rows.
     */
    private static void drawGeneralPdfPage(
            PdfWriter writer,
            PrintData data,
            Options options,
            EntityKind rowKind,
            List<EntityRecord> rows,
            int rowsPerPage
    ) {
        int[] size = pagePixelSize(options.orientation);
        int w = size[0];
        int h = size[1];

        try (PageGraphics page = createPageGraphics(writer, options.orientation)) {
            Graphics2D g = page.graphics;
            int margin = px(16);
            int titleHeight = px(24);

            String title = rowKind == EntityKind.TEACHER
                    ? Terminology.isGirlsSchool() ? "الجدول العام للمعلمات" : "الجدول العام للمعلمين"
                    : "الجدول العام للفصول";
            drawCentered(g, title, boldFont(10f), margin, margin, w - margin * 2, titleHeight, Color.BLACK);

            String school = safe(data.school.schoolName);
            if (!school.isBlank()) {
                drawRight(g, school, regularFont(10f), w - margin, margin,
                        Math.max(px(90), w * 0.31f), titleHeight, Color.BLACK);
            }

            int tableTop = margin + titleHeight + px(4);
            int tableBottom = h - margin - px(10);
            int tableHeight = Math.max(px(150), tableBottom - tableTop);
            drawGeneralTable(g, data, options, rowKind, rows, rowsPerPage, margin, tableTop, w - margin * 2, tableHeight);
        }
    }

    /**
     * Layout from right to left: name column, then day blocks each holding all periods, then an
     * optional count column at the far left. A two-row header holds day names over period labels,
     * and each entity takes one row below it.
     */
    private static void drawGeneralTable(
            Graphics2D g,
            PrintData data,
            Options options,
            EntityKind rowKind,
            List<EntityRecord> rows,
            int rowsPerPage,
            int x,
            int y,
            int width,
            int height
    ) {
        int dayCount = data.days.size();
        int periodCount = data.periods.size();
        if (dayCount == 0 || periodCount == 0) {
            return;
        }

        // Header bands are 4.7% and 4.0% of the table height, with pixel floors. For example, a
        // table 1313 px high gives a 61.7 px day band and a 52.5 px period band.
        float dayHeaderH = Math.max(px(13), height * 0.047f);
        float periodHeaderH = Math.max(px(12), height * 0.040f);
        float bodyH = Math.max(px(20), height - dayHeaderH - periodHeaderH);
        // Row height always divides by rowsPerPage, not by rows.size(). With 30 teachers per page,
        // that 1313 px table leaves about 1198.8 px, so each row is about 40 px even on a last
        // page with 12 rows.
        float rowH = bodyH / Math.max(1, rowsPerPage);
        boolean showTotal = rowKind == EntityKind.TEACHER && options.includeGeneralTeacherTotals;
        // The name column is 7.5% of the width with a 110 px floor, and the count column is 4.3%
        // with a 75 px floor. For a 2025 px table, each of 35 period cells is then about 51 px
        // wide.
        float nameW = Math.max(px(44), width * 0.075f);
        float totalW = showTotal ? Math.max(px(30), width * 0.043f) : 0f;
        float scheduleW = width - nameW - totalW;
        float cellW = scheduleW / (dayCount * periodCount);
        // Periods start after the count column, which occupies the left edge. The name column sits
        // past the last period, at the right edge.
        float scheduleX = x + totalW;
        float nameX = x + totalW + scheduleW;

        setGridStroke(g, width);
        if (showTotal) {
            fillCell(g, x, y, totalW, dayHeaderH + periodHeaderH, Color.WHITE);
            drawCellBorder(g, x, y, totalW, dayHeaderH + periodHeaderH);
            drawCentered(g, "العدد", boldFont(adaptPt(7.5f, dayHeaderH + periodHeaderH)), x, y,
                    totalW, dayHeaderH + periodHeaderH, Color.BLACK);
        }
        fillCell(g, nameX, y, nameW, dayHeaderH + periodHeaderH, Color.WHITE);
        drawCellBorder(g, nameX, y, nameW, dayHeaderH + periodHeaderH);
        String nameHeader = rowKind == EntityKind.TEACHER ? Terminology.teacherSingular() : "الفصل";
        drawCentered(g, nameHeader, boldFont(adaptPt(8.0f, dayHeaderH + periodHeaderH)), nameX, y,
                nameW, dayHeaderH + periodHeaderH, Color.BLACK);

        for (int d = 0; d < dayCount; d++) {
            // Display blocks run left to right, but days are read from the end, so the first
            // enabled day ends up at the right, next to the name column.
            int logicalDay = dayCount - 1 - d;
            float dayX = scheduleX + d * periodCount * cellW;
            fillCell(g, dayX, y, periodCount * cellW, dayHeaderH, Color.WHITE);
            drawCellBorder(g, dayX, y, periodCount * cellW, dayHeaderH);
            drawCentered(g, data.days.get(logicalDay).dayName, boldFont(7.5f),
                    dayX, y, periodCount * cellW, dayHeaderH, Color.BLACK);

            for (int col = 0; col < periodCount; col++) {
                // Within each day block, period 1 is the rightmost column. With 7 periods, col 0
                // shows period 7.
                int logicalPeriod = periodCount - col;
                float cellX = dayX + col * cellW;
                fillCell(g, cellX, y + dayHeaderH, cellW, periodHeaderH, Color.WHITE);
                drawCellBorder(g, cellX, y + dayHeaderH, cellW, periodHeaderH);
                // The header label is the period's short name, or its number shown through
                // displayDigits when the short name is blank.
                PeriodRecord period = data.periods.get(logicalPeriod - 1);
                String pText = shortPeriod(period, logicalPeriod);
                drawCentered(g, pText, regularFont(6.5f), cellX, y + dayHeaderH, cellW, periodHeaderH, Color.BLACK);
            }
        }

        // The count column is capped at the number of slots in a week. With 5 days × 7 periods, 30
        // lessons plus 8 waiting duties shows 35.
        int totalTeachingSlots = dayCount * periodCount;
        for (int r = 0; r < rows.size(); r++) {
            EntityRecord row = rows.get(r);
            float rowY = y + dayHeaderH + periodHeaderH + (r * rowH);

            if (showTotal) {
                fillCell(g, x, rowY, totalW, rowH, Color.WHITE);
                drawCellBorder(g, x, rowY, totalW, rowH);
                // Both counts come from PrintData.load: one per schedule entry and one per waiting
                // assignment for the teacher. A missing teacher counts as 0.
                int assigned = data.teacherAssignedCount.getOrDefault(row.id, 0);
                int waiting = data.teacherWaitingCount.getOrDefault(row.id, 0);
                int total = Math.min(totalTeachingSlots, assigned + waiting);
                drawCentered(g, String.valueOf(total), boldFont(adaptPt(6.8f, rowH)), x, rowY, totalW, rowH, Color.BLACK);
            }

            fillCell(g, nameX, rowY, nameW, rowH, Color.WHITE);
            drawCellBorder(g, nameX, rowY, nameW, rowH);
            float rowNamePt = rowKind == EntityKind.TEACHER ? options.generalTeacherNameFontPt : options.generalClassNameFontPt;
            drawCentered(g, data.entityText(rowKind, row.id, row.name, false), boldFont(adaptPt(rowNamePt, rowH)),
                    nameX, rowY, nameW, rowH, Color.BLACK);

            for (int displayDay = 0; displayDay < dayCount; displayDay++) {
                // Same right-to-left day mapping as the header row, so each row's cells line up
                // under their day and period labels.
                int dayIndex = dayCount - 1 - displayDay;
                DaySetting day = data.days.get(dayIndex);
                float dayX = scheduleX + displayDay * periodCount * cellW;

                // Walking from the last period, a double lesson is met at its second half
                // and drawn once across both cells.
                for (int p = periodCount; p >= 1; p--) {
                    // The double-lesson unit is looked up by the lesson's teacher, not the row
                    // entity. This lets class rows merge double lessons the same way teacher rows
                    // do.
                    ScheduleEntry entry = data.entryFor(rowKind, row.id, day.dayName, p);
                    Unit unit = entry == null ? null : data.unitAt(entry.teacherId, day.dayName, p);
                    boolean secondHalf = unit != null && unit.size == 2 && p == unit.startPeriod + 1;
                    // A first half on the last period has no second half to merge with, so it is
                    // drawn as a single cell.
                    boolean firstHalf = unit != null && unit.size == 2 && p == unit.startPeriod && p + 1 <= periodCount;

                    if (secondHalf) {
                        // The merged cell starts at the second half's column and covers the first
                        // half's column to its right. For example, with 7 periods and a lesson in
                        // periods 3–4, p = 4 gives column 3, and the width 2 × cellW reaches
                        // column 4, which belongs to period 3.
                        int firstDisplayCol = periodCount - p;
                        float cellX = dayX + firstDisplayCol * cellW;
                        float mergedW = cellW * 2;
                        fillCell(g, cellX, rowY, mergedW, rowH, Color.WHITE);
                        drawCellBorder(g, cellX, rowY, mergedW, rowH);
                        drawGeneralCellContent(g, data, options, rowKind, entry, cellX, rowY, mergedW, rowH);
                        // Skips the first-half period, because it was just drawn inside the merged
                        // cell. firstHalf below is therefore reached only when the second half
                        // has no unit.
                        p--;
                        continue;
                    }

                    int displayCol = periodCount - p;
                    float cellX = dayX + displayCol * cellW;
                    fillCell(g, cellX, rowY, cellW, rowH, Color.WHITE);
                    drawCellBorder(g, cellX, rowY, cellW, rowH);

                    // Only teacher rows show waiting duties, and only in slots that have no
                    // lesson.
                    if (entry != null && !firstHalf) {
                        drawGeneralCellContent(g, data, options, rowKind, entry, cellX, rowY, cellW, rowH);
                    } else if (entry == null && rowKind == EntityKind.TEACHER) {
                        WaitingAssignment waiting = data.waitingForTeacher(row.id, day.dayName, p);
                        if (waiting != null) {
                            drawWaitingContent(g, data, waiting, options.generalTeacherWaitingFontPt, cellX, rowY, cellW, rowH);
                        }
                    }
                }
            }
        }

        // Rules stop at the last drawn row, so on a short last page they do not run down into the
        // empty area.
        float drawnHeight = dayHeaderH + periodHeaderH + rows.size() * rowH;
        if (dayCount > 1) {
            for (int d = 1; d < dayCount; d++) {
                float separatorX = scheduleX + d * periodCount * cellW;
                // Heavy rules go between day blocks, at the edges of the name and count columns,
                // along the outer sides, across the top, and under the header. They are drawn last
                // so that cell fills cannot cover them.
                drawDaySeparator(g, separatorX, y, separatorX, y + drawnHeight);
            }
        }
        drawDaySeparator(g, nameX, y, nameX, y + drawnHeight);
        drawDaySeparator(g, x + width, y, x + width, y + drawnHeight);
        drawDaySeparator(g, x, y, x, y + drawnHeight);
        if (showTotal) {
            drawDaySeparator(g, scheduleX, y, scheduleX, y + drawnHeight);
        }
        drawDaySeparator(g, x, y, x + width, y);
        drawDaySeparator(g, x, y + dayHeaderH + periodHeaderH, x + width, y + dayHeaderH + periodHeaderH);
    }

    /**
     * Writes the single text of a general cell: the class for teacher rows and the subject for
     * class rows, using short names when set.
     */
    private static void drawGeneralCellContent(
            Graphics2D g,
            PrintData data,
            Options options,
            EntityKind rowKind,
            ScheduleEntry entry,
            float x,
            float y,
            float w,
            float h
    ) {
        if (entry == null) {
            return;
        }

        String text;
        float fontPt;
        if (rowKind == EntityKind.TEACHER) {
            text = data.entityText(EntityKind.CLASS, entry.classId, entry.className, false);
            fontPt = options.generalTeacherClassFontPt;
        } else {
            text = data.entityText(EntityKind.SUBJECT, entry.subjectId, entry.subjectName, false);
            fontPt = options.generalClassSubjectFontPt;
        }
        if (text == null || text.isBlank()) {
            return;
        }

        // Class text is bold and capped at 8 pt, but not scaled to row height like the subject
        // text. Only fitFont inside drawCentered shrinks it to the cell.
        if (rowKind == EntityKind.TEACHER) {
            float classFontPt = Math.min(fontPt, 8.0f);
            drawCentered(g, text, boldFont(classFontPt), x, y, w, h, Color.BLACK);
        } else {
            drawCentered(g, text, regularFont(adaptPt(fontPt, h)), x, y, w, h, Color.BLACK);
        }
    }

    /**
     * Shows a waiting duty by its level number: either as an hourglass icon next to the number, or
     * as a label followed by a space and the number.
     */
    private static void drawWaitingContent(
            Graphics2D g,
            PrintData data,
            WaitingAssignment waiting,
            float fontPt,
            float x,
            float y,
            float w,
            float h
    ) {
        if (waiting == null) {
            return;
        }

        // waitingLevel goes through displayDigits, the same digit conversion used for period
        // labels.
        String number = displayDigits(String.valueOf(waiting.waitingLevel));
        boolean icon = data.waitingSettings != null && data.waitingSettings.useWaitingIcon;
        float adaptedPt = adaptPt(fontPt, h);

        if (icon) {
            drawWaitingIconAndNumber(g, number, adaptedPt, x, y, w, h);
            return;
        }

        // The label comes from the waiting settings. It falls back to the fixed Arabic default
        // when the settings are missing or the name is blank.
        String prefix = data.waitingSettings == null ? "انتظار" : safe(data.waitingSettings.waitingName);
        if (prefix.isBlank()) {
            prefix = "انتظار";
        }
        String text = prefix + " " + number;
        drawCentered(g, text, regularFont(adaptedPt), x, y, w, h, Color.BLACK);
    }

    /**
     * Draws the hourglass and the number side by side as one group centred horizontally. Each of
     * the two is centred vertically on its own ink bounds.
     */
    private static void drawWaitingIconAndNumber(
            Graphics2D g,
            String number,
            float fontPt,
            float x,
            float y,
            float w,
            float h
    ) {
        if (w <= 0 || h <= 0) {
            return;
        }

        // The icon is requested at 1.08 times the adapted size, then shrunk to fit within 46% of
        // the cell width and 76% of its height.
        Font iconFont = waitingIconFont(fontPt * 1.08f);
        // The number stays at a fixed bold 8 pt and is never fitted, so in a very narrow cell it
        // can overflow.
        Font numberFont = boldFont(8f);
        iconFont = fitFont(g, "⏳", iconFont, Math.max(3f, w * 0.46f), Math.max(3f, h * 0.76f));

        TextLayout iconLayout = textLayout(g, "⏳", iconFont);
        TextLayout numberLayout = textLayout(g, number, numberFont);

        Rectangle2D iconBounds = iconLayout.getBounds();
        Rectangle2D numberBounds = numberLayout.getBounds();
        float gap = 0f;
        float totalW = iconLayout.getAdvance() + gap + numberLayout.getAdvance();
        float startX = x + (w - totalW) / 2f;

        // The baseline is chosen so that the glyph's ink box sits centred in h. getY of the bounds
        // is negative above the baseline, hence the subtraction.
        float iconBaseline = y + (h - (float) iconBounds.getHeight()) / 2f - (float) iconBounds.getY();
        float numberBaseline = y + (h - (float) numberBounds.getHeight()) / 2f - (float) numberBounds.getY();

        g.setColor(Color.BLACK);
        iconLayout.draw(g, startX, iconBaseline);
        numberLayout.draw(g, startX + iconLayout.getAdvance() + gap, numberBaseline);
    }

    /**
     * Tiles one table per teacher or class on a grid of across × down slots per page, with up to
     * 16 tables on a page.
     */
    private static void drawIndividualPdfPages(
            Document document,
            PdfWriter writer,
            PrintData data,
            Options options,
            EntityKind kind
    ) {
        List<EntityRecord> entities = kind == EntityKind.TEACHER ? data.teachers : data.classes;
        int across = clamp(options.tablesAcross, 1, 4);
        int down = clamp(options.tablesDown, 1, 4);
        int perPage = Math.max(1, across * down);

        int[] size = pagePixelSize(options.orientation);
        int pageW = size[0];
        int pageH = size[1];

        // With no entities, a blank white page is still stamped, so the document ends with one
        // page rather than none.
        if (entities.isEmpty()) {
            PageGraphics ignored = createPageGraphics(writer, options.orientation);
            if (ignored != null) {
                ignored.close();
            }
            return;
        }

        boolean firstPage = true;
        for (int offset = 0; offset < entities.size(); offset += perPage) {
            if (!firstPage) {
                document.newPage();
            }
            firstPage = false;
            try (PageGraphics page = createPageGraphics(writer, options.orientation)) {
                Graphics2D g = page.graphics;
                int margin = px(9);
                int gap = px(7);
                // Slots share the space left after the margins and gaps. For example, portrait is
                // 1488 px wide with a 23 px margin and an 18 px gap, so two across gives slots
                // (1488 − 46 − 18) / 2 = 712 px wide.
                float slotW = (pageW - margin * 2f - gap * (across - 1)) / across;
                float slotH = (pageH - margin * 2f - gap * (down - 1)) / down;

                // Slots fill from the top right, going left.
                for (int local = 0; local < perPage && offset + local < entities.size(); local++) {
                    // Slots fill the top row from the right before moving down. With across = 2,
                    // local 0 is the right slot, local 1 the left slot, and local 2 starts the
                    // second row on the right.
                    int row = local / across;
                    int colFromRight = local % across;
                    int col = across - 1 - colFromRight;
                    float sx = margin + col * (slotW + gap);
                    float sy = margin + row * (slotH + gap);
                    drawIndividualTable(g, data, options, kind, entities.get(offset + local), sx, sy, slotW, slotH);
                }
            }
        }
    }

    /**
     * Draws one entity's week: a title band, a header row of period numbers and times, one row per
     * day with the day column at the right, and the school name in grey at the bottom right.
     */
    private static void drawIndividualTable(
            Graphics2D g,
            PrintData data,
            Options options,
            EntityKind kind,
            EntityRecord entity,
            float x,
            float y,
            float width,
            float height
    ) {
        int dayCount = data.days.size();
        int periodCount = data.periods.size();
        if (dayCount == 0 || periodCount == 0) {
            return;
        }

        float titleH = Math.max(px(14), height * 0.082f);
        float schoolH = Math.max(px(8), height * 0.026f);
        float tableY = y + titleH;
        float tableH = height - titleH - schoolH;
        float headerH = Math.max(px(18), tableH * 0.105f);
        float dayW = Math.max(px(33), width * 0.090f);
        // Periods share the width left of the day column equally, and days share the body height
        // equally.
        float periodW = (width - dayW) / periodCount;
        float rowH = (tableH - headerH) / dayCount;

        float titlePt = kind == EntityKind.TEACHER ? options.individualTeacherTitleFontPt : options.individualClassTitleFontPt;
        drawCentered(g, data.entityText(kind, entity.id, entity.name, true), boldFont(adaptPt(titlePt, titleH)),
                x, y, width, titleH, Color.BLACK);

        String school = safe(data.school.schoolName);
        if (!school.isBlank()) {
            drawRight(g, school, regularFont(adaptPt(5.8f, schoolH)), x + width, y + height - schoolH,
                    width * 0.48f, schoolH, new Color(75, 75, 75));
        }

        // The stroke is reset for each table because the previous table on the same page ends with
        // the thicker day-separator stroke.
        setGridStroke(g, width);
        float dayX = x + width - dayW;
        fillCell(g, dayX, tableY, dayW, headerH, Color.WHITE);
        drawCellBorder(g, dayX, tableY, dayW, headerH);

        for (int p = 1; p <= periodCount; p++) {
            // Period p sits p columns left of the day column, so period 1 touches it.
            float cellX = x + width - dayW - p * periodW;
            fillCell(g, cellX, tableY, periodW, headerH, Color.WHITE);
            drawCellBorder(g, cellX, tableY, periodW, headerH);
            PeriodRecord period = data.periods.get(p - 1);
            String number = shortPeriod(period, p);
            String time = timeRange(period);
            drawHeaderLines(g, number, time, cellX, tableY, periodW, headerH);
        }

        for (int d = 0; d < dayCount; d++) {
            DaySetting day = data.days.get(d);
            float rowY = tableY + headerH + d * rowH;
            fillCell(g, dayX, rowY, dayW, rowH, Color.WHITE);
            drawCellBorder(g, dayX, rowY, dayW, rowH);
            drawCentered(g, day.dayName, boldFont(adaptPt(8.2f, rowH)), dayX, rowY, dayW, rowH, Color.BLACK);

            for (int p = 1; p <= periodCount; p++) {
                ScheduleEntry entry = data.entryFor(kind, entity.id, day.dayName, p);
                Unit unit = entry == null ? null : data.unitAt(entry.teacherId, day.dayName, p);
                // A double start needs a following period on the grid. A start on the last period
                // falls through and is drawn as a single cell.
                boolean doubleStart = unit != null && unit.size == 2 && p == unit.startPeriod && p + 1 <= periodCount;
                boolean doubleSecond = unit != null && unit.size == 2 && p == unit.startPeriod + 1;

                if (doubleStart) {
                    // The merged cell begins at period p + 1's left edge and is two columns wide,
                    // which ends at period p's right edge. With p = 3, it covers the places of
                    // periods 4 and 3.
                    float cellX = x + width - dayW - (p + 1) * periodW;
                    float mergedW = periodW * 2;
                    fillCell(g, cellX, rowY, mergedW, rowH, Color.WHITE);
                    drawCellBorder(g, cellX, rowY, mergedW, rowH);
                    drawLessonContent(g, data, options, kind, entry, cellX, rowY, mergedW, rowH);
                    // Advancing p here skips the second half, which the merged cell already
                    // covered.
                    p++;
                    continue;
                }
                // A second half reached here is left undrawn, since its area normally belongs to
                // the merged cell of its first half.
                if (doubleSecond) {
                    continue;
                }

                float cellX = x + width - dayW - p * periodW;
                fillCell(g, cellX, rowY, periodW, rowH, Color.WHITE);
                drawCellBorder(g, cellX, rowY, periodW, rowH);

                if (entry != null) {
                    drawLessonContent(g, data, options, kind, entry, cellX, rowY, periodW, rowH);
                } else if (kind == EntityKind.TEACHER) {
                    WaitingAssignment waiting = data.waitingForTeacher(entity.id, day.dayName, p);
                    if (waiting != null) {
                        drawWaitingContent(g, data, waiting, options.individualTeacherWaitingFontPt, cellX, rowY, periodW, rowH);
                    }
                }
            }
        }

        // Heavy horizontal rules go between days only. The outer border comes from the cell
        // borders.
        if (dayCount > 1) {
            for (int d = 1; d < dayCount; d++) {
                float separatorY = tableY + headerH + d * rowH;
                drawDaySeparator(g, x, separatorY, x + width, separatorY);
            }
        }
    }

    /**
     * Fills a lesson cell with two stacked lines: class over subject for teachers, and subject
     * over teacher for classes. Each line has its own point size from Options.
     */
    private static void drawLessonContent(
            Graphics2D g,
            PrintData data,
            Options options,
            EntityKind kind,
            ScheduleEntry entry,
            float x,
            float y,
            float w,
            float h
    ) {
        if (entry == null) {
            return;
        }

        if (kind == EntityKind.TEACHER) {
            String classText = data.entityText(EntityKind.CLASS, entry.classId, entry.className, false);
            String subjectText = data.entityText(EntityKind.SUBJECT, entry.subjectId, entry.subjectName, false);
            drawTwoLines(g, classText, options.individualTeacherClassFontPt, subjectText, options.individualTeacherSubjectFontPt,
                    x, y, w, h);
        } else {
            String subjectText = data.entityText(EntityKind.SUBJECT, entry.subjectId, entry.subjectName, false);
            String teacherText = data.entityText(EntityKind.TEACHER, entry.teacherId, entry.teacherName, false);
            drawTwoLines(g, subjectText, options.individualClassSubjectFontPt, teacherText, options.individualClassTeacherFontPt,
                    x, y, w, h);
        }
    }

    /**
     * Splits the cell into equal top and bottom halves. Each half adapts its font to its own
     * height, and null text becomes blank, which drawCentered skips.
     */
    private static void drawTwoLines(
            Graphics2D g,
            String first,
            float firstPt,
            String second,
            float secondPt,
            float x,
            float y,
            float w,
            float h
    ) {
        float topH = h * 0.50f;
        drawCentered(g, safe(first), regularFont(adaptPt(firstPt, topH)), x, y, w, topH, Color.BLACK);
        drawCentered(g, safe(second), regularFont(adaptPt(secondPt, h - topH)), x, y + topH, w, h - topH, Color.BLACK);
    }

    /**
     * Puts the period number in the top 48% and the time in the rest. A start and end time joined
     * by a newline become two smaller lines inside the lower area.
     */
    private static void drawHeaderLines(Graphics2D g, String number, String time, float x, float y, float w, float h) {
        if (time == null || time.isBlank()) {
            drawCentered(g, number, boldFont(adaptPt(7.5f, h)), x, y, w, h, Color.BLACK);
            return;
        }
        float topH = h * 0.48f;
        drawCentered(g, number, boldFont(adaptPt(7.0f, h)), x, y, w, topH, Color.BLACK);
        drawCentered(g, time, regularFont(adaptPt(4.7f, h)), x, y + topH, w, h - topH, Color.BLACK);
    }

    private static String shortPeriod(PeriodRecord period, int index) {
        String value = period == null ? "" : safe(period.shortName);
        // A blank short name falls back to the position number, so a header cell is never left
        // empty.
        return value.isBlank() ? displayDigits(String.valueOf(index)) : value;
    }

    private static String timeRange(PeriodRecord period) {
        if (period == null) {
            return "";
        }
        String start = safe(period.start);
        String end = safe(period.end);
        if (start.isBlank() && end.isBlank()) {
            return "";
        }
        if (start.isBlank()) {
            return end;
        }
        if (end.isBlank()) {
            return start;
        }
        // Start and end are joined by a newline so that drawCentered stacks them. When only one of
        // them is set, only that one is returned.
        return start + "\n" + end;
    }

    /**
     * Turns on antialiasing and pure stroke control. This matters because all drawing is later
     * scaled down by about 0.4 into points.
     */
    private static Graphics2D prepareGraphics(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        return g;
    }

    private static void setGridStroke(Graphics2D g, float width) {
        // The grid is slightly heavier on wide tables. Anything wider than px(700) = 1750 px, such
        // as a full landscape page, uses 1.45 px instead of 1.15 px.
        float stroke = width > px(700) ? 1.45f : 1.15f;
        g.setStroke(new BasicStroke(stroke));
        g.setColor(Color.BLACK);
    }

    private static void fillCell(Graphics2D g, float x, float y, float w, float h, Color color) {
        g.setColor(color == null ? Color.WHITE : color);
        // Negative widths or heights are clamped to zero, so degenerate layouts draw nothing
        // instead of a flipped rectangle.
        g.fill(new Rectangle2D.Float(x, y, Math.max(0, w), Math.max(0, h)));
    }

    private static void drawCellBorder(Graphics2D g, float x, float y, float w, float h) {
        g.setColor(Color.BLACK);
        g.draw(new Rectangle2D.Float(x, y, Math.max(0, w), Math.max(0, h)));
    }

    private static void drawDaySeparator(Graphics2D g, float x1, float y1, float x2, float y2) {
        g.setColor(Color.BLACK);
        // The stroke is left set to the separator width. Code that draws grid lines afterwards
        // must call setGridStroke again.
        g.setStroke(new BasicStroke((float) (DAY_SEPARATOR_PT * PX_PER_PT), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        g.draw(new Line2D.Float(x1, y1, x2, y2));
    }

    /**
     * Centres each newline-separated line in an equal horizontal band of h. Lines are fitted,
     * measured and drawn one by one, and a blank line still takes its band.
     */
    private static void drawCentered(Graphics2D g, String text, Font font, float x, float y, float w, float h, Color color) {
        if (text == null || text.isBlank() || w <= 0 || h <= 0) {
            return;
        }
        // The limit -1 keeps trailing empty strings, so the line count, and therefore each band's
        // height, matches the text exactly.
        String[] lines = text.split("\\n", -1);
        float lineArea = h / Math.max(1, lines.length);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.isBlank()) {
                continue;
            }
            // Text starting with the hourglass, as entityText returns for waiting classes, is
            // drawn with a separate icon font and the rest as the label.
            if (line.startsWith("⏳")) {
                String remainder = line.substring("⏳".length()).trim();
                drawCenteredWaitingLabel(g, remainder, font, x, y + i * lineArea, w, lineArea, color);
                continue;
            }

            // Fits the line to the width less px(2) = 5 px of padding and to 88% of its band, with
            // 3 px as the smallest target.
            Font fitted = fitFont(g, line, font, Math.max(3f, w - px(2)), Math.max(3f, lineArea * 0.88f));
            TextLayout layout = textLayout(g, line, fitted);
            Rectangle2D b = layout.getBounds();
            float dx = x + (w - layout.getAdvance()) / 2f;
            // Vertical centring uses ink bounds rather than ascent and descent, so short Arabic
            // words and digits sit visually centred.
            float baseline = y + i * lineArea + (lineArea - (float) b.getHeight()) / 2f - (float) b.getY();
            g.setColor(color == null ? Color.BLACK : color);
            layout.draw(g, dx, baseline);
        }
    }

    /**
     * Draws the hourglass followed by an optional label, both centred as one group. The icon is
     * fitted to at most 28% of the width, and the label gets what remains.
     */
    private static void drawCenteredWaitingLabel(Graphics2D g, String text, Font textFont, float x, float y, float w, float h, Color color) {
        if (w <= 0 || h <= 0) {
            return;
        }

        String label = safe(text);
        // The text font's size is in pixels, while waitingIconFont expects points, so it is
        // converted back here, with 5 pt as the minimum.
        float iconPoints = Math.max(5f, pxToPt(textFont.getSize2D()));
        Font iconFont = fitFont(g, "⏳", waitingIconFont(iconPoints), Math.max(3f, w * 0.28f), Math.max(3f, h * 0.78f));
        TextLayout iconLayout = textLayout(g, "⏳", iconFont);

        // The gap is at most px(1.2) = 3 px or 5% of the width, and it is dropped when there is no
        // label.
        float gap = label.isBlank() ? 0f : Math.max(1f, Math.min(px(1.2), w * 0.05f));
        float remaining = Math.max(3f, w - iconLayout.getAdvance() - gap - px(2));
        Font fittedText = label.isBlank() ? textFont : fitFont(g, label, textFont, remaining, Math.max(3f, h * 0.88f));
        TextLayout textLayout = label.isBlank() ? null : textLayout(g, label, fittedText);

        float textAdvance = textLayout == null ? 0f : textLayout.getAdvance();
        float totalW = iconLayout.getAdvance() + gap + textAdvance;
        float startX = x + (w - totalW) / 2f;

        Rectangle2D ib = iconLayout.getBounds();
        float iconBaseline = y + (h - (float) ib.getHeight()) / 2f - (float) ib.getY();
        g.setColor(color == null ? Color.BLACK : color);
        iconLayout.draw(g, startX, iconBaseline);

        if (textLayout != null) {
            Rectangle2D tb = textLayout.getBounds();
            float textBaseline = y + (h - (float) tb.getHeight()) / 2f - (float) tb.getY();
            textLayout.draw(g, startX + iconLayout.getAdvance() + gap, textBaseline);
        }
    }

    /**
     * Draws text so that its right end is at right, vertically centred in h, after shrinking it to
     * fit maxW by h.
     */
    private static void drawRight(Graphics2D g, String text, Font font, float right, float y, float maxW, float h, Color color) {
        if (text == null || text.isBlank()) {
            return;
        }
        Font fitted = fitFont(g, text, font, maxW, h);
        TextLayout layout = textLayout(g, text, fitted);
        Rectangle2D b = layout.getBounds();
        float baseline = y + (h - (float) b.getHeight()) / 2f - (float) b.getY();
        g.setColor(color == null ? Color.BLACK : color);
        layout.draw(g, right - layout.getAdvance(), baseline);
    }

    // Shrinks the font until the text fits, but never below 4.5 pt.
    private static Font fitFont(Graphics2D g, String text, Font font, float maxW, float maxH) {
        // Works in pixels: 11.25 px is 4.5 pt at 2.5 px per pt. A font at or below that size is
        // returned without being measured. After the last 0.45 px step, the font is returned even
        // if it still does not fit.
        float size = font.getSize2D();
        Font current = font;
        while (size > 11.25f) {
            TextLayout layout = textLayout(g, text, current);
            Rectangle2D b = layout.getBounds();
            if (layout.getAdvance() <= maxW && b.getHeight() <= maxH) {
                return current;
            }
            size -= 0.45f;
            current = current.deriveFont(size);
        }
        return current;
    }

    private static TextLayout textLayout(Graphics2D g, String text, Font font) {
        AttributedString attributed = new AttributedString(text == null ? "" : text);
        attributed.addAttribute(TextAttribute.FONT, font);
        // Any Arabic character makes the whole run right-to-left, so mixed Arabic text with digits
        // lays out in reading order.
        if (containsArabic(text)) {
            attributed.addAttribute(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_RTL);
        }
        FontRenderContext frc = g.getFontRenderContext();
        return new TextLayout(attributed.getIterator(), frc);
    }

    /**
     * Checks the base Arabic block and both presentation-form blocks. Other scripts, such as Latin
     * letters or digits alone, leave the run left-to-right.
     */
    private static boolean containsArabic(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(text.charAt(i));
            if (block == Character.UnicodeBlock.ARABIC
                    || block == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A
                    || block == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts points to the pixel grid: 7 pt becomes a font of 17.5 px.
     */
    private static Font regularFont(float points) {
        ensureFonts();
        return regularBase.deriveFont((float) (points * PX_PER_PT));
    }

    private static Font boldFont(float points) {
        ensureFonts();
        return boldBase.deriveFont((float) (points * PX_PER_PT));
    }

    /**
     * Finds a font that has the hourglass glyph. It tries two named system fonts, then the logical
     * Dialog font, and finally falls back to the Cairo regular font at the same size.
     */
    private static Font waitingIconFont(float points) {
        float size = (float) (points * PX_PER_PT);
        Font emoji = new Font("Segoe UI Emoji", Font.PLAIN, Math.max(1, Math.round(size))).deriveFont(size);
        if (emoji.canDisplay('⏳')) {
            return emoji;
        }
        Font symbol = new Font("Segoe UI Symbol", Font.PLAIN, Math.max(1, Math.round(size))).deriveFont(size);
        if (symbol.canDisplay('⏳')) {
            return symbol;
        }
        Font dialog = new Font(Font.DIALOG, Font.PLAIN, Math.max(1, Math.round(size))).deriveFont(size);
        if (dialog.canDisplay('⏳')) {
            return dialog;
        }
        return regularFont(points);
    }

    /**
     * Synchronised so that concurrent exports load the pair once. Both fields are set together,
     * and the early return needs both to be present.
     */
    private static synchronized void ensureFonts() {
        if (regularBase != null && boldBase != null) {
            return;
        }
        regularBase = loadFontResource("/fonts/Cairo-Regular.ttf", Font.PLAIN);
        boldBase = loadFontResource("/fonts/Cairo-Bold.ttf", Font.BOLD);
    }

    /**
     * Reads a bundled TrueType font from the classpath. A missing resource or any load error gives
     * a plain sans-serif font in the requested style instead.
     */
    private static Font loadFontResource(String path, int fallbackStyle) {
        try (InputStream in = TimetablePdfExporter.class.getResourceAsStream(path)) {
            if (in != null) {
                return Font.createFont(Font.TRUETYPE_FONT, in);
            }
        } catch (Exception ignored) {
        }
        return new Font(Font.SANS_SERIF, fallbackStyle, 12);
    }

    /**
     * Caps the preferred size at 48% of the available height, with px(5) = 13 px as the least
     * height considered, and never goes below 4.5 pt. A 40 px row allows 19.2 px, which is 7.68
     * pt, so 7 pt stays. A 20 px row caps it at 5.2 pt.
     */
    private static float adaptPt(float preferred, float availablePx) {
        float maxPt = pxToPt(Math.max(px(5), availablePx * 0.48f));
        return Math.max(4.5f, Math.min(preferred, maxPt));
    }

    private static int px(double points) {
        // Rounds to whole pixels. px(4.5) gives round(11.25) = 11, and px(12.5) gives 31.25, which
        // rounds to 31.
        return (int) Math.round(points * PX_PER_PT);
    }

    private static float pxToPt(float px) {
        return (float) (px / PX_PER_PT);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String compact(EntityRecord entity) {
        if (entity == null) {
            return "";
        }
        String shortName = safe(entity.shortName);
        return shortName.isBlank() ? safe(entity.name) : shortName;
    }

    /**
     * Turns null into an empty string and trims, so every caller can test isBlank without a null
     * check.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    private static String displayDigits(String value) {
        return toArabicDigitsForDisplay(value == null ? "" : value);
    }

    /**
     * Pixel canvas for a page. In landscape, 841.89 × 2.5 rounds to 2105 and 595.276 × 2.5 rounds
     * to 1488, which gives 2105 × 1488 px.
     */
    private static int[] pagePixelSize(PageOrientation orientation) {
        float wPt = orientation == PageOrientation.LANDSCAPE ? A4_HEIGHT_PT : A4_WIDTH_PT;
        float hPt = orientation == PageOrientation.LANDSCAPE ? A4_WIDTH_PT : A4_HEIGHT_PT;
        return new int[]{
                (int) Math.round(wPt * PX_PER_PT),
                (int) Math.round(hPt * PX_PER_PT)
        };
    }

    private static Rectangle pdfPageSize(PageOrientation orientation) {
        float wPt = orientation == PageOrientation.LANDSCAPE ? A4_HEIGHT_PT : A4_WIDTH_PT;
        float hPt = orientation == PageOrientation.LANDSCAPE ? A4_WIDTH_PT : A4_HEIGHT_PT;
        return new Rectangle(wPt, hPt);
    }

    // Pages are drawn in pixels on a template, then scaled down to points when the page is closed.
    private static PageGraphics createPageGraphics(PdfWriter writer, PageOrientation orientation) {
        // The template's pixel-sized coordinate space is scaled back to the page, so pixel drawing
        // lands on A4 points.
        Rectangle page = pdfPageSize(orientation);
        int[] size = pagePixelSize(orientation);
        PdfContentByte canvas = writer.getDirectContent();
        PdfTemplate template = canvas.createTemplate(size[0], size[1]);
        // The shapes variant of PdfGraphics2D draws text as vector outlines, so the Java fonts
        // used here do not need embedding in the PDF.
        Graphics2D g = template.createGraphicsShapes(size[0], size[1]);
        prepareGraphics(g);
        g.setColor(Color.WHITE);
        // The template is painted white first, so every page, including an empty one, has a solid
        // background.
        g.fillRect(0, 0, size[0], size[1]);
        // Scale factors of points per pixel, about 841.89 / 2105 ≈ 0.4. Rounding the pixel size
        // makes them differ very slightly from 1 / 2.5.
        double scaleX = page.getWidth() / size[0];
        double scaleY = page.getHeight() / size[1];
        return new PageGraphics(canvas, template, g, scaleX, scaleY);
    }

    /**
     * Owns one page's drawing surface until close stamps it onto the current PDF page. It must be
     * closed before document.newPage, or the drawing lands on the wrong page.
     */
    private static final class PageGraphics implements AutoCloseable {
        final PdfContentByte canvas;
        final PdfTemplate template;
        final Graphics2D graphics;
        final double scaleX;
        final double scaleY;
        boolean closed;

        PageGraphics(PdfContentByte canvas, PdfTemplate template, Graphics2D graphics, double scaleX, double scaleY) {
            this.canvas = canvas;
            this.template = template;
            this.graphics = graphics;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }

        /**
         * Runs only once, so an explicit close and the try-with-resources close do not stamp the
         * template twice.
         */
        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            // The graphics are disposed before the template is added, because PdfGraphics2D writes
            // its buffered content into the template on dispose.
            graphics.dispose();
            // Places the template at the page origin with a pure scale matrix, with no rotation or
            // offset.
            canvas.addTemplate(template, scaleX, 0, 0, scaleY, 0, 0);
        }
    }

    /**
     * Snapshot of everything the drawers read. It holds the raw lists, id-to-record maps, and
     * per-slot lookups keyed by the slot helpers, so drawing makes no further database calls.
     */
    private static final class PrintData {
        final SchoolSettings school;
        final List<DaySetting> days;
        final List<PeriodRecord> periods;
        final List<EntityRecord> teachers;
        final List<EntityRecord> subjects;
        final List<EntityRecord> classes;
        final Map<Long, EntityRecord> teacherById;
        final Map<Long, EntityRecord> subjectById;
        final Map<Long, EntityRecord> classById;
        final Map<String, ScheduleEntry> teacherSlots;
        final Map<String, ScheduleEntry> classSlots;
        final Map<String, Unit> unitByTeacherSlot;
        final Map<String, WaitingAssignment> waitingByTeacherSlot;
        final WaitingSettings waitingSettings;
        final Map<Long, Integer> waitingClassLevels;
        final Map<Long, Integer> teacherAssignedCount;
        final Map<Long, Integer> teacherWaitingCount;
        final Map<String, List<String>> generalWaitingNamesBySlot;

        /**
         * Stores the maps as given. load is the only caller and builds them all.
         */
        private PrintData(
                SchoolSettings school,
                List<DaySetting> days,
                List<PeriodRecord> periods,
                List<EntityRecord> teachers,
                List<EntityRecord> subjects,
                List<EntityRecord> classes,
                Map<Long, EntityRecord> teacherById,
                Map<Long, EntityRecord> subjectById,
                Map<Long, EntityRecord> classById,
                Map<String, ScheduleEntry> teacherSlots,
                Map<String, ScheduleEntry> classSlots,
                Map<String, Unit> unitByTeacherSlot,
                Map<String, WaitingAssignment> waitingByTeacherSlot,
                WaitingSettings waitingSettings,
                Map<Long, Integer> waitingClassLevels,
                Map<Long, Integer> teacherAssignedCount,
                Map<Long, Integer> teacherWaitingCount,
                Map<String, List<String>> generalWaitingNamesBySlot
        ) {
            this.school = school;
            this.days = days;
            this.periods = periods;
            this.teachers = teachers;
            this.subjects = subjects;
            this.classes = classes;
            this.teacherById = teacherById;
            this.subjectById = subjectById;
            this.classById = classById;
            this.teacherSlots = teacherSlots;
            this.classSlots = classSlots;
            this.unitByTeacherSlot = unitByTeacherSlot;
            this.waitingByTeacherSlot = waitingByTeacherSlot;
            this.waitingSettings = waitingSettings;
            this.waitingClassLevels = waitingClassLevels;
            this.teacherAssignedCount = teacherAssignedCount;
            this.teacherWaitingCount = teacherWaitingCount;
            this.generalWaitingNamesBySlot = generalWaitingNamesBySlot;
        }

        /**
         * Reads settings, enabled days and periods, entities, schedule, double lessons and waiting
         * data once, then derives the lookup maps and per-teacher counts.
         */
        static PrintData load() {
            SchoolSettings school = ProjectDatabase.loadSchoolSettings();
            List<DaySetting> days = ProjectDatabase.loadDays(true);
            List<PeriodRecord> periods = ProjectDatabase.loadPeriods(true);
            List<EntityRecord> teachers = ProjectDatabase.loadEntities(EntityKind.TEACHER);
            List<EntityRecord> subjects = ProjectDatabase.loadEntities(EntityKind.SUBJECT);
            List<EntityRecord> classes = ProjectDatabase.loadEntities(EntityKind.CLASS);
            Map<Long, EntityRecord> teacherById = index(teachers);
            Map<Long, EntityRecord> subjectById = index(subjects);
            Map<Long, EntityRecord> classById = index(classes);
            List<ScheduleEntry> scheduleEntries = ProjectDatabase.loadSchedule();

            Map<String, ScheduleEntry> teacherSlots = new HashMap<>();
            Map<String, ScheduleEntry> classSlots = new HashMap<>();
            Map<Long, Integer> teacherCount = new HashMap<>();
            // One entry is indexed under both its teacher's slot and its class's slot. Two entries
            // with the same key keep the last one read.
            for (ScheduleEntry e : scheduleEntries) {
                teacherSlots.put(slot(e.teacherId, e.dayName, e.periodIndex), e);
                classSlots.put(slot(e.classId, e.dayName, e.periodIndex), e);
                teacherCount.merge(e.teacherId, 1, Integer::sum);
            }

            // Double lessons are indexed under both of their periods.
            Map<String, Unit> units = new HashMap<>();
            ManualScheduleEditor editor = new ManualScheduleEditor();
            for (Unit unit : editor.getUnits()) {
                if (unit.size != 2) {
                    continue;
                }
                // Keying both periods of a double lesson lets unitAt find the unit from either
                // half, which both table drawers rely on to merge cells.
                units.put(slot(unit.teacherId, unit.dayName, unit.startPeriod), unit);
                units.put(slot(unit.teacherId, unit.dayName, unit.startPeriod + 1), unit);
            }

            List<WaitingAssignment> waitingAssignments = ProjectDatabase.loadWaitingAssignments();
            Map<String, WaitingAssignment> waitingSlots = new HashMap<>();
            Map<Long, Integer> waitingCount = new HashMap<>();
            for (WaitingAssignment waiting : waitingAssignments) {
                // Waiting duties are keyed by teacher slot like lessons. waitingCount feeds the
                // count column of the general teachers table.
                waitingSlots.put(slot(waiting.teacherId, waiting.dayName, waiting.periodIndex), waiting);
                waitingCount.merge(waiting.teacherId, 1, Integer::sum);
            }
            WaitingSettings waitingSettings = ProjectDatabase.loadWaitingSettings();
            Map<Long, Integer> waitingClassLevels = ProjectDatabase.loadWaitingTimetableClassLevels();
            Map<String, List<String>> generalWaitingNames = buildGeneralWaitingNames(
                    days,
                    periods,
                    teachers,
                    subjects,
                    teacherById,
                    scheduleEntries,
                    waitingAssignments
            );

            return new PrintData(
                    school,
                    days,
                    periods,
                    teachers,
                    subjects,
                    classes,
                    teacherById,
                    subjectById,
                    classById,
                    teacherSlots,
                    classSlots,
                    units,
                    waitingSlots,
                    waitingSettings,
                    waitingClassLevels,
                    teacherCount,
                    waitingCount,
                    generalWaitingNames
            );
        }

        /**
         * True when any slot got a name, either from recorded waiting assignments or from lessons
         * of a detected waiting subject.
         */
        boolean hasGeneralWaitingData() {
            return !generalWaitingNamesBySlot.isEmpty();
        }

        String generalWaitingNames(String day, int period) {
            List<String> names = generalWaitingNamesBySlot.get(waitingSlot(day, period));
            // Names in a slot keep first-seen order and are joined by newlines for stacked
            // display.
            return names == null || names.isEmpty() ? "" : String.join("\n", names);
        }

        // Uses recorded waiting assignments; without any, falls back to lessons of a detected waiting subject.
        private static Map<String, List<String>> buildGeneralWaitingNames(
                List<DaySetting> days,
                List<PeriodRecord> periods,
                List<EntityRecord> teachers,
                List<EntityRecord> subjects,
                Map<Long, EntityRecord> teacherById,
                List<ScheduleEntry> scheduleEntries,
                List<WaitingAssignment> waitingAssignments
        ) {
            // The LinkedHashSet per slot drops repeated names. The LinkedHashMap keeps slots in
            // the order they are first met.
            Map<String, LinkedHashSet<String>> collected = new LinkedHashMap<>();
            if (waitingAssignments != null && !waitingAssignments.isEmpty()) {
                for (WaitingAssignment waiting : waitingAssignments) {
                    EntityRecord teacher = teacherById.get(waiting.teacherId);
                    // Prefers the current teacher record's name and falls back to the name stored
                    // on the assignment.
                    String name = teacher == null ? safe(waiting.teacherName) : safe(teacher.name);
                    addWaitingName(collected, waiting.dayName, waiting.periodIndex, name);
                }
                return freezeWaitingNames(collected);
            }

            // Reached only when no waiting assignments are recorded. When no subject qualifies,
            // the grid has no data and export refuses the waiting table.
            Long waitingSubjectId = detectWaitingSubjectId(days, periods, teachers, subjects);
            if (waitingSubjectId == null) {
                return Map.of();
            }

            for (ScheduleEntry entry : scheduleEntries) {
                if (entry.subjectId != waitingSubjectId) {
                    continue;
                }
                // Unlike the branch above, the name stored on the lesson comes first here, and the
                // teacher record is used only when that name is blank.
                String name = safe(entry.teacherName);
                if (name.isBlank()) {
                    EntityRecord teacher = teacherById.get(entry.teacherId);
                    name = teacher == null ? "" : safe(teacher.name);
                }
                addWaitingName(collected, entry.dayName, entry.periodIndex, name);
            }
            return freezeWaitingNames(collected);
        }

        // Prefers a subject named as waiting; otherwise picks a heavily and widely assigned non-activity subject.
        private static Long detectWaitingSubjectId(
                List<DaySetting> days,
                List<PeriodRecord> periods,
                List<EntityRecord> teachers,
                List<EntityRecord> subjects
        ) {
            Map<Long, Integer> weeklyBySubject = new HashMap<>();
            Map<Long, Set<Long>> teachersBySubject = new HashMap<>();
            // Sums weekly units per subject, counting negative units as zero, and collects the
            // distinct teachers assigned to each subject across all assignments.
            for (AssignmentRecord assignment : ProjectDatabase.loadAssignments(null)) {
                weeklyBySubject.merge(assignment.subjectId, Math.max(0, assignment.weeklyUnits), Integer::sum);
                teachersBySubject.computeIfAbsent(assignment.subjectId, key -> new LinkedHashSet<>())
                        .add(assignment.teacherId);
            }

            // Among subjects whose name or short name, with spaces removed, is one of the waiting
            // names, the one with the most weekly units wins. Starting at -1 means even a named
            // subject with 0 units is chosen, and a tie keeps the earlier subject.
            Long named = null;
            int namedWeekly = -1;
            for (EntityRecord subject : subjects) {
                String full = normalizedSubjectName(subject.name);
                String shortName = normalizedSubjectName(subject.shortName);
                if (!isWaitingSubjectName(full) && !isWaitingSubjectName(shortName)) {
                    continue;
                }
                int weekly = weeklyBySubject.getOrDefault(subject.id, 0);
                if (weekly > namedWeekly) {
                    namedWeekly = weekly;
                    named = subject.id;
                }
            }
            if (named != null) {
                return named;
            }

            // The highest weekly load among activity subjects sets a bar that a detected waiting
            // subject must exceed.
            int activityWeekly = 0;
            for (EntityRecord subject : subjects) {
                if (isActivitySubjectName(normalizedSubjectName(subject.name))
                        || isActivitySubjectName(normalizedSubjectName(subject.shortName))) {
                    activityWeekly = Math.max(activityWeekly, weeklyBySubject.getOrDefault(subject.id, 0));
                }
            }

            // With 5 days × 7 periods there are 35 slots, so a candidate needs at least 70 weekly
            // units. With 20 teachers, broad means at least 10 teachers. Concentrated means at
            // least 24.5 units per teacher, so 80 units over 3 teachers (26.7 each) qualifies.
            int enabledSlots = Math.max(1, days.size() * periods.size());
            int minimumWaitingWeekly = enabledSlots * 2;
            int totalTeachers = Math.max(1, teachers.size());
            Long best = null;
            int bestWeekly = -1;
            for (EntityRecord subject : subjects) {
                String full = normalizedSubjectName(subject.name);
                String shortName = normalizedSubjectName(subject.shortName);
                if (isActivitySubjectName(full) || isActivitySubjectName(shortName)) {
                    continue;
                }

                int weekly = weeklyBySubject.getOrDefault(subject.id, 0);
                if (weekly < minimumWaitingWeekly || weekly <= activityWeekly) {
                    continue;
                }

                int assignedTeachers = teachersBySubject.getOrDefault(subject.id, Set.of()).size();
                double averagePerTeacher = assignedTeachers == 0 ? 0.0 : weekly / (double) assignedTeachers;
                // (totalTeachers + 1) / 2 is half the staff rounded up, and at least 2 teachers
                // are always required.
                boolean broadAssignment = assignedTeachers >= Math.max(2, (totalTeachers + 1) / 2);
                boolean concentratedWaitingLoad = averagePerTeacher >= enabledSlots * 0.70;
                if (!broadAssignment && !concentratedWaitingLoad) {
                    continue;
                }

                // The heaviest qualifying subject wins, and a tie keeps the earlier subject in the
                // list.
                if (weekly > bestWeekly) {
                    bestWeekly = weekly;
                    best = subject.id;
                }
            }
            return best;
        }

        private static boolean isWaitingSubjectName(String value) {
            return "انتظار".equals(value)
                    || "الانتظار".equals(value)
                    || "احتياط".equals(value)
                    || "الاحتياط".equals(value);
        }

        private static boolean isActivitySubjectName(String value) {
            return "نشاط".equals(value) || "النشاط".equals(value);
        }

        /**
         * Removes all whitespace, not only the ends, so spaced variants of a name still match the
         * fixed lists exactly.
         */
        private static String normalizedSubjectName(String value) {
            return safe(value).replaceAll("\\s+", "");
        }

        /**
         * Blank names are dropped, so a slot key appears only when at least one real name was
         * added.
         */
        private static void addWaitingName(Map<String, LinkedHashSet<String>> collected, String day, int period, String name) {
            if (name == null || name.isBlank()) {
                return;
            }
            collected.computeIfAbsent(waitingSlot(day, period), key -> new LinkedHashSet<>()).add(name.trim());
        }

        /**
         * Copies each set into a list so that generalWaitingNames can join them in order.
         */
        private static Map<String, List<String>> freezeWaitingNames(Map<String, LinkedHashSet<String>> collected) {
            Map<String, List<String>> out = new LinkedHashMap<>();
            for (Map.Entry<String, LinkedHashSet<String>> entry : collected.entrySet()) {
                out.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            return out;
        }

        /**
         * The key has no teacher id and uses a trimmed day name, unlike slot. It groups all
         * teachers waiting in the same day and period.
         */
        private static String waitingSlot(String day, int period) {
            return safe(day) + "|" + period;
        }

        /**
         * CLASS looks up the class slots, and every other kind falls back to the teacher slots.
         */
        ScheduleEntry entryFor(EntityKind kind, long id, String day, int period) {
            if (kind == EntityKind.CLASS) {
                return classSlots.get(slot(id, day, period));
            }
            return teacherSlots.get(slot(id, day, period));
        }

        Unit unitAt(long teacherId, String day, int period) {
            return unitByTeacherSlot.get(slot(teacherId, day, period));
        }

        WaitingAssignment waitingForTeacher(long teacherId, String day, int period) {
            return waitingByTeacherSlot.get(slot(teacherId, day, period));
        }

        /**
         * Gives the full or short name from the current record. If the record is missing, it uses
         * the name stored on the schedule row. A blank short name falls back to the full name.
         */
        String entityText(EntityKind kind, long id, String fallback, boolean fullName) {
            Map<Long, EntityRecord> map = switch (kind) {
                case TEACHER -> teacherById;
                case SUBJECT -> subjectById;
                case CLASS -> classById;
            };
            EntityRecord entity = map.get(id);
            String text;
            if (entity == null) {
                text = safe(fallback);
            } else if (fullName) {
                text = safe(entity.name);
            } else {
                String shortName = safe(entity.shortName);
                text = shortName.isBlank() ? safe(entity.name) : shortName;
            }
            // With the icon setting on, a class that has a waiting level is shown as the hourglass
            // plus that level instead of its name, even for the full-name title of an individual
            // class table.
            if (kind == EntityKind.CLASS && waitingSettings != null && waitingSettings.useWaitingIcon && waitingClassLevels.containsKey(id)) {
                return "⏳" + displayDigits(String.valueOf(waitingClassLevels.get(id)));
            }
            return text;
        }

        /**
         * Map from id to record in list order. If two records share an id, the later one replaces
         * the earlier.
         */
        private static Map<Long, EntityRecord> index(List<EntityRecord> rows) {
            Map<Long, EntityRecord> out = new LinkedHashMap<>();
            for (EntityRecord row : rows) {
                out.put(row.id, row);
            }
            return out;
        }

        /**
         * The key joins id, raw day name and period, such as "12|day|3". Day names must match
         * exactly as stored, since they are not trimmed here.
         */
        private static String slot(long id, String day, int period) {
            return id + "|" + day + "|" + period;
        }
    }
}
