/*
 * Backs a three-page school settings window: school identity, study days and the period timetable,
 * with one page shown at a time. initialize fills the controls from ProjectDatabase, and each save
 * handler writes one page back and then asks the active MainDashboardController to refresh.
 * Adding, editing or deleting a period saves the whole ordered table at once and reloads it from
 * the database. A move saves without reloading and sets periodsRefreshPending instead, so the
 * dashboard refresh waits for the next full save or for closeWindow. Errors and confirmations go
 * through the active dashboard's message methods.
 */
package controllers;

import helpers.ProjectDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

public class SchoolController {

    /**
     * Inline style for whichever navigation button matches the shown page; selectPage swaps it
     * with the button's own resting style.
     */
    private static final String ACTIVE_NAV_STYLE =
            "-fx-background-color: #4F86A6;"
                    + " -fx-border-color: #4F86A6;"
                    + " -fx-border-width: 1;"
                    + " -fx-background-radius: 9;"
                    + " -fx-border-radius: 9;"
                    + " -fx-font-size: 11px;"
                    + " -fx-font-weight: 800;"
                    + " -fx-text-fill: #FFFFFF;"
                    + " -fx-effect: dropshadow(gaussian, rgba(79,134,166,.18), 8, 0.05, 0, 2);";

    /**
     * Resting style of the identity button, restored by selectPage whenever another page is shown.
     */
    private static final String IDENTITY_NAV_STYLE =
            "-fx-background-color: #F4F1F7;"
                    + " -fx-border-color: #B8AFC8;"
                    + " -fx-border-width: 1;"
                    + " -fx-background-radius: 9;"
                    + " -fx-border-radius: 9;"
                    + " -fx-font-size: 11px;"
                    + " -fx-font-weight: 800;"
                    + " -fx-text-fill: #625A70;";

    /**
     * Resting style of the days button, used the same way.
     */
    private static final String DAYS_NAV_STYLE =
            "-fx-background-color: #DCECF5;"
                    + " -fx-border-color: #C4DCE9;"
                    + " -fx-border-width: 1;"
                    + " -fx-background-radius: 9;"
                    + " -fx-border-radius: 9;"
                    + " -fx-font-size: 11px;"
                    + " -fx-font-weight: 800;"
                    + " -fx-text-fill: #385E75;";

    /**
     * Resting style of the periods button; selectPage also gives it to any button that is neither
     * the identity nor the days button.
     */
    private static final String PERIODS_NAV_STYLE =
            "-fx-background-color: #F7F3EE;"
                    + " -fx-border-color: #E8DDCF;"
                    + " -fx-border-width: 1;"
                    + " -fx-background-radius: 9;"
                    + " -fx-border-radius: 9;"
                    + " -fx-font-size: 11px;"
                    + " -fx-font-weight: 800;"
                    + " -fx-text-fill: #75685A;";

    @FXML private Pane identityPage;
    @FXML private Pane daysPage;
    @FXML private Pane periodsPage;

    @FXML private Button identityButton;
    @FXML private Button daysButton;
    @FXML private Button periodsButton;

    @FXML private ComboBox<String> schoolTypeCombo;
    @FXML private ComboBox<String> semesterCombo;
    @FXML private TextField schoolNameField;
    @FXML private TextField administrationField;
    @FXML private TextField principalField;
    @FXML private TextField academicYearField;
    @FXML private Label principalLabel;

    @FXML private TextField daysCountField;
    @FXML private CheckBox sundayCheck;
    @FXML private CheckBox mondayCheck;
    @FXML private CheckBox tuesdayCheck;
    @FXML private CheckBox wednesdayCheck;
    @FXML private CheckBox thursdayCheck;
    @FXML private CheckBox fridayCheck;
    @FXML private CheckBox saturdayCheck;

    /**
     * Each column shows one String field of PeriodRow through the cell value factories set in
     * configurePeriodsTable.
     */
    @FXML private TableView<PeriodRow> periodsTable;
    @FXML private TableColumn<PeriodRow, String> periodNameColumn;
    @FXML private TableColumn<PeriodRow, String> periodShortColumn;
    @FXML private TableColumn<PeriodRow, String> periodStartColumn;
    @FXML private TableColumn<PeriodRow, String> periodEndColumn;
    @FXML private TableColumn<PeriodRow, String> periodDurationColumn;
    /**
     * These four buttons are enabled or disabled only by updatePeriodMoveButtons, based on the
     * table selection.
     */
    @FXML private Button editPeriodButton;
    @FXML private Button deletePeriodButton;
    @FXML private Button movePeriodUpButton;
    @FXML private Button movePeriodDownButton;

    /**
     * True after a move was saved without refreshing the dashboard; cleared by a full save, by a
     * failed save, or by closeWindow after it refreshes.
     */
    private boolean periodsRefreshPending;

    /**
     * The order matters: listeners on the day boxes and the table are attached before
     * loadFromDatabase so loaded values update the count and buttons. The school type listener is
     * attached after loading, and updateGenderLabels is then called once by hand to match the
     * loaded value.
     */
    @FXML
    public void initialize() {
        if (schoolTypeCombo != null) {
            schoolTypeCombo.getItems().setAll("بنين", "بنات");
            styleSharedFilterCombo(schoolTypeCombo);
        }

        if (semesterCombo != null) {
            semesterCombo.getItems().setAll("الفصل الأول", "الفصل الثاني");
            // Selecting the first semester up front gives the combo a value even if
            // loadFromDatabase later selects a string that is not among the items.
            semesterCombo.getSelectionModel().selectFirst();
            styleSharedFilterCombo(semesterCombo);
        }

        configureDayCount();
        configurePeriodsTable();
        loadFromDatabase();

        if (schoolTypeCombo != null) {
            schoolTypeCombo.valueProperty().addListener((obs, oldValue, newValue) -> updateGenderLabels());
        }
        updateGenderLabels();
        selectPage(identityPage, identityButton, "هوية المدرسة");
    }

    /**
     * Every selection change on any of the seven day boxes recounts the selected days, keeping
     * daysCountField in step without a save.
     */
    private void configureDayCount() {
        CheckBox[] checks = {sundayCheck, mondayCheck, tuesdayCheck, wednesdayCheck,
                thursdayCheck, fridayCheck, saturdayCheck};
        for (CheckBox check : checks) {
            if (check != null) {
                check.selectedProperty().addListener((obs, oldValue, newValue) -> updateDaysCount());
            }
        }
        // The recount here covers the starting state, since the listeners only fire on later
        // changes.
        updateDaysCount();
    }

    /**
     * Counts the selected boxes and writes the number as text; saveDays later parses that text, so
     * it must stay a plain integer. Example: Sunday to Thursday ticked gives "5".
     */
    private void updateDaysCount() {
        if (daysCountField == null) {
            return;
        }

        int count = 0;
        CheckBox[] checks = {sundayCheck, mondayCheck, tuesdayCheck, wednesdayCheck,
                thursdayCheck, fridayCheck, saturdayCheck};
        for (CheckBox check : checks) {
            if (check != null && check.isSelected()) {
                count++;
            }
        }

        daysCountField.setText(String.valueOf(count));
    }

    /**
     * Only periodNameColumn is checked; once it is present, the other four columns are assumed to
     * be injected too. Each cell gets a fresh read-only wrapper over an immutable PeriodRow field,
     * so a row change shows only after the row itself is replaced in the table.
     */
    private void configurePeriodsTable() {
        if (periodNameColumn == null) {
            return;
        }

        periodNameColumn.setCellValueFactory(data -> new ReadOnlyStringWrapper(data.getValue().name));
        periodShortColumn.setCellValueFactory(data -> new ReadOnlyStringWrapper(data.getValue().shortName));
        periodStartColumn.setCellValueFactory(data -> new ReadOnlyStringWrapper(data.getValue().start));
        periodEndColumn.setCellValueFactory(data -> new ReadOnlyStringWrapper(data.getValue().end));
        periodDurationColumn.setCellValueFactory(data -> new ReadOnlyStringWrapper(data.getValue().duration));

        if (periodsTable != null) {
            // Selection moves, including those made by code after add, edit, delete or reload,
            // re-run the button enabling.
            periodsTable.getSelectionModel().selectedIndexProperty().addListener((obs, oldIndex, newIndex) -> updatePeriodMoveButtons());
        }
        updatePeriodMoveButtons();
    }

    /**
     * Copies stored settings into the fields, falls back to the first combo choices when a stored
     * value is null or blank, then loads day flags and periods.
     */
    private void loadFromDatabase() {
        ProjectDatabase.SchoolSettings settings = ProjectDatabase.loadSchoolSettings();
        if (schoolNameField != null) {
            schoolNameField.setText(settings.schoolName);
        }
        if (administrationField != null) {
            administrationField.setText(settings.administration);
        }
        if (principalField != null) {
            principalField.setText(settings.principal);
        }
        if (academicYearField != null) {
            academicYearField.setText(settings.academicYear);
        }
        if (schoolTypeCombo != null) {
            schoolTypeCombo.getSelectionModel().select(settings.schoolType == null || settings.schoolType.isBlank() ? "بنين" : settings.schoolType);
        }
        if (semesterCombo != null) {
            semesterCombo.getSelectionModel().select(settings.semester == null || settings.semester.isBlank() ? "الفصل الأول" : settings.semester);
        }

        // Stored day names are matched to check boxes by their exact Arabic text; a name with no
        // entry here is skipped, and a box with no stored day keeps its current state.
        Map<String, CheckBox> checks = new LinkedHashMap<>();
        checks.put("الأحد", sundayCheck);
        checks.put("الاثنين", mondayCheck);
        checks.put("الثلاثاء", tuesdayCheck);
        checks.put("الأربعاء", wednesdayCheck);
        checks.put("الخميس", thursdayCheck);
        checks.put("الجمعة", fridayCheck);
        checks.put("السبت", saturdayCheck);
        for (ProjectDatabase.DaySetting day : ProjectDatabase.loadDays(false)) {
            CheckBox check = checks.get(day.dayName);
            if (check != null) {
                check.setSelected(day.enabled);
            }
        }
        // Called again so the count is right even when no loaded flag differed from the box's
        // current state, which fires no listener.
        updateDaysCount();

        // Same row conversion as reloadPeriodsFromDatabase; the stored integer duration becomes
        // the String the table shows.
        if (periodsTable != null) {
            periodsTable.getItems().clear();
            for (ProjectDatabase.PeriodRecord p : ProjectDatabase.loadPeriods(false)) {
                periodsTable.getItems().add(new PeriodRow(
                        p.id,
                        p.name,
                        p.shortName,
                        p.start,
                        p.end,
                        String.valueOf(p.duration),
                        p.breakRow));
            }
        }
        updatePeriodMoveButtons();
    }

    /**
     * Only the girls' option switches the principal label and prompt to the feminine form; a null
     * combo or any other value keeps the masculine form.
     */
    private void updateGenderLabels() {
        boolean girls = schoolTypeCombo != null && "بنات".equals(schoolTypeCombo.getValue());
        if (principalLabel != null) {
            principalLabel.setText(girls ? "مديرة المدرسة" : "مدير المدرسة");
        }
        if (principalField != null) {
            principalField.setPromptText(girls ? "اسم المديرة" : "اسم المدير");
        }
    }

    @FXML
    private void showIdentity() {
        selectPage(identityPage, identityButton, "هوية المدرسة");
    }

    @FXML
    private void showDays() {
        selectPage(daysPage, daysButton, "أيام الدراسة");
    }

    @FXML
    private void showPeriods() {
        selectPage(periodsPage, periodsButton, "الحصص");
    }

    /**
     * Hidden pages are also set unmanaged so they take no layout space and the shown page fills
     * the area. A null page or button is skipped.
     */
    private void selectPage(Pane selectedPage, Button selectedButton, String title) {
        Pane[] pages = {identityPage, daysPage, periodsPage};
        Button[] buttons = {identityButton, daysButton, periodsButton};

        for (Pane page : pages) {
            if (page != null) {
                boolean selected = page == selectedPage;
                page.setVisible(selected);
                page.setManaged(selected);
            }
        }

        for (Button button : buttons) {
            if (button != null) {
                if (button == selectedButton) {
                    button.setStyle(ACTIVE_NAV_STYLE);
                } else if (button == identityButton) {
                    button.setStyle(IDENTITY_NAV_STYLE);
                } else if (button == daysButton) {
                    button.setStyle(DAYS_NAV_STYLE);
                } else {
                    button.setStyle(PERIODS_NAV_STYLE);
                }
            }
        }
    }

    /**
     * Gives a combo a centred, styled button cell and list cells; when nothing is selected the
     * button cell shows the combo's prompt text rather than staying blank.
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

        // Each list cell restyles itself on hover, on selection and on item change; selected beats
        // hover, which beats the plain white background.
        combo.setCellFactory(list -> new ListCell<>() {
            {
                hoverProperty().addListener((obs, oldValue, newValue) -> refreshStyle());
                selectedProperty().addListener((obs, oldValue, newValue) -> refreshStyle());
            }

            private void refreshStyle() {
                String background = isSelected() ? "#D9EEF7" : (isHover() ? "#EEF6FB" : "#FFFFFF");
                setStyle("-fx-background-color: " + background + "; -fx-text-fill: #324D5E; -fx-font-size: 11px; -fx-font-weight: 700;");
            }

            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setAlignment(Pos.CENTER);
                setText(empty || item == null ? null : item.toString());
                refreshStyle();
            }

            // Selection can change without updateItem being called, so the style is refreshed here
            // as well.
            @Override
            public void updateSelected(boolean selected) {
                super.updateSelected(selected);
                refreshStyle();
            }
        });
    }

    /**
     * A confirmed dialog adds the row at the end, selects it and saves the whole table right away;
     * a cancelled dialog returns an empty Optional and changes nothing.
     */
    @FXML
    private void addPeriod(ActionEvent event) {
        Optional<PeriodRow> result = showPeriodDialog(null);
        result.ifPresent(row -> {
            periodsTable.getItems().add(row);
            periodsTable.getSelectionModel().select(row);
            savePeriodsState();
        });
    }

    /**
     * Same flow as addPeriod, but the dialog builds a row flagged as a break.
     */
    @FXML
    private void addBreak(ActionEvent event) {
        Optional<PeriodRow> result = showBreakDialog(null);
        result.ifPresent(row -> {
            periodsTable.getItems().add(row);
            periodsTable.getSelectionModel().select(row);
            savePeriodsState();
        });
    }

    /**
     * The dialog type follows the selected row's breakRow flag, so editing never turns a break
     * into a lesson or back.
     */
    @FXML
    private void editPeriod(ActionEvent event) {
        PeriodRow selected = periodsTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }

        Optional<PeriodRow> result = selected.breakRow
                ? showBreakDialog(selected)
                : showPeriodDialog(selected);

        result.ifPresent(row -> {
            // The dialog is modal, so the index read here is still the row that was edited; the
            // new immutable row replaces it in place and is reselected before saving.
            int index = periodsTable.getSelectionModel().getSelectedIndex();
            periodsTable.getItems().set(index, row);
            periodsTable.getSelectionModel().select(index);
            savePeriodsState();
        });
    }

    /**
     * Deleting a lesson is refused when it is the last non-break row; breaks can always be
     * deleted. The dialog goes through the active dashboard, so with no active dashboard nothing
     * is removed.
     */
    @FXML
    private void deletePeriod(ActionEvent event) {
        int index = periodsTable.getSelectionModel().getSelectedIndex();
        if (index < 0) {
            return;
        }

        PeriodRow selected = periodsTable.getItems().get(index);
        if (!selected.breakRow && periodsTable.getItems().stream().filter(p -> !p.breakRow).count() <= 1) {
            showWarning("يجب وجود حصة دراسية واحدة على الأقل.");
            return;
        }

        String type = selected.breakRow ? "الفسحة" : "الحصة";
        MainDashboardController controller = MainDashboardController.getActiveInstance();

        if (controller != null && controller.showConfirmMessage("إزالة " + type, "هل تريد إزالة " + type + " " + selected.name + "؟")) {
            periodsTable.getItems().remove(index);
            // Keeps a selection near the removed row: with three rows, deleting index 2 selects
            // index 1, and deleting index 0 selects the new index 0.
            if (!periodsTable.getItems().isEmpty()) {
                periodsTable.getSelectionModel().select(Math.min(index, periodsTable.getItems().size() - 1));
            }
            updatePeriodMoveButtons();
            savePeriodsState();
        }
    }

    /**
     * Edit and delete need a valid selection; up is off at the first row and down is off at the
     * last. Example: index 0 of 3 rows disables up and enables down.
     */
    private void updatePeriodMoveButtons() {
        if (periodsTable == null) {
            return;
        }

        int index = periodsTable.getSelectionModel().getSelectedIndex();
        int size = periodsTable.getItems().size();
        boolean hasSelection = index >= 0 && index < size;

        if (editPeriodButton != null) {
            editPeriodButton.setDisable(!hasSelection);
        }
        if (deletePeriodButton != null) {
            deletePeriodButton.setDisable(!hasSelection);
        }
        if (movePeriodUpButton != null) {
            movePeriodUpButton.setDisable(!hasSelection || index <= 0);
        }
        if (movePeriodDownButton != null) {
            movePeriodDownButton.setDisable(!hasSelection || index >= size - 1);
        }
    }

    @FXML
    private void movePeriodUp(ActionEvent event) {
        movePeriod(-1);
    }

    @FXML
    private void movePeriodDown(ActionEvent event) {
        movePeriod(1);
    }

    /**
     * Moves the selected row by delta (-1 or 1) through remove-then-insert at the target index. A
     * move past either end is ignored.
     */
    private void movePeriod(int delta) {
        int index = periodsTable.getSelectionModel().getSelectedIndex();
        int target = index + delta;
        if (index < 0 || target < 0 || target >= periodsTable.getItems().size()) {
            return;
        }

        PeriodRow row = periodsTable.getItems().remove(index);
        periodsTable.getItems().add(target, row);
        periodsTable.getSelectionModel().select(target);
        updatePeriodMoveButtons();
        // Saved without reloading or refreshing the dashboard, so the in-memory rows and selection
        // stay as they are; the refresh is deferred through periodsRefreshPending.
        savePeriodsState(false);
    }

    /**
     * Returns end minus start in minutes as text. Example: 07:00 to 07:45 is 420 and 465, giving
     * "45". Example: start 13:00 (780), end 01:30 (90); since the start is at or after noon and
     * the end is before it, 720 is added to the end, giving 810 - 780 = "30".
     */
    private String calculateDurationText(TimePicker start, TimePicker end) {
        int startMinutes = start.totalMinutes();
        int endMinutes = end.totalMinutes();
        // An afternoon start with a morning end is read as a 12-hour clock wrap.
        if (endMinutes <= startMinutes && startMinutes >= 12 * 60 && endMinutes < 12 * 60) {
            endMinutes += 12 * 60;
        }
        return String.valueOf(endMinutes - startMinutes);
    }

    /**
     * Builds a modal dialog for one lesson row, pre-filled from current or with default times when
     * adding. It returns the new row when Save is pressed, otherwise an empty Optional.
     */
    private Optional<PeriodRow> showPeriodDialog(PeriodRow current) {
        Dialog<PeriodRow> dialog = new Dialog<>();
        dialog.setTitle(current == null ? "إضافة حصة" : "تعديل الحصة");
        dialog.setOnShowing((event) -> {
            Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
            dialogStage.getIcons().add(new Image(SchoolController.class.getResourceAsStream("/images/AljadwalPlus_32.png")));
        });
        dialog.setResizable(false);
        // initOwner must come before showAndWait; this relies on periodsTable already being
        // attached to a shown window.
        dialog.initOwner(periodsTable.getScene().getWindow());

        ButtonType saveType = new ButtonType("حفظ", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelType = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);

        DialogPane pane = prepareSchoolDialogPane(dialog, cancelType, saveType);
        TextField name = field(current == null ? "" : current.name, "مثال: الحصة الأولى");
        TextField shortName = field(current == null ? "" : current.shortName, "1");
        // Stored times are parsed back into the pickers; text that fails parsing falls back to the
        // default hour and minute given here.
        TimePicker start = timePicker(current == null ? "07:00" : current.start, 7, 0);
        TimePicker end = timePicker(current == null ? "07:45" : current.end, 7, 45);

        GridPane grid = createDialogGrid();
        addDialogRow(grid, 0, "الاسم", name);
        addDialogRow(grid, 1, "الاختصار", shortName);
        addDialogRow(grid, 2, "البدء", start.view);
        addDialogRow(grid, 3, "الانتهاء", end.view);

        pane.setContent(grid);
        pane.setPrefWidth(480);
        pane.setMinWidth(480);
        pane.setMaxWidth(480);
        // The buttons exist only after prepareSchoolDialogPane has added the button types, so this
        // lookup has to follow it.
        styleDialogButtons(pane, saveType, cancelType);

        dialog.setResultConverter(button -> {
            if (button != saveType) {
                return null;
            }

            // A new row keeps id 0 and an existing row keeps its id; the time strings come from
            // the pickers, so a stored "07:00" comes back as "7:00".
            return new PeriodRow(
                    current == null ? 0 : current.id,
                    name.getText().trim(),
                    shortName.getText().trim(),
                    start.getTime(),
                    end.getTime(),
                    calculateDurationText(start, end),
                    false
            );
        });

        return dialog.showAndWait();
    }

    /**
     * Same structure as showPeriodDialog, with break defaults for name, short name and times, and
     * rows flagged as breaks.
     */
    private Optional<PeriodRow> showBreakDialog(PeriodRow current) {
        Dialog<PeriodRow> dialog = new Dialog<>();
        dialog.setTitle(current == null ? "إضافة فسحة" : "تعديل الفسحة");
        dialog.setOnShowing((event) -> {
            Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
            dialogStage.getIcons().add(new Image(SchoolController.class.getResourceAsStream("/images/AljadwalPlus_32.png")));
        });
        dialog.setResizable(false);
        dialog.initOwner(periodsTable.getScene().getWindow());

        ButtonType saveType = new ButtonType("حفظ", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelType = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);

        DialogPane pane = prepareSchoolDialogPane(dialog, cancelType, saveType);
        TextField name = field(current == null ? "الفسحة" : current.name, "الفسحة");
        TextField shortName = field(current == null ? "فسحة" : current.shortName, "فسحة");
        TimePicker start = timePicker(current == null ? "09:15" : current.start, 9, 15);
        TimePicker end = timePicker(current == null ? "09:35" : current.end, 9, 35);

        GridPane grid = createDialogGrid();
        addDialogRow(grid, 0, "اسم الفسحة", name);
        addDialogRow(grid, 1, "الاختصار", shortName);
        addDialogRow(grid, 2, "البدء", start.view);
        addDialogRow(grid, 3, "الانتهاء", end.view);

        pane.setContent(grid);
        pane.setPrefWidth(480);
        pane.setMinWidth(480);
        pane.setMaxWidth(480);
        styleDialogButtons(pane, saveType, cancelType);

        dialog.setResultConverter(button -> {
            if (button != saveType) {
                return null;
            }

            return new PeriodRow(
                    current == null ? 0 : current.id,
                    name.getText().trim(),
                    shortName.getText().trim(),
                    start.getTime(),
                    end.getTime(),
                    calculateDurationText(start, end),
                    true
            );
        });

        return dialog.showAndWait();
    }

    /**
     * Sets up the shared pane: no header, right-to-left layout, and the style class and stylesheet
     * the dialog CSS relies on. The button types are added here, which styleDialogButtons depends
     * on.
     */
    private DialogPane prepareSchoolDialogPane(Dialog<PeriodRow> dialog, ButtonType cancelType, ButtonType saveType) {
        DialogPane pane = dialog.getDialogPane();
        pane.setHeaderText(null);
        pane.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        pane.getStyleClass().add("school-period-dialog");
        String css = stylesheet();
        if (css != null) {
            pane.getStylesheets().add(css);
        }
        pane.getButtonTypes().addAll(cancelType, saveType);
        return pane;
    }

    /**
     * Two-column form: a fixed 92-pixel label column and a field column that is at least 250
     * pixels wide and takes the rest of the width.
     */
    private GridPane createDialogGrid() {
        GridPane grid = new GridPane();
        grid.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        grid.setHgap(14);
        grid.setVgap(11);
        ColumnConstraints labelColumn = new ColumnConstraints();
        labelColumn.setMinWidth(92);
        labelColumn.setPrefWidth(92);
        labelColumn.setMaxWidth(92);
        ColumnConstraints fieldColumn = new ColumnConstraints();
        fieldColumn.setMinWidth(250);
        fieldColumn.setHgrow(Priority.ALWAYS);
        fieldColumn.setFillWidth(true);
        grid.getColumnConstraints().addAll(labelColumn, fieldColumn);
        grid.getStyleClass().add("school-dialog-grid");
        return grid;
    }

    /**
     * The pattern match skips a button that is missing or not a Button, so a failed lookup only
     * loses styling.
     */
    private void styleDialogButtons(DialogPane pane, ButtonType saveType, ButtonType cancelType) {
        Node saveNode = pane.lookupButton(saveType);
        if (saveNode instanceof Button saveButton) {
            saveButton.getStyleClass().addAll("primary-button", "school-soft-primary");
        }

        Node cancelNode = pane.lookupButton(cancelType);
        if (cancelNode instanceof Button cancelButton) {
            cancelButton.getStyleClass().addAll("ghost-button", "school-dialog-secondary");
        }
    }

    /**
     * Parses "H:M" text into the starting selection, with one or two digits on each side. An hour
     * outside 0-23 keeps the default hour, and a valid minute is rounded to the 5-minute grid.
     * Example: "25:10" gives the default hour and minute 10, and "7:3" gives 7 and 05.
     */
    private TimePicker timePicker(String value, int defaultHour, int defaultMinute) {
        int hour = defaultHour;
        int minute = defaultMinute;

        if (value != null && value.matches("\\d{1,2}:\\d{1,2}")) {
            String[] parts = value.split(":");
            try {
                int parsedHour = Integer.parseInt(parts[0]);
                int parsedMinute = Integer.parseInt(parts[1]);
                if (parsedHour >= 0 && parsedHour <= 23) {
                    hour = parsedHour;
                }
                if (parsedMinute >= 0 && parsedMinute <= 59) {
                    minute = normalizeMinute(parsedMinute);
                }
            } catch (NumberFormatException ignored) {
            }
        }

        ComboBox<String> hourCombo = new ComboBox<>();
        ComboBox<String> minuteCombo = new ComboBox<>();

        // Hour items are unpadded ("0" to "23") and minute items are two-digit ("00" to "55"), so
        // the select calls below must use the same formats to match.
        for (int h = 0; h <= 23; h++) {
            hourCombo.getItems().add(String.valueOf(h));
        }
        for (int m = 0; m <= 55; m += 5) {
            minuteCombo.getItems().add(String.format(Locale.ROOT, "%02d", m));
        }

        hourCombo.getSelectionModel().select(String.valueOf(hour));
        minuteCombo.getSelectionModel().select(String.format(Locale.ROOT, "%02d", minute));
        hourCombo.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        minuteCombo.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        hourCombo.setPrefWidth(120);
        minuteCombo.setPrefWidth(120);
        hourCombo.setPrefHeight(34);
        minuteCombo.setPrefHeight(34);
        hourCombo.setMaxWidth(Double.MAX_VALUE);
        minuteCombo.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(hourCombo, Priority.ALWAYS);
        HBox.setHgrow(minuteCombo, Priority.ALWAYS);

        Label colon = new Label(":");
        colon.setStyle("-fx-font-family: 'Cairo'; -fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: #263445;");

        HBox view = new HBox(7, hourCombo, colon, minuteCombo);
        view.getStyleClass().add("school-time-picker");
        view.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        view.setAlignment(Pos.CENTER_RIGHT);
        view.setMaxWidth(Double.MAX_VALUE);

        return new TimePicker(hourCombo, minuteCombo, view);
    }

    /**
     * Rounds to the nearest multiple of 5, with halves going up: 7 gives 5 and 8 gives 10. A
     * result of 60 (from 58 or 59) is clamped to 55, because the minute list ends there.
     */
    private int normalizeMinute(int minute) {
        int normalized = ((minute + 2) / 5) * 5;
        if (normalized >= 60) {
            normalized = 55;
        }
        return normalized;
    }

    private TextField field(String value, String prompt) {
        TextField field = new TextField(value);
        field.setPromptText(prompt);
        field.setPrefHeight(34);
        field.setMaxWidth(Double.MAX_VALUE);
        field.getStyleClass().add("school-dialog-field");
        return field;
    }

    /**
     * The label goes in column 0 and the control in column 1 of the given row; under the
     * right-to-left grid the label sits on the right.
     */
    private void addDialogRow(GridPane grid, int row, String text, Node control) {
        Label label = new Label(text);
        label.getStyleClass().add("school-dialog-label");
        grid.add(label, 0, row);
        grid.add(control, 1, row);
        GridPane.setHgrow(control, Priority.ALWAYS);
    }

    /**
     * Saves the identity page and then refreshes the dashboard. Text fields go through text(), but
     * the combo values are passed as they are. Any SQL or runtime failure is printed and shown as
     * a warning.
     */
    @FXML
    private void saveIdentity(ActionEvent event) {
        try {
            ProjectDatabase.saveSchoolSettings(new ProjectDatabase.SchoolSettings(
                    text(schoolNameField),
                    text(administrationField),
                    text(principalField),
                    schoolTypeCombo.getValue(),
                    text(academicYearField),
                    semesterCombo.getValue()
            ));
            refreshDashboard();
            showInformation("تم حفظ البيانات بنجاح.");
        } catch (SQLException | RuntimeException ex) {
            ex.printStackTrace();
            showWarning("تعذر حفظ هوية المدرسة: " + ex.getMessage());
        }
    }

    @FXML
    private void saveDays(ActionEvent event) {
        try {
            // The count comes from the field text that updateDaysCount keeps; zero selected days
            // blocks the save. Unparsable text throws NumberFormatException, which the catch below
            // reports like any other failure.
            if (Integer.parseInt(daysCountField.getText()) <= 0) {
                showWarning("يجب اختيار يوم دراسي واحد على الأقل.");
                return;
            }

            // The insertion order Sunday to Saturday is kept by LinkedHashMap when the map is
            // handed to ProjectDatabase.saveDays.
            Map<String, Boolean> days = new LinkedHashMap<>();
            days.put("الأحد", sundayCheck.isSelected());
            days.put("الاثنين", mondayCheck.isSelected());
            days.put("الثلاثاء", tuesdayCheck.isSelected());
            days.put("الأربعاء", wednesdayCheck.isSelected());
            days.put("الخميس", thursdayCheck.isSelected());
            days.put("الجمعة", fridayCheck.isSelected());
            days.put("السبت", saturdayCheck.isSelected());

            ProjectDatabase.saveDays(days);
            refreshDashboard();
            showInformation("تم حفظ البيانات بنجاح.");
        } catch (SQLException | RuntimeException ex) {
            ex.printStackTrace();
            showWarning("تعذر حفظ أيام الدراسة: " + ex.getMessage());
        }
    }

    private void savePeriodsState() {
        savePeriodsState(true);
    }

    /**
     * Turns the table into records whose order is the row position (0, 1, 2 and so on) and passes
     * them all to ProjectDatabase.replacePeriods. A duration that does not parse is stored as 0.
     */
    private void savePeriodsState(boolean refreshDashboardNow) {
        try {
            List<ProjectDatabase.PeriodRecord> rows = new ArrayList<>();
            int order = 0;
            for (PeriodRow p : periodsTable.getItems()) {
                int duration;
                try {
                    duration = Integer.parseInt(p.duration);
                } catch (NumberFormatException ex) {
                    duration = 0;
                }
                rows.add(new ProjectDatabase.PeriodRecord(
                        p.id,
                        p.name,
                        p.shortName,
                        p.start,
                        p.end,
                        duration,
                        p.breakRow,
                        order++));
            }

            // Read before saving, because reloading clears the table items and its selection.
            int selectedIndex = periodsTable.getSelectionModel().getSelectedIndex();
            ProjectDatabase.replacePeriods(rows);

            if (refreshDashboardNow) {
                // Reloading makes the table show what the database now holds for every row, new
                // ones included; the old selection index is then restored, clamped to the new last
                // row.
                reloadPeriodsFromDatabase();
                if (!periodsTable.getItems().isEmpty() && selectedIndex >= 0) {
                    periodsTable.getSelectionModel().select(Math.min(selectedIndex, periodsTable.getItems().size() - 1));
                }
                updatePeriodMoveButtons();
                periodsRefreshPending = false;
                refreshDashboard();
            } else {
                periodsRefreshPending = true;
            }
        } catch (SQLException | RuntimeException ex) {
            ex.printStackTrace();
            showWarning("تعذر حفظ الحصص: " + ex.getMessage());
            // On failure, the in-memory edits are thrown away by reloading from the database, and
            // the pending flag is cleared.
            periodsRefreshPending = false;
            reloadPeriodsFromDatabase();
            updatePeriodMoveButtons();
        }
    }

    /**
     * Rebuilds the table rows from the stored periods; the selection is not restored here, so
     * callers reselect if they need to.
     */
    private void reloadPeriodsFromDatabase() {
        if (periodsTable == null) {
            return;
        }

        periodsTable.getItems().clear();
        for (ProjectDatabase.PeriodRecord p : ProjectDatabase.loadPeriods(false)) {
            periodsTable.getItems().add(new PeriodRow(
                    p.id,
                    p.name,
                    p.shortName,
                    p.start,
                    p.end,
                    String.valueOf(p.duration),
                    p.breakRow));
        }
    }

    /**
     * Returns the external form of the bundled stylesheet, or null when the resource is not on the
     * classpath, so callers can skip adding it.
     */
    private String stylesheet() {
        return getClass().getResource("/css/jadwal.css") == null ? null : getClass().getResource("/css/jadwal.css").toExternalForm();
    }

    /**
     * Does nothing when no dashboard is active; otherwise it asks that dashboard to reload from
     * the project.
     */
    private void refreshDashboard() {
        MainDashboardController dashboard = MainDashboardController.getActiveInstance();
        if (dashboard != null) {
            dashboard.refreshFromProject();
        }
    }

    /**
     * A missing field or null text counts as an empty string; any other text is trimmed.
     */
    private String text(TextField field) {
        return field == null || field.getText() == null ? "" : field.getText().trim();
    }

    /**
     * Like showWarning below, the message is dropped silently when no dashboard is active.
     */
    private void showInformation(String message) {
        MainDashboardController controller = MainDashboardController.getActiveInstance();
        if (controller != null) {
            controller.showInfoMessage("رسالة تأكيد:", message);
        }
    }

    private void showWarning(String message) {
        MainDashboardController controller = MainDashboardController.getActiveInstance();
        if (controller != null) {
            controller.showWarningMessage("بيانات المدرسة", message);
        }
    }

    /**
     * Runs the dashboard refresh that a move deferred before closing. The event source must be a
     * Node in the window's scene, since it is cast to reach the Stage.
     */
    @FXML
    private void closeWindow(ActionEvent event) {
        if (periodsRefreshPending) {
            refreshDashboard();
            periodsRefreshPending = false;
        }

        Node source = (Node) event.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    /**
     * Holds the hour and minute combos plus the HBox that is placed in the dialog grid; its time
     * methods read the current combo values at call time.
     */
    private static final class TimePicker {

        private final ComboBox<String> hour;
        private final ComboBox<String> minute;
        private final HBox view;

        private TimePicker(ComboBox<String> hour, ComboBox<String> minute, HBox view) {
            this.hour = hour;
            this.minute = minute;
            this.view = view;
        }

        /**
         * Joins the unpadded hour with the two-digit minute, e.g. "9:35".
         */
        private String getTime() {
            return hour.getValue() + ":" + minute.getValue();
        }

        /**
         * Converts the selection to minutes since midnight, e.g. 9 and 35 give 575, for
         * calculateDurationText.
         */
        private int totalMinutes() {
            return Integer.parseInt(hour.getValue()) * 60 + Integer.parseInt(minute.getValue());
        }
    }

    /**
     * Immutable table row; the outer class reads its private fields directly. Every edit makes a
     * new row, and breakRow separates breaks from lessons.
     */
    public static final class PeriodRow {

        private final long id;
        private final String name;
        private final String shortName;
        private final String start;
        private final String end;
        /**
         * Kept as text for the table column; savePeriodsState parses it back to an integer before
         * storing.
         */
        private final String duration;
        private final boolean breakRow;

        private PeriodRow(long id, String name, String shortName, String start, String end, String duration, boolean breakRow) {
            this.id = id;
            this.name = name;
            this.shortName = shortName;
            this.start = start;
            this.end = end;
            this.duration = duration;
            this.breakRow = breakRow;
        }
    }
}
