/*
 * Runs a project validation on a background thread, shows live per-stage progress in a column of
 * stage labels, and then fills a results table and three counters from the finished result.
 * initialize fills stageLabels, and its insertion order sets both the order in which stages are
 * styled and the order in which table rows are grouped. Every other method looks stages up by
 * those keys, so a stage string produced by SchedulerEngine gets a label and table rows only if it
 * matches a key exactly. runValidation disables the start button for the whole run, and the task's
 * success or failure handler enables it again. Progress callbacks reach the labels through
 * Platform.runLater.
 */
package controllers;

import helpers.SchedulerEngine;
import helpers.Terminology;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

public class ValidationController {
    @FXML private TableView<SchedulerEngine.ValidationItem> resultsTable;
    @FXML private TableColumn<SchedulerEngine.ValidationItem, String> statusColumn;
    @FXML private TableColumn<SchedulerEngine.ValidationItem, String> checkColumn;
    @FXML private TableColumn<SchedulerEngine.ValidationItem, String> elementColumn;
    @FXML private TableColumn<SchedulerEngine.ValidationItem, String> detailsColumn;
    @FXML private TableColumn<SchedulerEngine.ValidationItem, String> solutionColumn;
    @FXML private Label okCountLabel;
    @FXML private Label warningCountLabel;
    @FXML private Label errorCountLabel;
    @FXML private Button startValidationButton;
    @FXML private HBox validationProgressBox;

    @FXML private Label stageSchoolLabel;
    @FXML private Label stageSubjectsLabel;
    @FXML private Label stageClassesLabel;
    @FXML private Label stageTeachersLabel;
    @FXML private Label stageIntersectionLabel;
    @FXML private Label stageRelationsLabel;
    @FXML private Label stageRelationIntersectionLabel;

    /**
     * Maps each stage key to its label. LinkedHashMap keeps the order from initialize, which
     * resetStages and applyValidationResult iterate in. A stage string absent from this map is
     * skipped both by progress updates and by the table.
     */
    private final Map<String, Label> stageLabels = new LinkedHashMap<>();

    @FXML
    public void initialize() {
        // configureTable runs before the map is filled and returns early when the table was not
        // injected. The map and label calls below still run in that case.
        configureTable();
        stageLabels.put("بيانات المدرسة", stageSchoolLabel);
        stageLabels.put("المواد", stageSubjectsLabel);
        stageLabels.put("الفصول", stageClassesLabel);
        // The teacher stage key is whatever Terminology returns at this moment. solutionFor and
        // successSummaryForStage re-read it on each call, so they match only if it returns the
        // same text.
        stageLabels.put(Terminology.teacherPlural(), stageTeachersLabel);
        stageLabels.put("تقاطع التفريغ", stageIntersectionLabel);
        stageLabels.put("العلاقات والقيود", stageRelationsLabel);
        stageLabels.put("تقاطع العلاقات", stageRelationIntersectionLabel);
        // Starts with neutral bullets on every stage and zero in all three counters.
        resetStages();
        updateCounts(0, 0, 0);
    }

    private void configureTable() {
        if (resultsTable == null) return;
        statusColumn.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().statusSymbol()));
        checkColumn.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().stage));
        elementColumn.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().element));
        detailsColumn.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().details));
        // The solution column has no backing field. It is computed from the whole item on each
        // cell-value request.
        solutionColumn.setCellValueFactory(d -> new ReadOnlyStringWrapper(solutionFor(d.getValue())));

        // The colour is chosen from the symbol string. Anything other than the error or warning
        // symbol, including the null value of an empty cell, gets the OK colour.
        statusColumn.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setText(empty ? "" : value);
                setAlignment(Pos.CENTER);
                setStyle("-fx-font-size:15px;-fx-font-weight:bold;-fx-text-fill:" +
                        ("✕".equals(value) ? "#c93d3d" : "⚠".equals(value) ? "#b87800" : "#18834c") + ";");
            }
        });

        // All four text columns use wrappedCell, passing their own column so each cell's wrapping
        // width follows that column.
        checkColumn.setCellFactory(col -> wrappedCell(col));
        elementColumn.setCellFactory(col -> wrappedCell(col));
        detailsColumn.setCellFactory(col -> wrappedCell(col));
        solutionColumn.setCellFactory(col -> wrappedCell(col));

        // Variable-height rows that grow with the wrapped cell text.
        resultsTable.setFixedCellSize(Region.USE_COMPUTED_SIZE);
        // Rows have a 40 px minimum and computed preferred and maximum heights, so each row grows
        // to its tallest wrapped cell.
        resultsTable.setRowFactory(tv -> {
            TableRow<SchedulerEngine.ValidationItem> row = new TableRow<>();
            row.setMinHeight(40);
            row.setPrefHeight(Region.USE_COMPUTED_SIZE);
            row.setMaxHeight(Region.USE_COMPUTED_SIZE);
            return row;
        });
        // A refresh on each width change makes the cells re-layout, so row heights are recomputed
        // after the wrapping width changes.
        checkColumn.widthProperty().addListener((obs, oldValue, newValue) -> resultsTable.refresh());
        elementColumn.widthProperty().addListener((obs, oldValue, newValue) -> resultsTable.refresh());
        detailsColumn.widthProperty().addListener((obs, oldValue, newValue) -> resultsTable.refresh());
        solutionColumn.widthProperty().addListener((obs, oldValue, newValue) -> resultsTable.refresh());
    }

    /**
     * The string is drawn in a Text node inside a StackPane instead of in the cell's own text.
     * GRAPHIC_ONLY keeps the cell's text slot hidden.
     */
    private TableCell<SchedulerEngine.ValidationItem, String> wrappedCell(TableColumn<SchedulerEngine.ValidationItem, String> column) {
        return new TableCell<>() {
            private final Text valueText = new Text();
            private final StackPane holder = new StackPane(valueText);
            {
                // Wrapping width is the column width minus 20. For example, a 180 px column wraps
                // at 160 px. The binding is set once per cell and tracks later resizes.
                valueText.wrappingWidthProperty().bind(column.widthProperty().subtract(20));
                valueText.setTextAlignment(TextAlignment.CENTER);
                valueText.setStyle("-fx-font-family: 'Cairo'; -fx-font-size: 11.5px; -fx-fill: #536a7c;");
                holder.setAlignment(Pos.CENTER);
                // A minimum width of 0 lets the holder shrink with its column instead of holding
                // the column open.
                holder.setMinWidth(0);
                holder.setMaxWidth(Double.MAX_VALUE);
                holder.setStyle("-fx-padding: 7 4 7 4;");
                setAlignment(Pos.CENTER);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            }
            @Override protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Empty or null values clear both the text and the graphic, so a reused cell never
                // keeps a previous row's content.
                if (empty || value == null) {
                    valueText.setText("");
                    setGraphic(null);
                } else {
                    valueText.setText(value);
                    setText(null);
                    setGraphic(holder);
                }
            }
        };
    }

    @FXML
    private void runValidation(ActionEvent event) {
        // The button is disabled from setValidationRunning(true) until a task handler runs, so
        // this guard blocks a second run while one is active.
        if (startValidationButton != null && startValidationButton.isDisabled()) return;
        // The stages, table and counters are cleared before the task starts, so old results are
        // never mixed with the new progress.
        resetStages();
        resultsTable.getItems().clear();
        updateCounts(0, 0, 0);
        setValidationRunning(true);

        Task<SchedulerEngine.ValidationResult> task = new Task<>() {
            @Override protected SchedulerEngine.ValidationResult call() {
                // validateProject runs on the worker thread. Each progress report is posted to the
                // FX thread because applyValidationProgress changes labels.
                return SchedulerEngine.validateProject(progress ->
                        Platform.runLater(() -> applyValidationProgress(progress)));
            }
        };
        // Task handlers run on the FX thread. The finally blocks enable the button and hide the
        // progress box even if applying the result throws.
        task.setOnSucceeded(e -> {
            try {
                applyValidationResult(task.getValue());
            } finally {
                setValidationRunning(false);
            }
        });
        task.setOnFailed(e -> {
            try {
                Throwable failure = task.getException();
                // A null exception, a null message or a blank message gives the bare text. Any
                // other message is appended after a colon.
                String details = failure == null || failure.getMessage() == null || failure.getMessage().isBlank()
                        ? "تعذر إكمال عملية التحقق."
                        : "تعذر إكمال عملية التحقق: " + failure.getMessage();
                // A failure shows one ERROR row filed under the school-data stage. The error
                // counter is set to 1 and only that stage label is marked with severity 2 and a
                // count of 1. Other labels keep their last progress state.
                SchedulerEngine.ValidationItem item = new SchedulerEngine.ValidationItem(
                        "ERROR", "بيانات المدرسة", "التحقق", details);
                resultsTable.setItems(FXCollections.observableArrayList(item));
                updateCounts(0, 0, 1);
                setStageState(stageSchoolLabel, "بيانات المدرسة", 2, 1);
            } finally {
                setValidationRunning(false);
            }
        });
        Thread worker = new Thread(task, "jadwalplus-validation");
        // A daemon thread does not keep the JVM running, so an unfinished validation cannot hold
        // the application open.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Works in two passes over result.items. The first pass tallies each stage and sets the labels
     * and counters. The second pass builds the table rows, grouped in stageLabels order.
     */
    private void applyValidationResult(SchedulerEngine.ValidationResult result) {
        Map<String, StageStats> stageStats = new LinkedHashMap<>();
        int warning = 0;
        int error = 0;
        for (SchedulerEngine.ValidationItem item : result.items) {
            StageStats stats = stageStats.computeIfAbsent(item.stage, k -> new StageStats());
            stats.elements.add(item.element);
            // Any severity other than ERROR or WARNING is counted as OK. The warning and error
            // totals count items, not stages.
            if ("ERROR".equals(item.severity)) { error++; stats.errors++; }
            else if ("WARNING".equals(item.severity)) { warning++; stats.warnings++; }
            else { stats.ok++; }
        }
        // A stage's severity is its worst item: any error gives 2, otherwise any warning gives 1,
        // otherwise any OK item gives 0. A stage with no items keeps null and a neutral bullet.
        // For example, one ERROR and two WARNING items give severity 2 and a count of 3. The OK
        // counter counts only stages whose severity is 0.
        int passedStages = 0;
        for (Map.Entry<String, Label> entry : stageLabels.entrySet()) {
            StageStats stats = stageStats.get(entry.getKey());
            Integer severity = null;
            int problemCount = 0;
            if (stats != null) {
                if (stats.errors > 0) severity = 2;
                else if (stats.warnings > 0) severity = 1;
                else if (stats.ok > 0) severity = 0;
                problemCount = stats.errors + stats.warnings;
                if (severity != null && severity == 0) passedStages++;
            }
            setStageState(entry.getValue(), entry.getKey(), severity, problemCount);
        }

        List<SchedulerEngine.ValidationItem> displayRows = new ArrayList<>();
        // Only stages that are keys of the map produce rows. Items with any other stage string
        // still count toward the totals above but never appear in the table.
        for (String stage : stageLabels.keySet()) {
            List<SchedulerEngine.ValidationItem> stageProblems = new ArrayList<>();
            List<SchedulerEngine.ValidationItem> stageItems = new ArrayList<>();
            for (SchedulerEngine.ValidationItem item : result.items) {
                if (!stage.equals(item.stage)) continue;
                stageItems.add(item);
                if ("ERROR".equals(item.severity) || "WARNING".equals(item.severity)) stageProblems.add(item);
            }
            // The stage mapped to stageRelationsLabel lists every item, OK ones included, in
            // result order and never collapses to a summary row.
            if ("العلاقات والقيود".equals(stage)) {
                displayRows.addAll(stageItems);
                continue;
            }
            // Other stages list their errors first and then their warnings, each group in result
            // order, and hide OK items. A stage with only OK items becomes one summary row. A
            // stage with no items adds nothing.
            if (!stageProblems.isEmpty()) {
                for (SchedulerEngine.ValidationItem item : stageProblems) if ("ERROR".equals(item.severity)) displayRows.add(item);
                for (SchedulerEngine.ValidationItem item : stageProblems) if ("WARNING".equals(item.severity)) displayRows.add(item);
            } else if (!stageItems.isEmpty()) {
                displayRows.add(successSummaryForStage(stage, stageItems));
            }
        }
        // If no stage produced a row, for example when result.items is empty, one OK row is shown
        // instead of an empty table.
        if (displayRows.isEmpty()) {
            displayRows.add(new SchedulerEngine.ValidationItem("OK", "النتيجة", "المشروع",
                    "لم يتم العثور على أخطاء أو تحذيرات مهمة قبل إنشاء الجدول."));
        }
        resultsTable.setItems(FXCollections.observableArrayList(displayRows));
        updateCounts(passedStages, warning, error);
    }

    /**
     * Builds a single summary row for a stage whose checks all passed.
     */
    private SchedulerEngine.ValidationItem successSummaryForStage(String stage, List<SchedulerEngine.ValidationItem> items) {
        // The stage is matched against fixed keys and the current Terminology text. An unknown
        // stage falls back to a generic element and generic details.
        String teacherStage = Terminology.teacherPlural();
        String element;
        String details;
        if ("بيانات المدرسة".equals(stage)) {
            element = "المدرسة";
            details = "بيانات المدرسة وأيام الدراسة والحصص والفسح سليمة.";
        } else if ("المواد".equals(stage)) {
            element = "المواد";
            details = "بيانات المواد وحصصها وتفريغها سليمة.";
        } else if ("الفصول".equals(stage)) {
            element = "الفصول";
            details = "عدد الحصص والإسنادات وتفريغ الفصول قابلة للتوزيع.";
        } else if (teacherStage.equals(stage)) {
            element = teacherStage;
            details = "الأنصبة والإسنادات والتفريغ قابلة للتوزيع.";
        } else if ("تقاطع التفريغ".equals(stage)) {
            element = "الإسنادات";
            details = "جميع الإسنادات تملك خانات مشتركة كافية بين " + Terminology.teacherSingular() + " والمادة والفصل.";
        } else if ("العلاقات والقيود".equals(stage)) {
            element = "العلاقات";
            details = "تم فحص كل علاقة مفعلة بصورة مستقلة، ولم تظهر مشكلة في إعدادها أو قابليتها للتطبيق.";
        } else if ("تقاطع العلاقات".equals(stage)) {
            element = "تقاطع العلاقات";
            details = "تم فحص الأثر المشترك للعلاقات الصارمة، ولم يظهر تقاطع يمنع إنشاء الجدول.";
        } else {
            element = "الفحص";
            details = "الفحص سليم.";
        }
        // The row keeps the stage key as its check text. Its OK severity makes solutionFor return
        // the no-action text.
        return new SchedulerEngine.ValidationItem("OK", stage, element, details);
    }

    /**
     * The first matching rule wins. A null or OK item gets the no-action text. Null details and
     * element are treated as empty strings so the substring checks below cannot throw.
     */
    private String solutionFor(SchedulerEngine.ValidationItem item) {
        if (item == null || "OK".equals(item.severity)) return "لا يلزم إجراء.";
        String details = item.details == null ? "" : item.details;
        String element = item.element == null ? "" : item.element;
        String teacherStage = Terminology.teacherPlural();

        // These two detail and element checks run before any stage check, so an incomplete deep
        // check or a lock problem in any stage gets this advice.
        if (details.contains("لم يكتمل الفحص العميق")) return "أعد الفحص قبل إنشاء الجدول.";
        if (details.contains("القفل") || element.startsWith("قفل:") || "الخلايا المقفلة".equals(element)) {
            return "راجع القفل المذكور وصحح موضعه أو ألغِه ثم أعد الفحص.";
        }

        if ("بيانات المدرسة".equals(item.stage)) return "صحح الحقل أو إعداد الأيام/الحصص المذكور في نافذة بيانات المدرسة ثم أعد الفحص.";
        if ("المواد".equals(item.stage)) return "راجع المادة وحصصها أو تفريغها، وافتح خانات مناسبة إذا كانت السعة غير كافية.";
        // Within this stage the first substring found wins. Details that contain both words get
        // the first answer.
        if ("الفصول".equals(item.stage)) {
            if (details.contains("ناقص")) return "أضف الحصة أو الإسناد الناقص للفصل، أو صحح «عدد الحصص» إذا كان العدد المطلوب مختلفًا.";
            if (details.contains("زيادة")) return "احذف الإسناد الزائد أو صحح «عدد الحصص» للفصل إذا كانت الزيادة مقصودة.";
            return "راجع «عدد الحصص» وحصص الفصل وتفريغه والخانات المتاحة له.";
        }
        if (teacherStage.equals(item.stage)) return "راجع نصاب " + Terminology.teacherSingular() + " وإسناداته وتفريغه، وقلل التعارض أو افتح خانات إضافية.";
        if ("تقاطع التفريغ".equals(item.stage)) {
            // Either word in the details selects the advice about consecutive shared slots. Any
            // other problem in this stage gets the general shared-slots advice.
            if (details.contains("المزدوجة") || details.contains("متتالية")) return "وفّر خانات مشتركة متتالية بتعديل تفريغ " + Terminology.teacherSingular() + " أو المادة أو الفصل.";
            return "افتح خانات مشتركة إضافية بين " + Terminology.teacherSingular() + " والمادة والفصل أو عدّل الإسناد.";
        }
        if ("العلاقات والقيود".equals(item.stage)) return "راجع العلاقة المذكورة نفسها وعدّل إعدادها أو نطاقها إذا لزم، ثم أعد الفحص.";
        if ("تقاطع العلاقات".equals(item.stage)) return "راجع العلاقات المذكورة في السبب معًا، وعدّل نطاق إحداها أو قيمتها أو أيامها لإزالة التقاطع ثم أعد الفحص.";
        return "راجع العنصر والسبب المذكور ثم أعد الفحص.";
    }

    /**
     * Runs on the FX thread. A null report or an unknown stage is ignored.
     */
    private void applyValidationProgress(SchedulerEngine.ValidationProgress progress) {
        if (progress == null) return;
        Label label = stageLabels.get(progress.stage);
        if (label == null) return;
        if (progress.finished) {
            // A finished report with a negative severity is clamped to 0, so that stage shows as
            // passed.
            int severity = progress.severity < 0 ? 0 : progress.severity;
            setStageState(label, progress.stage, severity, progress.problemCount);
        } else {
            // The counter appears only when total is above 1, formatted as total then completed.
            // For example, total 5 and completed 2 show "5/2". A total of 0 or 1 shows the stage
            // name alone.
            String detail = progress.total <= 1 ? "" : progress.total + "/" + progress.completed;
            label.setText("◉  " + progress.stage + (detail.isEmpty() ? "" : "  " + detail));
            label.setStyle("-fx-text-fill:#1788d4;-fx-font-weight:bold;-fx-background-color:#EEF7FC;-fx-background-radius:7;");
        }
    }

    private void setValidationRunning(boolean running) {
        if (startValidationButton != null) startValidationButton.setDisable(running);
        if (validationProgressBox != null) {
            // Toggling managed along with visible keeps the hidden progress box from taking layout
            // space.
            validationProgressBox.setManaged(running);
            validationProgressBox.setVisible(running);
        }
    }

    private void resetStages() {
        for (Map.Entry<String, Label> entry : stageLabels.entrySet()) {
            setStageState(entry.getValue(), entry.getKey(), null, 0);
        }
    }

    private void setStageState(Label label, String text, Integer severity, int problemCount) {
        if (label == null) return;
        // Null severity means not yet checked. The value 2 is error, 1 is warning, and any other
        // number shows as passed.
        String symbol = severity == null ? "•" : severity == 2 ? "✕" : severity == 1 ? "⚠" : "✓";
        String color = severity == null ? "#667484" : severity == 2 ? "#c93d3d" : severity == 1 ? "#b87800" : "#18834c";
        // The count suffix appears only when problemCount is above 0 and never on the
        // relations-and-constraints stage. The U+202A and U+202C marks embed the bracketed number
        // left-to-right so it keeps its order inside right-to-left text.
        String countText = "العلاقات والقيود".equals(text)
                ? ""
                : (problemCount > 0 ? " \u202a(" + problemCount + ")\u202c" : "");
        label.setText(symbol + "  " + text + countText);
        label.setStyle("-fx-text-fill:" + color + ";-fx-font-weight:" + (severity == null ? "normal" : "bold") + ";");
    }

    /**
     * The okStages argument is a number of stages, while warning and error are numbers of items.
     * Missing labels are skipped.
     */
    private void updateCounts(int okStages, int warning, int error) {
        if (okCountLabel != null) okCountLabel.setText(String.valueOf(okStages));
        if (warningCountLabel != null) warningCountLabel.setText(String.valueOf(warning));
        if (errorCountLabel != null) errorCountLabel.setText(String.valueOf(error));
    }

    /**
     * Closes the window that holds the clicked control, found through the event source's scene.
     * The source must be a Node in a shown scene.
     */
    @FXML
    private void closeWindow(ActionEvent event) {
        ((Stage)((Node)event.getSource()).getScene().getWindow()).close();
    }

    /**
     * Per-stage tally used only inside applyValidationResult while it builds the stage severities.
     */
    private static final class StageStats {
        int ok, warnings, errors;
        final Set<String> elements = new LinkedHashSet<>();
    }
}
