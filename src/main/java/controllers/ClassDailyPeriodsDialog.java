/*
 * Shows a modal window where the user sets, for each enabled school day, how many periods one
 * class has, and writes every change to the database as soon as it is made. `show` first checks
 * the class and the school settings. It then builds one row per day from the stored limits and
 * puts a combo box on each row. Each combo change updates its row and runs a shared save action. A
 * copy button writes the same per-day limits to classes picked in a second window. The `changed`
 * flag shared by these handlers becomes the return value once the window closes.
 */
package controllers;

import helpers.ProjectDatabase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXMLLoader;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;

/** نافذة كاملة لتحديد عدد الحصص لكل يوم داخل فصل واحد حسب جدول المدرسة الفعلي. */
public final class ClassDailyPeriodsDialog {

    /**
     * Private so the class is used only through its static `show` method.
     */
    private ClassDailyPeriodsDialog() {
    }

    /**
     * Returns false without opening anything when the class or the school settings are unusable.
     * Otherwise it blocks until the window closes and returns whether at least one save succeeded.
     */
    public static boolean show(Window owner, Long classId) {
        // A null or non-positive id is rejected before any database lookup is made.
        if (classId == null || classId <= 0) {
            warning("حدد فصلًا أولًا.");
            return false;
        }

        ProjectDatabase.EntityRecord selectedClass = findClass(classId);
        if (selectedClass == null) {
            warning("تعذر العثور على الفصل المحدد.");
            return false;
        }

        // Rows come from the day list, while the number of periods only sets the upper bound of
        // every choice.
        List<ProjectDatabase.DaySetting> days = ProjectDatabase.loadDays(true);
        int periodCount = ProjectDatabase.loadPeriods(true).size();
        if (days.isEmpty()) {
            warning("لا توجد أيام دراسة مفعلة في إعدادات المدرسة.");
            return false;
        }
        if (periodCount <= 0) {
            warning("لا توجد حصص دراسية معرفة في إعدادات المدرسة.");
            return false;
        }

        // One-element arrays let the lambdas below read and change these flags, since captured
        // locals must be effectively final.
        boolean[] changed = {false};
        // Stays true while the form is being built so no save fires during setup; it is cleared
        // just before the window is shown.
        boolean[] loading = {true};

        Stage stage = new Stage();
        stage.setTitle("عدد الحصص");
        stage.getIcons().add(new Image(ClassDailyPeriodsDialog.class.getResourceAsStream("/images/AljadwalPlus_32.png")));
        // Without an owner the window opens unowned and non-modal, though `showAndWait` still
        // blocks this method.
        if (owner != null) {
            stage.initOwner(owner);
            stage.initModality(Modality.WINDOW_MODAL);
        }

        BorderPane root = new BorderPane();
        root.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        root.getStyleClass().add("window-root");

        // Used only to display the numbers. `fromString` returns null, and the action handler
        // ignores a null value.
        StringConverter<Integer> numberConverter = new StringConverter<>() {
            @Override
            public String toString(Integer value) {
                return value == null ? "" : String.valueOf(value);
            }

            @Override
            public Integer fromString(String text) {
                return null;
            }
        };

        // The choices run from 1 to `periodCount`, so with 7 periods the list is 1 through 7 and
        // zero is never offered.
        List<Integer> choices = new ArrayList<>();
        for (int i = 1; i <= periodCount; i++) {
            choices.add(i);
        }

        // A day missing from the stored map defaults to the full period count. The value is then
        // clamped, so a stored 9 with 7 periods shows as 7 and a stored 0 shows as 1.
        Map<String, Integer> stored = ProjectDatabase.loadClassDailyPeriodLimits(classId);
        List<DayPeriodRow> rows = new ArrayList<>();
        for (ProjectDatabase.DaySetting day : days) {
            int current = stored.getOrDefault(day.dayName, periodCount);
            current = Math.max(1, Math.min(periodCount, current));
            rows.add(new DayPeriodRow(day.dayName, current));
        }

        // Saves the limits of this class only. On success it sets `changed`. On an SQLException it
        // prints the trace and shows a warning, leaving `changed` as it was.
        Runnable saveCurrent = () -> {
            if (loading[0]) {
                return;
            }
            try {
                ProjectDatabase.saveClassDailyPeriodLimits(List.of(classId), currentLimits(rows, periodCount), periodCount);
                changed[0] = true;
            } catch (SQLException ex) {
                ex.printStackTrace();
                warning("تعذر حفظ عدد الحصص: " + ex.getMessage());
            }
        };

        GridPane form = new GridPane();
        // The grid runs right to left while the root runs left to right, so column 0 with the day
        // labels appears on the right side.
        form.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        form.setHgap(18);
        form.setVgap(12);
        form.setMaxWidth(Double.MAX_VALUE);

        ColumnConstraints labelColumn = new ColumnConstraints();
        labelColumn.setMinWidth(135);
        labelColumn.setPrefWidth(135);
        labelColumn.setMaxWidth(135);
        labelColumn.setHalignment(HPos.LEFT);

        ColumnConstraints inputColumn = new ColumnConstraints();
        inputColumn.setMinWidth(220);
        inputColumn.setHgrow(Priority.ALWAYS);
        inputColumn.setFillWidth(true);
        form.getColumnConstraints().addAll(labelColumn, inputColumn);

        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            DayPeriodRow row = rows.get(rowIndex);

            Label dayLabel = new Label(row.dayName.get());
            dayLabel.setMaxWidth(Double.MAX_VALUE);
            dayLabel.setAlignment(Pos.CENTER_LEFT);
            dayLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #425B6B;");
            GridPane.setColumnIndex(dayLabel, 0);
            GridPane.setRowIndex(dayLabel, rowIndex);

            ComboBox<Integer> combo = new ComboBox<>(FXCollections.observableArrayList(choices));
            combo.setConverter(numberConverter);
            combo.setValue(row.periods.get());
            combo.setMaxWidth(Double.MAX_VALUE);
            combo.setPrefHeight(38);
            combo.setFocusTraversable(false);
            combo.setPromptText("حدد العدد");
            styleSharedFilterCombo(combo);
            // Returns early on null or on the value the row already holds, so picking the same
            // number again causes no database write.
            combo.setOnAction(event -> {
                Integer value = combo.getValue();
                if (value == null || value == row.periods.get()) {
                    return;
                }
                row.periods.set(value);
                saveCurrent.run();
            });
            GridPane.setColumnIndex(combo, 1);
            GridPane.setRowIndex(combo, rowIndex);

            form.getChildren().addAll(dayLabel, combo);
        }

        VBox card = new VBox(form);
        card.setFillWidth(true);
        card.setPadding(new Insets(22, 24, 22, 24));
        card.setStyle("-fx-background-color: #FFFFFF; -fx-border-color: #E1E8EE; -fx-border-width: 1; -fx-border-radius: 12; -fx-background-radius: 12; -fx-effect: dropshadow(gaussian, rgba(30,50,70,.05), 12, 0.03, 0, 3);");

        VBox content = new VBox(card);
        content.setFillWidth(true);
        content.setPadding(new Insets(16, 18, 10, 18));
        VBox.setVgrow(card, Priority.ALWAYS);
        root.setCenter(content);

        Button copyButton = new Button("نسخ إلى فصول");
        copyButton.setPrefWidth(125);
        copyButton.setPrefHeight(36);
        copyButton.setStyle("-fx-background-color: #F7F3EE; -fx-border-color: #E8DDCF; -fx-border-width: 1; -fx-background-radius: 9; -fx-border-radius: 9; -fx-font-size: 10.5px; -fx-font-weight: 800; -fx-text-fill: #75685A;");
        // Copying needs at least one other class, so the button is disabled when one or no class
        // exists.
        copyButton.setDisable(ProjectDatabase.loadEntities(ProjectDatabase.EntityKind.CLASS).size() <= 1);
        copyButton.setOnAction(event -> {
            // Persists the current selections for the source class before the picker opens. This
            // also sets `changed` even if no target is then chosen.
            saveCurrent.run();
            List<ProjectDatabase.EntityRecord> targets = chooseTargetClasses(stage, classId);
            // An empty list means the picker was cancelled or failed to load, so nothing is
            // copied.
            if (targets.isEmpty()) {
                return;
            }
            List<Long> ids = new ArrayList<>();
            for (ProjectDatabase.EntityRecord target : targets) {
                ids.add(target.id);
            }
            try {
                // All targets get the same day-to-count map in one call. A failure leaves
                // `changed` untouched and shows its own warning.
                ProjectDatabase.saveClassDailyPeriodLimits(ids, currentLimits(rows, periodCount), periodCount);
                changed[0] = true;
            } catch (SQLException ex) {
                ex.printStackTrace();
                warning("تعذر نسخ عدد الحصص: " + ex.getMessage());
            }
        });

        Button close = new Button("إغلاق");
        close.setPrefWidth(104);
        close.setPrefHeight(36);
        close.setDefaultButton(true);
        close.setStyle("-fx-background-color: #FFFFFF; -fx-border-color: #E1E8EE; -fx-border-width: 1; -fx-background-radius: 9; -fx-border-radius: 9; -fx-font-size: 10.5px; -fx-font-weight: 800; -fx-text-fill: #16324F;");
        close.setOnAction(event -> stage.close());

        Region footerSpacer = new Region();
        HBox.setHgrow(footerSpacer, Priority.ALWAYS);
        // The spacer grows to push Close to the left edge and the copy button to the right edge.
        HBox actions = new HBox(9, close, footerSpacer, copyButton);
        actions.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        actions.setAlignment(Pos.CENTER_LEFT);
        Separator separator = new Separator();
        VBox footer = new VBox(8, separator, actions);
        footer.setPadding(new Insets(2, 18, 14, 18));
        root.setBottom(footer);

        // From here on each combo change is saved.
        loading[0] = false;

        Scene scene = new Scene(root, 560, 390);
        // The stylesheet is added only when the resource exists, so a missing file leaves the
        // default look.
        if (ClassDailyPeriodsDialog.class.getResource("/css/jadwal.css") != null) {
            scene.getStylesheets().add(ClassDailyPeriodsDialog.class.getResource("/css/jadwal.css").toExternalForm());
        }
        stage.setScene(scene);
        stage.setResizable(false);
        stage.centerOnScreen();
        stage.showAndWait();
        return changed[0];
    }

    /**
     * Centers the text of both the button cell and the list cells. An empty button cell shows the
     * prompt text instead of a blank.
     */
    private static <T> void styleSharedFilterCombo(ComboBox<T> combo) {
        if (combo == null) {
            return;
        }

        combo.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setAlignment(Pos.CENTER);
                setText(empty || item == null ? combo.getPromptText() : item.toString());
                setStyle("-fx-background-color: transparent; -fx-text-fill: #324D5E; -fx-font-size: 11px; -fx-font-weight: 700;");
            }
        });

        combo.setCellFactory(list -> new ListCell<>() {
            {
                // The instance initializer registers the listeners once per cell, so the
                // background follows hover and selection changes without waiting for an item
                // update.
                hoverProperty().addListener((obs, oldValue, newValue) -> refreshSharedFilterStyle());
                selectedProperty().addListener((obs, oldValue, newValue) -> refreshSharedFilterStyle());
            }

            private void refreshSharedFilterStyle() {
                // Selection wins over hover: a cell that is both selected and hovered keeps the
                // selected color.
                String background = isSelected() ? "#D9EEF7" : (isHover() ? "#EEF6FB" : "#FFFFFF");
                setStyle("-fx-background-color: " + background + "; -fx-text-fill: #324D5E; -fx-font-size: 11px; -fx-font-weight: 700;");
            }

            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setAlignment(Pos.CENTER);
                setText(empty || item == null ? null : item.toString());
                refreshSharedFilterStyle();
            }

            @Override
            public void updateSelected(boolean selected) {
                super.updateSelected(selected);
                refreshSharedFilterStyle();
            }
        });
    }

    /**
     * The LinkedHashMap keeps the rows' day order. Each value is clamped again to the range 1 to
     * `periodCount`. If two rows share a day name, the later row's value replaces the earlier one.
     */
    private static Map<String, Integer> currentLimits(List<DayPeriodRow> rows, int periodCount) {
        Map<String, Integer> limits = new LinkedHashMap<>();
        for (DayPeriodRow row : rows) {
            int value = Math.max(1, Math.min(periodCount, row.periods.get()));
            limits.put(row.dayName.get(), value);
        }
        return limits;
    }

    /**
     * Loads the shared apply-to view and sets up its controller as a class picker that excludes
     * the source class. It then waits for that window to close. It returns an empty list when the
     * user did not confirm or the view could not be loaded.
     */
    private static List<ProjectDatabase.EntityRecord> chooseTargetClasses(Window owner, long sourceClassId) {
        try {
            FXMLLoader loader = new FXMLLoader(ClassDailyPeriodsDialog.class.getResource("/views/ApplyToView.fxml"));
            Parent root = loader.load();
            TeachersController controller = loader.getController();
            controller.configureEntityCopyPicker(ProjectDatabase.EntityKind.CLASS, sourceClassId);

            Stage stage = new Stage();
            stage.setTitle("نسخ عدد الحصص إلى فصول");
            stage.getIcons().add(new Image(ClassDailyPeriodsDialog.class.getResourceAsStream("/images/AljadwalPlus_32.png")));
            if (owner != null) {
                stage.initOwner(owner);
                stage.initModality(Modality.WINDOW_MODAL);
            }

            Scene scene = new Scene(root, 800, 520);
            if (ClassDailyPeriodsDialog.class.getResource("/css/jadwal.css") != null) {
                scene.getStylesheets().add(ClassDailyPeriodsDialog.class.getResource("/css/jadwal.css").toExternalForm());
            }
            stage.setScene(scene);
            stage.setResizable(false);
            stage.centerOnScreen();
            stage.showAndWait();

            if (!controller.isApplySelectionConfirmed()) {
                return List.of();
            }
            return controller.getApplySelectionResult();
        } catch (IOException ex) {
            ex.printStackTrace();
            warning("تعذر فتح نافذة النسخ.");
            return List.of();
        }
    }

    /**
     * Does a linear scan over all classes and returns null when no id matches.
     */
    private static ProjectDatabase.EntityRecord findClass(long classId) {
        for (ProjectDatabase.EntityRecord row : ProjectDatabase.loadEntities(ProjectDatabase.EntityKind.CLASS)) {
            if (row.id == classId) {
                return row;
            }
        }
        return null;
    }

    /**
     * The message appears only while an active dashboard instance exists; otherwise it is dropped
     * without notice.
     */
    private static void warning(String text) {
        MainDashboardController controller = MainDashboardController.getActiveInstance();
        if (controller != null) {
            controller.showWarningMessage("JadwalPlus", text);
        }
    }

    /**
     * Holds one day's name and selected period count. A null day name is stored as an empty
     * string.
     */
    private static final class DayPeriodRow {
        final StringProperty dayName;
        final IntegerProperty periods;

        DayPeriodRow(String dayName, int periods) {
            this.dayName = new SimpleStringProperty(dayName == null ? "" : dayName);
            this.periods = new SimpleIntegerProperty(periods);
        }
    }
}
