/*
 * Runs the timetable print dialog: the user picks a table kind, page orientation, a
 * tables-per-page layout and up to four font sizes, then exports a PDF on a background thread.
 * Font sizes are kept in profiles keyed by kind, orientation and layout, and cached in memory
 * after their first load from the project database. Each change of selection first stores the
 * spinner values into the outgoing profile, then loads and shows the incoming one. Saving writes
 * the visible profile back to the database, and export reads the same profile to fill the exporter
 * options.
 */
package controllers;

import helpers.DatabaseBackupService;
import helpers.ProjectDatabase;
import helpers.Terminology;
import helpers.TimetablePdfExporter;
import helpers.TimetablePdfExporter.PageOrientation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

public class PrintController {

    /**
     * Bounds and step for every font spinner, in points; saved, typed and default values are all
     * clamped into this range.
     */
    private static final double MIN_FONT = 4.5;
    private static final double MAX_FONT = 24.0;
    private static final double FONT_STEP = 0.5;

    @FXML private ComboBox<TableChoice> tableTypeCombo;
    @FXML private RadioButton landscapeRadio;
    @FXML private RadioButton portraitRadio;
    @FXML private ComboBox<Integer> acrossCombo;
    @FXML private ComboBox<Integer> downCombo;
    @FXML private HBox tableCountRow;
    @FXML private GridPane fontGrid;
    @FXML private Label fontLabel1;
    @FXML private Label fontLabel2;
    @FXML private Label fontLabel3;
    @FXML private Label fontLabel4;
    @FXML private Spinner<Double> fontSpinner1;
    @FXML private Spinner<Double> fontSpinner2;
    @FXML private Spinner<Double> fontSpinner3;
    @FXML private Spinner<Double> fontSpinner4;
    @FXML private CheckBox includeTotalsCheck;
    @FXML private Button exportButton;

    /**
     * Cache of font profiles per context; entries are created on first access by loading from the
     * database and are then edited in place.
     */
    private final Map<ProfileKey, FontProfile> fontProfiles = new HashMap<>();
    /**
     * Kind and key whose profile the spinners currently show; storeVisibleProfile writes into the
     * profile for this key, so they must be updated only after storing.
     */
    private TimetablePdfExporter.TableKind currentKind;
    private ProfileKey currentProfileKey;

    @FXML
    public void initialize() {
        // Display texts come from TableChoice.toString; the teacher choice text depends on
        // Terminology.isGirlsSchool.
        tableTypeCombo.setItems(FXCollections.observableArrayList(
                new TableChoice(TimetablePdfExporter.TableKind.GENERAL_TEACHERS,
                        Terminology.isGirlsSchool()
                                ? "\u0627\u0644\u062c\u062f\u0648\u0644 \u0627\u0644\u0639\u0627\u0645 \u0644\u0644\u0645\u0639\u0644\u0645\u0627\u062a"
                                : "\u0627\u0644\u062c\u062f\u0648\u0644 \u0627\u0644\u0639\u0627\u0645 \u0644\u0644\u0645\u0639\u0644\u0645\u064a\u0646"),
                new TableChoice(TimetablePdfExporter.TableKind.GENERAL_CLASSES,
                        "\u0627\u0644\u062c\u062f\u0648\u0644 \u0627\u0644\u0639\u0627\u0645 \u0644\u0644\u0641\u0635\u0648\u0644"),
                new TableChoice(TimetablePdfExporter.TableKind.GENERAL_WAITING,
                        "\u0627\u0644\u062c\u062f\u0648\u0644 \u0627\u0644\u0639\u0627\u0645 \u0644\u0644\u0627\u0646\u062a\u0638\u0627\u0631"),
                new TableChoice(TimetablePdfExporter.TableKind.INDIVIDUAL_TEACHERS,
                        "\u062c\u062f\u0627\u0648\u0644 " + Terminology.teacherPluralAcc() + " \u0645\u0641\u0631\u062f\u0629"),
                new TableChoice(TimetablePdfExporter.TableKind.INDIVIDUAL_CLASSES,
                        "\u062c\u062f\u0627\u0648\u0644 \u0627\u0644\u0641\u0635\u0648\u0644 \u0645\u0641\u0631\u062f\u0629")));
        acrossCombo.setItems(FXCollections.observableArrayList(1, 2, 3, 4));
        downCombo.setItems(FXCollections.observableArrayList(1, 2, 3, 4));
        // Index 1 selects the value 2, so the layout defaults to two tables across and two down.
        acrossCombo.getSelectionModel().select(1);
        downCombo.getSelectionModel().select(1);

        styleSharedFilterCombo(tableTypeCombo);
        styleSharedFilterCombo(acrossCombo);
        styleSharedFilterCombo(downCombo);

        configureSpinner(fontSpinner1);
        configureSpinner(fontSpinner2);
        configureSpinner(fontSpinner3);
        configureSpinner(fontSpinner4);

        // Listeners are attached only after this first selection, so initialization sets kind, key
        // and spinners directly instead of going through changeProfileContext.
        tableTypeCombo.getSelectionModel().selectFirst();
        currentKind = tableTypeCombo.getValue() == null ? null : tableTypeCombo.getValue().kind;
        currentProfileKey = profileKeyForSelection();
        refreshForKind();

        tableTypeCombo.valueProperty().addListener((obs, oldValue, newValue) -> changeProfileContext());
        // Only a radio becoming selected changes the context; its deselection events are ignored.
        landscapeRadio.selectedProperty().addListener((obs, oldValue, selected) -> {
            if (selected) changeProfileContext();
        });
        portraitRadio.selectedProperty().addListener((obs, oldValue, selected) -> {
            if (selected) changeProfileContext();
        });
        acrossCombo.valueProperty().addListener((obs, oldValue, newValue) -> changeProfileContext());
        downCombo.valueProperty().addListener((obs, oldValue, newValue) -> changeProfileContext());
    }

    /**
     * Null-tolerant; the button cell falls back to the prompt text when nothing is selected, and
     * list cells recolour on hover and selection.
     */
    private static <T> void styleSharedFilterCombo(ComboBox<T> combo) {
        if (combo == null) return;
        combo.setButtonCell(new ListCell<>() {
            @Override protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setAlignment(Pos.CENTER);
                setText(empty || item == null ? combo.getPromptText() : item.toString());
                setStyle("-fx-background-color: transparent; -fx-text-fill: #324D5E; "
                        + "-fx-font-size: 11px; -fx-font-weight: 700;");
            }
        });
        // Each list cell restyles from hover, selection listeners and updateSelected, so its
        // background tracks the current state: selected first, then hover, then white.
        combo.setCellFactory(list -> new ListCell<>() {
            {
                hoverProperty().addListener((obs, oldValue, newValue) -> refreshStyle());
                selectedProperty().addListener((obs, oldValue, newValue) -> refreshStyle());
            }
            private void refreshStyle() {
                String background = isSelected() ? "#D9EEF7" : isHover() ? "#EEF6FB" : "#FFFFFF";
                setStyle("-fx-background-color: " + background + "; -fx-text-fill: #324D5E; "
                        + "-fx-font-size: 11px; -fx-font-weight: 700;");
            }
            @Override protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setAlignment(Pos.CENTER);
                setText(empty || item == null ? null : item.toString());
                refreshStyle();
            }
            @Override public void updateSelected(boolean selected) {
                super.updateSelected(selected);
                refreshStyle();
            }
        });
    }

    /**
     * Starts each spinner at 7 points within the shared range; editable so typed text can be read
     * by spinnerValue.
     */
    private void configureSpinner(Spinner<Double> spinner) {
        spinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(
                MIN_FONT, MAX_FONT, 7, FONT_STEP));
        spinner.setEditable(true);
    }

    /**
     * Order matters: the visible values are stored under the old key before currentKind and
     * currentProfileKey are replaced, otherwise unsaved edits would be written into the new
     * profile or lost.
     */
    private void changeProfileContext() {
        storeVisibleProfile();
        TableChoice choice = tableTypeCombo.getValue();
        currentKind = choice == null ? null : choice.kind;
        currentProfileKey = profileKeyForSelection();
        refreshForKind();
    }

    /**
     * General kinds always use a 1×1 layout in the key, so the layout combos do not split their
     * profiles; for example GENERAL_CLASSES landscape with 3 across gives (GENERAL_CLASSES,
     * LANDSCAPE, 1, 1). Returns null when no table kind is chosen.
     */
    private ProfileKey profileKeyForSelection() {
        TableChoice choice = tableTypeCombo.getValue();
        if (choice == null) return null;
        PageOrientation orientation = portraitRadio.isSelected()
                ? PageOrientation.PORTRAIT : PageOrientation.LANDSCAPE;
        boolean individual = choice.kind == TimetablePdfExporter.TableKind.INDIVIDUAL_TEACHERS
                || choice.kind == TimetablePdfExporter.TableKind.INDIVIDUAL_CLASSES;
        int across = individual ? selectedInt(acrossCombo, 1) : 1;
        int down = individual ? selectedInt(downCombo, 1) : 1;
        return new ProfileKey(choice.kind, orientation, across, down);
    }

    /**
     * A null key yields a fresh default profile that is not cached; any other key is loaded once
     * and then reused from the map.
     */
    private FontProfile profileFor(ProfileKey key) {
        if (key == null) return defaultProfile(TimetablePdfExporter.TableKind.GENERAL_TEACHERS);
        return fontProfiles.computeIfAbsent(key, this::loadProfile);
    }

    /**
     * Maps the stored setting names for the kind onto the four profile slots; a name missing from
     * the saved map keeps the default for that slot, and slots a kind does not use are set to 0.
     */
    private FontProfile loadProfile(ProfileKey key) {
        FontProfile defaults = defaultProfile(key.kind);
        try {
            Map<String, Double> saved = ProjectDatabase.loadPrintFontSettings(
                    storageKindName(key.kind), key.orientation.name(), key.across, key.down);
            return switch (key.kind) {
                case GENERAL_TEACHERS -> new FontProfile(
                        value(saved, "teacherName", defaults.first),
                        value(saved, "className", defaults.second),
                        value(saved, "waiting", defaults.third), 0);
                case GENERAL_CLASSES -> new FontProfile(
                        value(saved, "className", defaults.first),
                        value(saved, "subject", defaults.second), 0, 0);
                case GENERAL_WAITING -> new FontProfile(
                        value(saved, "waitingTeacherName", defaults.first), 0, 0, 0);
                case INDIVIDUAL_TEACHERS -> new FontProfile(
                        value(saved, "teacherTitle", defaults.first),
                        value(saved, "className", defaults.second),
                        value(saved, "subject", defaults.third),
                        value(saved, "waiting", defaults.fourth));
                case INDIVIDUAL_CLASSES -> new FontProfile(
                        value(saved, "classTitle", defaults.first),
                        value(saved, "subject", defaults.second),
                        value(saved, "teacherName", defaults.third), 0);
            };
        } catch (SQLException ex) {
            ex.printStackTrace();
            return defaults;
        }
    }

    /**
     * GENERAL_WAITING is stored under the GENERAL_CLASSES name, so both kinds share storage rows;
     * they use different setting names, waitingTeacherName versus className and subject.
     */
    private String storageKindName(TimetablePdfExporter.TableKind kind) {
        return kind == TimetablePdfExporter.TableKind.GENERAL_WAITING
                ? TimetablePdfExporter.TableKind.GENERAL_CLASSES.name()
                : kind.name();
    }

    /**
     * Saved values are clamped before use: a stored 30 becomes 24.0 and a stored 3 becomes 4.5.
     */
    private double value(Map<String, Double> saved, String key, double fallback) {
        Double value = saved.get(key);
        return value == null ? fallback : clampFont(value);
    }

    /**
     * Zero marks a slot the kind does not use; such slots are hidden by refreshForKind, so the
     * zero is never shown or clamped.
     */
    private FontProfile defaultProfile(TimetablePdfExporter.TableKind kind) {
        return switch (kind) {
            case GENERAL_TEACHERS -> new FontProfile(11, 15, 7, 0);
            case GENERAL_CLASSES -> new FontProfile(10, 9, 0, 0);
            case GENERAL_WAITING -> new FontProfile(9, 0, 0, 0);
            case INDIVIDUAL_TEACHERS -> new FontProfile(11, 15, 9, 7);
            case INDIVIDUAL_CLASSES -> new FontProfile(11, 9, 11, 0);
        };
    }

    /**
     * Does nothing until a kind and a key exist; otherwise it enables the layout row only for
     * individual kinds and shows the totals option only for the general teachers table.
     */
    private void refreshForKind() {
        if (currentKind == null || currentProfileKey == null) return;
        boolean individual = currentKind == TimetablePdfExporter.TableKind.INDIVIDUAL_TEACHERS
                || currentKind == TimetablePdfExporter.TableKind.INDIVIDUAL_CLASSES;
        tableCountRow.setDisable(!individual);
        // The disabled layout row is also dimmed to 0.42 opacity so it reads as inactive.
        tableCountRow.setOpacity(individual ? 1.0 : 0.42);
        includeTotalsCheck.setVisible(currentKind == TimetablePdfExporter.TableKind.GENERAL_TEACHERS);
        // setManaged false removes the checkbox from layout, so it takes no space for the other
        // kinds.
        includeTotalsCheck.setManaged(currentKind == TimetablePdfExporter.TableKind.GENERAL_TEACHERS);

        FontProfile profile = profileFor(currentProfileKey);
        // Labels are passed in slot order, matching the setting names used in loadProfile and
        // saveDefaults; a null label hides that row.
        switch (currentKind) {
            case GENERAL_TEACHERS -> showFontRows(profile,
                    "\u0627\u0633\u0645 " + Terminology.teacherSingular(),
                    "\u0627\u0633\u0645 \u0627\u0644\u0641\u0635\u0644",
                    "\u0627\u0644\u0627\u0646\u062a\u0638\u0627\u0631", null);
            case GENERAL_CLASSES -> showFontRows(profile,
                    "\u0627\u0633\u0645 \u0627\u0644\u0641\u0635\u0644",
                    "\u0627\u0633\u0645 \u0627\u0644\u0645\u0627\u062f\u0629", null, null);
            case GENERAL_WAITING -> showFontRows(profile,
                    "\u0627\u0633\u0645 \u0627\u0644\u0645\u0639\u0644\u0645", null, null, null);
            case INDIVIDUAL_TEACHERS -> showFontRows(profile,
                    "\u0627\u0633\u0645 " + Terminology.teacherSingular(),
                    "\u0627\u0633\u0645 \u0627\u0644\u0641\u0635\u0644",
                    "\u0627\u0633\u0645 \u0627\u0644\u0645\u0627\u062f\u0629",
                    "\u0627\u0644\u0627\u0646\u062a\u0638\u0627\u0631");
            case INDIVIDUAL_CLASSES -> showFontRows(profile,
                    "\u0627\u0633\u0645 \u0627\u0644\u0641\u0635\u0644",
                    "\u0627\u0633\u0645 \u0627\u0644\u0645\u0627\u062f\u0629",
                    "\u0627\u0633\u0645 " + Terminology.teacherSingular(), null);
        }
    }

    /**
     * Slot i of the profile goes to row i; rows with a null label are hidden.
     */
    private void showFontRows(FontProfile profile, String l1, String l2, String l3, String l4) {
        setFontRow(fontLabel1, fontSpinner1, l1, profile.first);
        setFontRow(fontLabel2, fontSpinner2, l2, profile.second);
        setFontRow(fontLabel3, fontSpinner3, l3, profile.third);
        setFontRow(fontLabel4, fontSpinner4, l4, profile.fourth);
    }

    /**
     * A hidden row is neither laid out nor updated, so its spinner keeps whatever value it last
     * held.
     */
    private void setFontRow(Label label, Spinner<Double> spinner, String text, double value) {
        boolean visible = text != null;
        label.setVisible(visible);
        label.setManaged(visible);
        spinner.setVisible(visible);
        spinner.setManaged(visible);
        if (!visible) return;
        label.setText(text);
        setSpinnerValue(spinner, value);
    }

    /**
     * Clamps before setting, so values outside 4.5 to 24 never reach the value factory.
     */
    private void setSpinnerValue(Spinner<Double> spinner, double value) {
        var vf = spinner.getValueFactory();
        if (vf != null) vf.setValue(clampFont(value));
    }

    private double clampFont(double value) {
        return Math.max(MIN_FONT, Math.min(MAX_FONT, value));
    }

    /**
     * Prefers the editor text because typed text is not yet in the spinner value until it is
     * committed. A comma is accepted as the decimal separator, so "9,5" gives 9.5, and "30" gives
     * 24.0, which is also written back into the spinner.
     */
    private double spinnerValue(Spinner<Double> spinner, double fallback) {
        try {
            if (spinner.isEditable() && spinner.getEditor() != null) {
                String text = spinner.getEditor().getText();
                if (text != null && !text.isBlank()) {
                    double parsed = Double.parseDouble(text.trim().replace(',', '.'));
                    parsed = clampFont(parsed);
                    spinner.getValueFactory().setValue(parsed);
                    return parsed;
                }
            }
        } catch (Exception ignored) {}
        Double value = spinner.getValue();
        return value == null ? fallback : clampFont(value);
    }

    /**
     * Copies the visible spinner values into the cached profile for currentProfileKey. Rows three
     * and four are read only while managed, so hidden spinners do not overwrite those stored
     * values.
     */
    private void storeVisibleProfile() {
        if (currentProfileKey == null) return;
        FontProfile profile = profileFor(currentProfileKey);
        profile.first = spinnerValue(fontSpinner1, profile.first);
        profile.second = spinnerValue(fontSpinner2, profile.second);
        profile.third = fontSpinner3.isManaged() ? spinnerValue(fontSpinner3, profile.third) : profile.third;
        profile.fourth = fontSpinner4.isManaged() ? spinnerValue(fontSpinner4, profile.fourth) : profile.fourth;
    }

    /**
     * Stores the visible values first, then persists only the slots the current kind uses, under
     * the shared storage name and the current key's orientation and layout.
     */
    @FXML
    private void saveDefaults(ActionEvent event) {
        if (currentKind == null || currentProfileKey == null) return;
        storeVisibleProfile();
        FontProfile p = profileFor(currentProfileKey);
        // Insertion order follows slot order.
        Map<String, Double> values = new LinkedHashMap<>();
        switch (currentKind) {
            case GENERAL_TEACHERS -> {
                values.put("teacherName", p.first);
                values.put("className", p.second);
                values.put("waiting", p.third);
            }
            case GENERAL_CLASSES -> {
                values.put("className", p.first);
                values.put("subject", p.second);
            }
            case GENERAL_WAITING -> values.put("waitingTeacherName", p.first);
            case INDIVIDUAL_TEACHERS -> {
                values.put("teacherTitle", p.first);
                values.put("className", p.second);
                values.put("subject", p.third);
                values.put("waiting", p.fourth);
            }
            case INDIVIDUAL_CLASSES -> {
                values.put("classTitle", p.first);
                values.put("subject", p.second);
                values.put("teacherName", p.third);
            }
        }
        try {
            ProjectDatabase.savePrintFontSettings(storageKindName(currentProfileKey.kind),
                    currentProfileKey.orientation.name(), currentProfileKey.across, currentProfileKey.down, values);
            // Success and failure are both reported through the active dashboard; a database error
            // leaves the in-memory profile unchanged.
            info("\u062a\u0645 \u0627\u0644\u062d\u0641\u0638", "\u062a\u0645 \u062d\u0641\u0638 \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u062e\u0637 \u0644\u0647\u0630\u0647 \u0627\u0644\u062d\u0627\u0644\u0629.");
        } catch (SQLException ex) {
            ex.printStackTrace();
            warning("\u062a\u0639\u0630\u0631 \u0627\u0644\u062d\u0641\u0638", "\u062a\u0639\u0630\u0631 \u062d\u0641\u0638 \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u062e\u0637.");
        }
    }

    /**
     * Stores the visible values before anything else so that buildOptions, which reads the cached
     * profile, sees text typed but not yet committed.
     */
    @FXML
    private void pdfAction(ActionEvent event) {
        TableChoice choice = tableTypeCombo.getValue();
        if (choice == null) return;
        storeVisibleProfile();

        FileChooser chooser = new FileChooser();
        chooser.setTitle("\u062a\u0635\u062f\u064a\u0631 PDF");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("\u0645\u0644\u0641 PDF", "*.pdf"));
        chooser.setInitialFileName(defaultFileName(choice));
        try {
            // Failing to find the desktop only logs a message; the chooser then opens at its
            // default location.
            File desktop = DatabaseBackupService.getDesktopDirectory();
            if (desktop != null && desktop.isDirectory()) chooser.setInitialDirectory(desktop);
        } catch (Exception ex) {
            System.out.println("\u062a\u0639\u0630\u0631 \u062a\u062d\u062f\u064a\u062f "
                    + "\u0633\u0637\u062d \u0627\u0644\u0645\u0643\u062a\u0628: "
                    + ex.getMessage());
        }

        Window owner = ((Node) event.getSource()).getScene().getWindow();
        File selected = chooser.showSaveDialog(owner);
        // A cancelled dialog returns null and ends the export.
        if (selected == null) return;
        String pathText = selected.getAbsolutePath();
        // The extension check ignores case: "Plan" becomes "Plan.pdf", while "Plan.PDF" is kept.
        if (!pathText.toLowerCase().endsWith(".pdf")) {
            selected = new File(pathText + ".pdf");
        }

        // Options are built here on the FX thread because they read controls; the task only writes
        // files.
        TimetablePdfExporter.Options options = buildOptions(choice);
        Path target = selected.toPath();
        // The button stays disabled until one of the task handlers re-enables it, which blocks a
        // second export running at once.
        exportButton.setDisable(true);
        Task<Path> task = new Task<>() {
            @Override protected Path call() throws Exception {
                return exportWithOpenFileFallback(target, options);
            }
        };
        // Task handlers run on the FX thread; a returned path that differs from the chosen one
        // means a numbered sibling was written, and its name is added to the message.
        task.setOnSucceeded(e -> {
            exportButton.setDisable(false);
            Path savedTarget = task.getValue();
            String message = "تم حفظ ملف PDF بنجاح.";
            if (savedTarget != null && !savedTarget.equals(target)) {
                message += "\n\u0627\u0644\u0645\u0644\u0641 \u0627\u0644\u0623\u0635\u0644\u064a \u0645\u0641\u062a\u0648\u062d\u060c "
                        + "\u0644\u0630\u0644\u0643 \u062a\u0645 \u0627\u0644\u062d\u0641\u0638 \u0628\u0627\u0633\u0645: "
                        + savedTarget.getFileName();
            }
            info("\u062a\u0645 \u0627\u0644\u062a\u0635\u062f\u064a\u0631", message);
        });
        task.setOnFailed(e -> {
            exportButton.setDisable(false);
            Throwable ex = task.getException();
            // Falls back to a fixed text when the exception is missing or has a blank message.
            String message = ex == null || ex.getMessage() == null || ex.getMessage().isBlank()
                    ? "\u062a\u0639\u0630\u0631 \u0625\u0646\u0634\u0627\u0621 \u0645\u0644\u0641 PDF." : ex.getMessage();
            warning("\u062a\u0639\u0630\u0631 \u0627\u0644\u062a\u0635\u062f\u064a\u0631", message);
        });
        // Daemon thread, so a running export does not keep the JVM alive after the application
        // exits.
        Thread worker = new Thread(task, "timetable-pdf-export");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * If the first write fails and the target already exists, such as a file held open by a
     * viewer, it tries "name (1).pdf" up to "name (99).pdf", skipping numbers that already exist,
     * and returns the path that worked. A failure on a target that does not exist is rethrown at
     * once.
     */
    private Path exportWithOpenFileFallback(Path target, TimetablePdfExporter.Options options)
            throws IOException {
        try {
            TimetablePdfExporter.export(target, options);
            return target;
        } catch (IOException first) {
            if (!Files.exists(target)) throw first;
            IOException last = first;
            for (int i = 1; i <= 99; i++) {
                Path alternative = numberedSibling(target, i);
                if (Files.exists(alternative)) continue;
                try {
                    TimetablePdfExporter.export(alternative, options);
                    return alternative;
                } catch (IOException ex) {
                    last = ex;
                }
            }
            // Throws the last failure; if all 99 siblings already exist this is still the first
            // exception.
            throw last;
        }
    }

    /**
     * Inserts " (n)" before the last dot: "Plan.pdf" with 2 gives "Plan (2).pdf". With no dot or a
     * leading dot the whole name is the base and ".pdf" is appended, so "Plan" gives "Plan
     * (1).pdf".
     */
    private Path numberedSibling(Path target, int number) {
        Path fileNamePath = target.getFileName();
        String fileName = fileNamePath == null ? "جدول.pdf" : fileNamePath.toString();
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : ".pdf";
        String numbered = base + " (" + number + ")" + ext;
        // The absolute path is used so a bare file name still gets a parent directory to resolve
        // against.
        Path parent = target.toAbsolutePath().getParent();
        return parent == null ? Path.of(numbered) : parent.resolve(numbered);
    }

    /**
     * Across and down are copied for every kind, and only the font fields of the chosen kind are
     * set; the rest keep the Options defaults.
     */
    private TimetablePdfExporter.Options buildOptions(TableChoice choice) {
        TimetablePdfExporter.Options options = new TimetablePdfExporter.Options();
        options.tableKind = choice.kind;
        options.orientation = portraitRadio.isSelected()
                ? PageOrientation.PORTRAIT : PageOrientation.LANDSCAPE;
        options.tablesAcross = selectedInt(acrossCombo, 1);
        options.tablesDown = selectedInt(downCombo, 1);
        options.includeGeneralTeacherTotals = includeTotalsCheck.isSelected();
        // The key is rebuilt from the controls, so it matches the profile storeVisibleProfile has
        // just updated.
        ProfileKey key = profileKeyForSelection();
        FontProfile p = profileFor(key);
        switch (choice.kind) {
            case GENERAL_TEACHERS -> {
                options.generalTeacherNameFontPt = (float) p.first;
                options.generalTeacherClassFontPt = (float) p.second;
                options.generalTeacherWaitingFontPt = (float) p.third;
            }
            case GENERAL_CLASSES -> {
                options.generalClassNameFontPt = (float) p.first;
                options.generalClassSubjectFontPt = (float) p.second;
            }
            case GENERAL_WAITING -> options.generalWaitingTeacherFontPt = (float) p.first;
            case INDIVIDUAL_TEACHERS -> {
                options.individualTeacherTitleFontPt = (float) p.first;
                options.individualTeacherClassFontPt = (float) p.second;
                options.individualTeacherSubjectFontPt = (float) p.third;
                options.individualTeacherWaitingFontPt = (float) p.fourth;
            }
            case INDIVIDUAL_CLASSES -> {
                options.individualClassTitleFontPt = (float) p.first;
                options.individualClassSubjectFontPt = (float) p.second;
                options.individualClassTeacherFontPt = (float) p.third;
            }
        }
        return options;
    }

    /**
     * Returns the fallback when the combo has no value.
     */
    private int selectedInt(ComboBox<Integer> combo, int fallback) {
        Integer value = combo.getValue();
        return value == null ? fallback : value;
    }

    /**
     * Initial file name for the save dialog, following the same kind and terminology choices as
     * the combo texts.
     */
    private String defaultFileName(TableChoice choice) {
        return switch (choice.kind) {
            case GENERAL_TEACHERS -> Terminology.isGirlsSchool()
                    ? "\u0627\u0644\u062c\u062f\u0648\u0644 \u0627\u0644\u0639\u0627\u0645 "
                    + "\u0644\u0644\u0645\u0639\u0644\u0645\u0627\u062a.pdf"
                    : "\u0627\u0644\u062c\u062f\u0648\u0644 \u0627\u0644\u0639\u0627\u0645 "
                    + "\u0644\u0644\u0645\u0639\u0644\u0645\u064a\u0646.pdf";
            case GENERAL_CLASSES -> "\u0627\u0644\u062c\u062f\u0648\u0644 \u0627\u0644\u0639\u0627\u0645 "
                    + "\u0644\u0644\u0641\u0635\u0648\u0644.pdf";
            case GENERAL_WAITING -> "\u0627\u0644\u062c\u062f\u0648\u0644 \u0627\u0644\u0639\u0627\u0645 "
                    + "\u0644\u0644\u0627\u0646\u062a\u0638\u0627\u0631.pdf";
            case INDIVIDUAL_TEACHERS -> "\u062c\u062f\u0627\u0648\u0644 "
                    + Terminology.teacherPluralAcc() + ".pdf";
            case INDIVIDUAL_CLASSES -> "\u062c\u062f\u0627\u0648\u0644 \u0627\u0644\u0641\u0635\u0648\u0644.pdf";
        };
    }

    /**
     * Assumes the button sits in a window that is a Stage.
     */
    @FXML private void closeWindow(ActionEvent event) {
        ((Stage) ((Node) event.getSource()).getScene().getWindow()).close();
    }

    /**
     * Messages go through the active dashboard controller; with none active they are silently
     * dropped.
     */
    private void info(String title, String message) {
        MainDashboardController controller = MainDashboardController.getActiveInstance();
        if (controller != null) controller.showInfoMessage(title, message);
    }

    private void warning(String title, String message) {
        MainDashboardController controller = MainDashboardController.getActiveInstance();
        if (controller != null) controller.showWarningMessage(title, message);
    }

    /**
     * Mutable slots whose meaning depends on the table kind, e.g. for GENERAL_TEACHERS first is
     * the teacher name, second the class name and third the waiting entry; unused slots hold 0.
     */
    private static final class FontProfile {
        double first, second, third, fourth;
        FontProfile(double first, double second, double third, double fourth) {
            this.first = first; this.second = second; this.third = third; this.fourth = fourth;
        }
    }

    /**
     * toString supplies the text the combo shows for each choice.
     */
    private static final class TableChoice {
        final TimetablePdfExporter.TableKind kind;
        final String text;
        TableChoice(TimetablePdfExporter.TableKind kind, String text) {
            this.kind = kind; this.text = text;
        }
        @Override public String toString() { return text; }
    }

    /**
     * Record equality on all four components makes it the cache key, so any change of kind,
     * orientation or individual layout selects a separate profile.
     */
    private record ProfileKey(TimetablePdfExporter.TableKind kind,
                              PageOrientation orientation, int across, int down) {}
}
