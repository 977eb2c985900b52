/*
 * Runs timetable generation on a background thread from a window and shows its live progress,
 * final result and any issues. A generate click first checks the saved assignments against the
 * saved schedule and refuses to start when every required lesson is already placed and locked.
 * Otherwise it starts a JavaFX Task that calls SchedulerEngine.generate, passing a callback that
 * posts each progress report to the FX thread and a supplier that reads the shared cancel flag set
 * by the stop button. The Task's success and failure handlers then write the outcome to the
 * labels, the four stage rows and the issues list, and re-enable the buttons.
 */
package controllers;

import helpers.ProjectDatabase;
import helpers.SchedulerEngine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollBar;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

/**
 * Every FXML field may be null, so each write to a control is guarded; the controller then skips
 * that widget instead of throwing.
 */
public class GenerateController {
    @FXML private Label placedCountLabel;
    @FXML private Label remainingCountLabel;
    @FXML private Label softCountLabel;
    @FXML private Label phaseLabel;
    @FXML private Label bestLabel;
    @FXML private Label attemptLabel;
    @FXML private ProgressBar generationProgress;
    @FXML private ListView<String> issuesList;
    @FXML private VBox generationLoaderPane;
    @FXML private Label loaderTitleLabel;
    @FXML private Label loaderDetailLabel;
    @FXML private Label stageAnalysisLabel;
    @FXML private Label stageBuildLabel;
    @FXML private Label stageImproveLabel;
    @FXML private Label stageSaveLabel;
    @FXML private Button startGenerationButton;
    @FXML private Button stopGenerationButton;
    @FXML private Button closeButton;

    /**
     * Written on the FX thread by the stop button and read on the worker thread through the
     * supplier passed to the engine, hence atomic; it is reset to false before each run.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);
    /**
     * The current or most recent run; its isRunning state blocks a second start, gates stop and
     * close, and lets late progress updates be dropped.
     */
    private Task<SchedulerEngine.GenerationResult> generationTask;
    /**
     * Total lesson count from the latest progress report, result, or locked-schedule check; set to
     * 0 when a new run starts.
     */
    private int lastTotalLessons;

    /**
     * Called by the FXML loader after fields are injected, so the list setup and initial reset can
     * reach the controls.
     */
    @FXML
    public void initialize() {
        configureIssuesList();
        resetWindow();
    }

    private void configureIssuesList() {
        if (issuesList == null) return;
        issuesList.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // Each cell shows its text through a wrapping label as its graphic, so long issue messages
        // grow in height rather than widening the list.
        issuesList.setCellFactory(view -> new ListCell<>() {
            private final Label messageLabel = new Label();
            {
                messageLabel.setWrapText(true);
                messageLabel.setTextAlignment(TextAlignment.LEFT);
                messageLabel.setAlignment(Pos.TOP_LEFT);
                messageLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                messageLabel.setStyle("-fx-font-size:11.5px;-fx-text-fill:#52677d;-fx-padding:10 12 10 12;");
                // Binding both preferred and maximum width to the list width minus 20 pixels
                // forces the label to wrap at the visible width whenever the list is resized.
                messageLabel.prefWidthProperty().bind(view.widthProperty().subtract(20));
                messageLabel.maxWidthProperty().bind(view.widthProperty().subtract(20));
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                setAlignment(Pos.TOP_LEFT);
                setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                setStyle("-fx-padding:0; -fx-background-insets:0;");
            }
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Reused cells must be cleared, or an empty row would keep showing the message of
                // the item it last held.
                if (empty || item == null || item.isBlank()) {
                    messageLabel.setText("");
                    setGraphic(null);
                    return;
                }
                // Guillemet characters are removed from every message before display; the rest of
                // the text is shown unchanged.
                String displayText = item.replace("«", "").replace("»", "");
                messageLabel.setText(displayText);
                setGraphic(messageLabel);
            }
        });
        // The skin recreates its scrollbars, so hide the horizontal one again each time it changes.
        issuesList.skinProperty().addListener((observable, oldSkin, newSkin) ->
                Platform.runLater(this::hideHorizontalIssuesScrollBar));
        Platform.runLater(this::hideHorizontalIssuesScrollBar);
    }

    /**
     * Looks the scroll bars up through CSS, so it only finds them once the skin exists; this is
     * why callers defer it with Platform.runLater.
     */
    private void hideHorizontalIssuesScrollBar() {
        if (issuesList == null) return;
        for (Node node : issuesList.lookupAll(".scroll-bar")) {
            if (node instanceof ScrollBar bar && bar.getOrientation() == Orientation.HORIZONTAL) {
                bar.setVisible(false);
                bar.setManaged(false);
                bar.setMouseTransparent(true);
            }
        }
    }

    /**
     * Puts every counter, label, stage row and button back to the idle state: counts at 0,
     * placeholders shown, all stages pending, loader hidden, start enabled.
     */
    private void resetWindow() {
        setCount(placedCountLabel, 0);
        setCount(remainingCountLabel, 0);
        if (softCountLabel != null) softCountLabel.setText("—");
        if (generationProgress != null) generationProgress.setProgress(0);
        if (phaseLabel != null) phaseLabel.setText("جاهز للإنشاء");
        if (bestLabel != null) bestLabel.setText("—");
        if (attemptLabel != null) attemptLabel.setText("—");
        if (issuesList != null) issuesList.getItems().clear();
        setLoaderVisible(false);
        setStage(stageAnalysisLabel, "تحليل الإسنادات", null);
        setStage(stageBuildLabel, "بناء الجدول", null);
        setStage(stageImproveLabel, "تحسين النتيجة", null);
        setStage(stageSaveLabel, "حفظ الجدول", null);
        setRunning(false);
    }

    /**
     * Ignores the click while a run is active, so only one worker thread and one Task exist at a
     * time.
     */
    @FXML
    private void generateSchedule(ActionEvent event) {
        if (generationTask != null && generationTask.isRunning()) return;

        // The null argument is passed straight to loadAssignments; the loop then treats every
        // returned assignment as needing its weekly periods scheduled.
        List<ProjectDatabase.AssignmentRecord> assignments = ProjectDatabase.loadAssignments(null);
        List<ProjectDatabase.ScheduleEntry> currentSchedule = ProjectDatabase.loadSchedule();
        Map<Long, Integer> requiredByAssignment = new HashMap<>();
        int requiredLessons = 0;
        for (ProjectDatabase.AssignmentRecord assignment : assignments) {
            // Negative weekly periods count as 0, so they neither lower the total nor demand any
            // entries.
            int required = Math.max(0, assignment.weeklyPeriods);
            requiredByAssignment.put(assignment.id, required);
            requiredLessons += required;
        }
        Map<Long, Integer> scheduledByAssignment = new HashMap<>();
        // Starts true only for a non-empty schedule, so an empty schedule is never treated as
        // fully locked; any unlocked entry then clears it.
        boolean allLocked = !currentSchedule.isEmpty();
        for (ProjectDatabase.ScheduleEntry entry : currentSchedule) {
            scheduledByAssignment.merge(entry.assignmentId, 1, Integer::sum);
            if (!entry.locked) allLocked = false;
        }
        // Complete means a positive total, equal entry count, each assignment's entry count
        // matching its requirement, and no entries for unknown assignments. Example: assignments
        // needing 3 and 2 periods give 5; five saved entries split 3 and 2 pass all checks.
        boolean scheduleComplete = requiredLessons > 0 && currentSchedule.size() == requiredLessons;
        if (scheduleComplete) {
            for (Map.Entry<Long, Integer> required : requiredByAssignment.entrySet()) {
                int scheduled = scheduledByAssignment.getOrDefault(required.getKey(), 0);
                if (scheduled != required.getValue()) {
                    scheduleComplete = false;
                    break;
                }
            }
        }
        // Per-assignment counts alone do not catch entries whose assignment no longer exists, so
        // every scheduled id must also appear among the required ones.
        if (scheduleComplete) {
            for (Long assignmentId : scheduledByAssignment.keySet()) {
                if (!requiredByAssignment.containsKey(assignmentId)) {
                    scheduleComplete = false;
                    break;
                }
            }
        }
        // When the saved schedule is complete and every entry is locked, the engine would have
        // nothing it may move, so the window shows an explanatory issue and stays idle instead of
        // starting a run.
        if (scheduleComplete && allLocked) {
            cancelRequested.set(false);
            lastTotalLessons = requiredLessons;
            if (issuesList != null) {
                issuesList.setItems(FXCollections.observableArrayList(
                        "جميع حصص الجدول مكتملة ومقفلة. ألغِ قفل حصة واحدة على الأقل لإعادة إنشاء الجدول."
                ));
                Platform.runLater(this::hideHorizontalIssuesScrollBar);
            }
            if (generationProgress != null) generationProgress.setProgress(0);
            if (softCountLabel != null) softCountLabel.setText("—");
            if (bestLabel != null) bestLabel.setText("—");
            if (attemptLabel != null) attemptLabel.setText("—");
            setCount(placedCountLabel, currentSchedule.size());
            setCount(remainingCountLabel, 0);
            if (phaseLabel != null) phaseLabel.setText("تعذر بدء الإنشاء: جميع الحصص مقفلة");
            setStage(stageAnalysisLabel, "تحليل الإسنادات", null);
            setStage(stageBuildLabel, "بناء الجدول", null);
            setStage(stageImproveLabel, "تحسين النتيجة", null);
            setStage(stageSaveLabel, "حفظ الجدول", null);
            setLoaderVisible(false);
            setRunning(false);
            return;
        }

        // Clears the cancel flag and the previous run's output before the Task starts, so a stop
        // from an earlier run cannot end this one at once.
        cancelRequested.set(false);
        lastTotalLessons = 0;
        if (issuesList != null) issuesList.getItems().clear();
        if (generationProgress != null) generationProgress.setProgress(0);
        if (softCountLabel != null) softCountLabel.setText("—");
        if (bestLabel != null) bestLabel.setText("—");
        if (attemptLabel != null) attemptLabel.setText("—");
        if (phaseLabel != null) phaseLabel.setText("جارٍ التحضير للإنشاء...");
        setStage(stageAnalysisLabel, "تحليل الإسنادات", 1);
        setStage(stageBuildLabel, "بناء الجدول", null);
        setStage(stageImproveLabel, "تحسين النتيجة", null);
        setStage(stageSaveLabel, "حفظ الجدول", null);
        setLoaderVisible(true);
        if (loaderTitleLabel != null) loaderTitleLabel.setText("جارٍ إنشاء الجدول...");
        if (loaderDetailLabel != null) loaderDetailLabel.setText("جارٍ تحليل البيانات وتجهيز عملية البحث");
        setRunning(true);

        // call runs on the worker thread; it must not touch controls itself, which is why progress
        // goes through Platform.runLater.
        generationTask = new Task<>() {
            @Override
            protected SchedulerEngine.GenerationResult call() {
                // The engine receives a progress consumer and a cancel check; stopping only sets
                // the flag, and the engine decides when to read it and what result to return.
                return SchedulerEngine.generate(
                        progress -> Platform.runLater(() -> applyProgress(progress)),
                        cancelRequested::get
                );
            }
        };

        // Succeeded handlers run on the FX thread; a null result leaves the displayed progress as
        // it was but still hides the loader and restores the buttons.
        generationTask.setOnSucceeded(e -> {
            SchedulerEngine.GenerationResult result = generationTask.getValue();
            applyResult(result);
            setLoaderVisible(false);
            setRunning(false);
            // Only a complete result asks the active dashboard, if any, to reload project data;
            // partial or cancelled results leave it unchanged.
            if (result != null && result.complete) {
                MainDashboardController controller = MainDashboardController.getActiveInstance();
                if (controller != null) controller.refreshFromProject();
            }
        });
        // An exception from the engine lands here; its message, when present and not blank, is
        // appended to a fixed failure text, and the build stage is marked failed.
        generationTask.setOnFailed(e -> {
            Throwable failure = generationTask.getException();
            String details = failure == null || failure.getMessage() == null || failure.getMessage().isBlank()
                    ? "تعذر إكمال عملية إنشاء الجدول."
                    : "تعذر إكمال عملية إنشاء الجدول: " + failure.getMessage();
            if (issuesList != null) {
                issuesList.setItems(FXCollections.observableArrayList(details));
                Platform.runLater(this::hideHorizontalIssuesScrollBar);
            }
            if (phaseLabel != null) phaseLabel.setText("تعذر إكمال الإنشاء");
            setStage(stageBuildLabel, "بناء الجدول", 2);
            setLoaderVisible(false);
            setRunning(false);
        });

        // The Task runs on its own named thread rather than an executor; marking it daemon keeps
        // it from holding the JVM open if the app exits mid-run.
        Thread worker = new Thread(generationTask, "jadwalplus-generator");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Has no effect unless a run is active; it does not interrupt the thread but only requests
     * cancellation, and the buttons are restored later by the Task's handlers.
     */
    @FXML
    private void stopGeneration(ActionEvent event) {
        if (generationTask == null || !generationTask.isRunning()) return;
        // The stop button is disabled at once so repeated clicks cannot resend the request while
        // the engine finishes its current work.
        cancelRequested.set(true);
        if (stopGenerationButton != null) stopGenerationButton.setDisable(true);
        if (phaseLabel != null) phaseLabel.setText("جارٍ إيقاف البحث وحفظ أفضل حل كامل إن وجد...");
        if (loaderTitleLabel != null) loaderTitleLabel.setText("جارٍ إيقاف البحث...");
        if (loaderDetailLabel != null) loaderDetailLabel.setText("سيتم اعتماد أفضل جدول كامل تم العثور عليه إن وجد");
    }

    /**
     * Progress arrives through runLater, so an update may be queued after the Task has finished;
     * the isRunning check drops it so it cannot overwrite the final result.
     */
    private void applyProgress(SchedulerEngine.GenerationProgress progress) {
        if (progress == null || generationTask == null || !generationTask.isRunning()) return;
        lastTotalLessons = progress.totalLessons;
        setCount(placedCountLabel, progress.placedLessons);
        // Clamped at zero so a report with more placed than total lessons never shows a negative
        // remainder.
        setCount(remainingCountLabel, Math.max(0, progress.totalLessons - progress.placedLessons));
        if (softCountLabel != null) softCountLabel.setText(progress.softBroken < 0 ? "—" : String.valueOf(progress.softBroken));
        if (generationProgress != null) generationProgress.setProgress(progress.attemptProgress);
        if (phaseLabel != null) phaseLabel.setText("المرحلة الحالية: " + progress.phase);
        // The best label shows the total first and the best placement count second, for example
        // "120 / 117"; applyResult uses the same order.
        if (bestLabel != null) bestLabel.setText(progress.totalLessons + " / " + progress.bestPlacedLessons);
        if (attemptLabel != null) attemptLabel.setText(String.valueOf(Math.max(1, progress.attempt)));

        // The loader reports a full timetable only when the engine is in its improvement phase and
        // its best placement covers every lesson; otherwise it shows phase, attempt and elapsed
        // time.
        if (loaderTitleLabel != null) {
            loaderTitleLabel.setText("تحسين النتيجة".equals(progress.phase) && progress.bestPlacedLessons >= progress.totalLessons
                    ? "تم العثور على جدول كامل" : "جارٍ إنشاء الجدول...");
        }
        if (loaderDetailLabel != null) {
            if ("تحسين النتيجة".equals(progress.phase) && progress.bestPlacedLessons >= progress.totalLessons) {
                loaderDetailLabel.setText("جارٍ تحسين العلاقات المرنة. يمكنك الضغط على إيقاف لاعتماد أفضل حل تم العثور عليه.");
            } else {
                loaderDetailLabel.setText("المرحلة: " + progress.phase + "   •   المحاولة: " + Math.max(1, progress.attempt)
                        + "   •   الوقت: " + formatDuration(progress.elapsedMillis));
            }
        }
        applyStageProgress(progress);
    }

    /**
     * Derives all four stage rows from the phase's rank. Example: the improvement phase has rank
     * 2, so analysis and build show done, improvement shows active with its percent, and save
     * stays pending; only the active build or improvement row gets a percent.
     */
    private void applyStageProgress(SchedulerEngine.GenerationProgress progress) {
        int rank = phaseRank(progress.phase);
        setStage(stageAnalysisLabel, "تحليل الإسنادات", stageState(rank, 0));
        Integer buildState = stageState(rank, 1);
        setStage(stageBuildLabel, "بناء الجدول", buildState, buildState != null && buildState == 1
                ? progressPercent(progress.attemptProgress) : null);
        Integer improveState = stageState(rank, 2);
        setStage(stageImproveLabel, "تحسين النتيجة", improveState, improveState != null && improveState == 1
                ? progressPercent(progress.attemptProgress) : null);
        setStage(stageSaveLabel, "حفظ الجدول", stageState(rank, 3));
    }

    /**
     * Clamps to 0..1 before rounding, so 0.456 gives "46%" and 1.3 gives "100%".
     */
    private static String progressPercent(double progress) {
        return Math.round(Math.max(0, Math.min(1, progress)) * 100) + "%";
    }

    /**
     * Returns 0 for a finished stage, 1 for the current one and null for one not reached; setStage
     * reads these as done, active and pending.
     */
    private Integer stageState(int currentRank, int stageRank) {
        if (currentRank > stageRank) return 0;
        if (currentRank == stageRank) return 1;
        return null;
    }

    /**
     * Ranks must match the engine's phase strings exactly. The final phase ranks 4, past every
     * stage, so all rows show done; an unknown or null phase gives -1, leaving every row pending.
     */
    private int phaseRank(String phase) {
        if (phase == null) return -1;
        return switch (phase) {
            case "تحليل الإسنادات" -> 0;
            case "بناء الجدول" -> 1;
            case "تحسين النتيجة" -> 2;
            case "حفظ الجدول" -> 3;
            case "مكتمل" -> 4;
            default -> -1;
        };
    }

    /**
     * Shows the engine's final numbers, message and issues, replacing whatever the last progress
     * report displayed.
     */
    private void applyResult(SchedulerEngine.GenerationResult result) {
        if (result == null) return;
        lastTotalLessons = result.totalLessons;
        setCount(placedCountLabel, result.placedLessons);
        setCount(remainingCountLabel, Math.max(0, result.totalLessons - result.placedLessons));
        if (softCountLabel != null) softCountLabel.setText(result.softBroken < 0 ? "—" : String.valueOf(result.softBroken));
        // Guards division by zero: a total of 0 or less shows an empty bar, and the ratio is
        // capped at 1.
        if (generationProgress != null) generationProgress.setProgress(result.totalLessons <= 0 ? 0
                : Math.min(1, (double) result.placedLessons / result.totalLessons));
        if (phaseLabel != null) phaseLabel.setText(result.message);
        if (bestLabel != null) bestLabel.setText(result.totalLessons + " / " + result.placedLessons);
        if (issuesList != null) {
            issuesList.setItems(FXCollections.observableArrayList(result.issues));
            Platform.runLater(this::hideHorizontalIssuesScrollBar);
        }
        // A complete result marks all four stages done; an incomplete one updates only analysis
        // and build, so improvement and save keep their last progress state.
        if (result.complete) {
            setStage(stageAnalysisLabel, "تحليل الإسنادات", 0);
            setStage(stageBuildLabel, "بناء الجدول", 0);
            setStage(stageImproveLabel, "تحسين النتيجة", 0);
            setStage(stageSaveLabel, "حفظ الجدول", 0);
        } else {
            setStage(stageAnalysisLabel, "تحليل الإسنادات", 0);
            setStage(stageBuildLabel, "بناء الجدول", result.cancelled ? 1 : 2);
        }
    }

    /**
     * Toggling managed along with visible stops the hidden loader from still taking layout space.
     */
    private void setLoaderVisible(boolean visible) {
        if (generationLoaderPane == null) return;
        generationLoaderPane.setVisible(visible);
        generationLoaderPane.setManaged(visible);
    }

    /**
     * Start and close are disabled while running and stop only then, so the window cannot be
     * closed or a second run started mid-generation.
     */
    private void setRunning(boolean running) {
        if (startGenerationButton != null) startGenerationButton.setDisable(running);
        if (stopGenerationButton != null) stopGenerationButton.setDisable(!running);
        if (closeButton != null) closeButton.setDisable(running);
    }

    private void setStage(Label label, String text, Integer state) {
        setStage(label, text, state, null);
    }

    /**
     * State codes: null pending, 2 failed, 1 active with a highlighted background, and any other
     * value done; the optional detail, such as a percent, follows the stage name after two spaces.
     */
    private void setStage(Label label, String text, Integer state, String detail) {
        if (label == null) return;
        String symbol;
        String color;
        String weight;
        String background;
        if (state == null) {
            symbol = "•";
            color = "#667484";
            weight = "normal";
            background = "transparent";
        } else if (state == 2) {
            symbol = "✕";
            color = "#c93d3d";
            weight = "bold";
            background = "transparent";
        } else if (state == 1) {
            symbol = "◉";
            color = "#1788d4";
            weight = "bold";
            background = "#EEF7FC";
        } else {
            symbol = "✓";
            color = "#18834c";
            weight = "bold";
            background = "transparent";
        }
        // A null or blank detail adds nothing, so the label is just symbol and stage name.
        String detailText = detail == null || detail.isBlank() ? "" : "  " + detail;
        label.setText(symbol + "  " + text + detailText);
        label.setStyle("-fx-text-fill:" + color + ";-fx-font-weight:" + weight + ";-fx-background-color:" + background + ";-fx-background-radius:7;");
    }

    /**
     * Negative counts are displayed as 0.
     */
    private static void setCount(Label label, int value) {
        if (label != null) label.setText(String.valueOf(Math.max(0, value)));
    }

    /**
     * Whole seconds only, shown as minutes and seconds. Example: 125000 ms gives 125 s, which
     * prints as "02:05"; negative input prints "00:00", and minutes simply grow past two digits
     * for long runs.
     */
    private static String formatDuration(long millis) {
        long seconds = Math.max(0, millis / 1000);
        long minutes = seconds / 60;
        long rest = seconds % 60;
        return String.format("%02d:%02d", minutes, rest);
    }

    /**
     * Closes the stage that owns the clicked control, so the event source must be a node in this
     * window.
     */
    @FXML
    private void closeWindow(ActionEvent event) {
        // Refuses to close during a run, matching the disabled close button, so the Task's
        // handlers never update a closed window.
        if (generationTask != null && generationTask.isRunning()) return;
        ((Stage) ((Node) event.getSource()).getScene().getWindow()).close();
    }
}
