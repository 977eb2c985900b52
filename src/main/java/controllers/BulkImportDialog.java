/*
 * Turns pasted text into new class, subject or teacher entries, one per non-blank line, each
 * paired with a one-word nickname. The public show method opens a modal window whose Import button
 * passes the pasted text and the current rows to prepareInputs. prepareInputs cleans the lines and
 * rejects duplicate class or subject names. It then picks each nickname in paste order, checking
 * it against a shared set of already reserved nicknames so that none repeats. Normalized keys are
 * used for every comparison, so spacing, case, digit script and common Arabic spelling variants do
 * not make two names look different.
 */
package controllers;

import helpers.ProjectDatabase;
import helpers.Terminology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Paste-based import dialog for class/subject/teacher names.
 * It also auto-generates unique one-word nicknames for subjects/teachers.
 */
public final class BulkImportDialog {

    /**
     * Characters matched here are deleted by normalizeArabic, so a name written with or without
     * these marks gives the same key.
     */
    private static final Pattern DIACRITICS =
            Pattern.compile("[\\u0610-\\u061A\\u064B-\\u065F\\u0670\\u06D6-\\u06ED]");

    /**
     * Tokens whose normalized form is in this set are never counted by isUsableNameToken, so a
     * teacher nickname is never built from one of them.
     */
    private static final Set<String> NAME_PARTICLES = new HashSet<>(Arrays.asList(
            "ال", "بن", "ابن", "بنت", "ابو", "ابي"
    ));

    private BulkImportDialog() {
    }

    /**
     * Blocks until the window closes and returns the prepared inputs, or null if the user cancels
     * or closes the window without a successful import; when currentRows is null the existing rows
     * are loaded from the database for the chosen kind.
     */
    public static List<ProjectDatabase.EntityInput> show(Window owner,
                                                         ProjectDatabase.EntityKind kind,
                                                         List<ProjectDatabase.EntityRecord> currentRows) {
        ImportWindow window = new ImportWindow(owner, kind,
                currentRows == null ? ProjectDatabase.loadEntities(kind) : currentRows);
        return window.showAndWait();
    }

    /**
     * Holds the state of one dialog: the rows to check against and the result, which the Import
     * button fills and showAndWait reads after the stage closes.
     */
    private static final class ImportWindow {

        private final ProjectDatabase.EntityKind kind;
        private final List<ProjectDatabase.EntityRecord> currentRows;
        private final Stage stage = new Stage();
        private final TextArea pasteArea = new TextArea();
        /**
         * Stays null unless importNames produced a non-empty list, so a cancel or a window close
         * returns null to the caller.
         */
        private List<ProjectDatabase.EntityInput> result;

        ImportWindow(Window owner,
                     ProjectDatabase.EntityKind kind,
                     List<ProjectDatabase.EntityRecord> currentRows) {
            this.kind = kind;
            // Works on its own list, so later changes to the caller's list do not affect the
            // duplicate and nickname checks.
            this.currentRows = new ArrayList<>(currentRows);

            stage.initOwner(owner);
            // Window-modal, so the owner cannot be used while the import is open and showAndWait
            // returns only after this stage closes.
            stage.initModality(Modality.WINDOW_MODAL);
            stage.setTitle(BulkImportDialog.titleFor(kind));
            stage.getIcons().add(new Image(BulkImportDialog.class
                    .getResourceAsStream("/images/AljadwalPlus_32.png")));
            stage.setMinWidth(650);
            stage.setMinHeight(380);
            stage.setResizable(true);

            Label instruction = new Label(instructionFor(kind));
            instruction.setWrapText(true);
            instruction.setStyle("-fx-font-size: 12px; -fx-font-weight: 800; -fx-text-fill: #425B6B;");

            pasteArea.setPromptText("الصق هنا... كل سجل في سطر مستقل");
            pasteArea.setWrapText(false);
            pasteArea.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            pasteArea.setStyle("-fx-font-family: 'Cairo'; -fx-font-size: 12px; -fx-background-color: #FFFFFF;" +
                    " -fx-border-color: #D7E2E9; -fx-border-width: 1; -fx-background-radius: 10; -fx-border-radius: 10;");
            VBox.setVgrow(pasteArea, Priority.ALWAYS);

            Button cancelButton = new Button("إلغاء");
            cancelButton.setOnAction(e -> stage.close());
            cancelButton.setStyle("-fx-background-color: #FFFFFF; -fx-border-color: #E1E8EE; -fx-border-width: 1; " +
                    "-fx-background-radius: 9; -fx-border-radius: 9; -fx-font-weight: 800; -fx-text-fill: #16324F; -fx-padding: 7 22;");

            Button importButton = new Button("استيراد");
            importButton.setDefaultButton(true);
            importButton.setOnAction(e -> importNames());
            importButton.setStyle("-fx-background-color: #4F86A6; -fx-border-color: #4F86A6; -fx-border-width: 1; " +
                    "-fx-text-fill: white; -fx-font-weight: 800; -fx-background-radius: 9; -fx-border-radius: 9; -fx-padding: 7 24;");

            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);

            HBox actions = new HBox(9, cancelButton, spacer, importButton);
            actions.setAlignment(Pos.CENTER_LEFT);
            actions.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT); // safe RTL button order

            VBox root = new VBox(10, instruction, pasteArea, actions);
            root.setPadding(new Insets(18));
            root.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            root.setStyle("-fx-background-color: #F3F6F9; -fx-font-family: 'Cairo', 'Segoe UI', 'Tahoma', 'Arial'; " +
                    "-fx-font-size: 11.5px; -fx-border-color: #E1E8EE; -fx-border-width: 1;");

            stage.setScene(new Scene(root, 680, 400));
        }

        /**
         * Blocks the calling thread until the stage is closed, either by Cancel or by a successful
         * importNames.
         */
        List<ProjectDatabase.EntityInput> showAndWait() {
            stage.showAndWait();
            return result;
        }

        /**
         * On an empty result or a duplicate-name error, a warning is shown and the stage stays
         * open, so the user can edit the pasted text and try again; only a non-empty list closes
         * the window.
         */
        private void importNames() {
            try {
                result = prepareInputs(kind, pasteArea.getText(), currentRows);
                if (result.isEmpty()) {
                    BulkImportDialog.showWarning("استيراد", "لا توجد أسماء صالحة للاستيراد.");
                    result = null;
                    return;
                }
                stage.close();
            } catch (IllegalArgumentException ex) {
                result = null;
                BulkImportDialog.showWarning("تحقق من البيانات", ex.getMessage());
            }
        }
    }

    /**
     * Runs in this order: parse the lines, reserve the existing nicknames, check names for
     * duplicates, count token frequencies, then choose nicknames one by one. An empty paste
     * returns an empty list before any of the later steps run.
     */
    static List<ProjectDatabase.EntityInput> prepareInputs(ProjectDatabase.EntityKind kind,
                                                           String pastedText,
                                                           List<ProjectDatabase.EntityRecord> currentRows) {
        List<String> names = parseNames(kind, pastedText);
        if (names.isEmpty()) return List.of();

        List<ProjectDatabase.EntityRecord> existing = currentRows == null ? List.of() : currentRows;
        Set<String> reservedNicknames = new LinkedHashSet<>();
        Set<String> existingNames = new HashSet<>();

        // Existing short names are always reserved. Existing names are collected for classes and
        // subjects only, so teachers with the same name are allowed.
        for (ProjectDatabase.EntityRecord row : existing) {
            String shortKey = normalizeKey(row.shortName);
            if (!shortKey.isEmpty()) reservedNicknames.add(shortKey);
            if (kind != ProjectDatabase.EntityKind.TEACHER) {
                String nameKey = normalizeKey(row.name);
                if (!nameKey.isEmpty()) existingNames.add(nameKey);
            }
        }

        // The set starts with the existing names, so a pasted name clashes both with a stored one
        // and with an earlier line. For example, a stored "Math" and a pasted " math" share the
        // key "math", and the first clash throws. Nothing is returned in that case.
        if (kind != ProjectDatabase.EntityKind.TEACHER) {
            Set<String> seen = new HashSet<>(existingNames);
            for (String name : names) {
                String key = normalizeKey(name);
                if (!seen.add(key)) {
                    throw new IllegalArgumentException((kind == ProjectDatabase.EntityKind.CLASS
                            ? "الفصل" : "المادة") + " «" + name + "» موجود مسبقًا أو مكرر في النص.");
                }
            }
        }

        // Covers existing and new names together, so a middle token's rarity is judged across the
        // whole set of names.
        Map<String, Integer> tokenFrequency = buildTokenFrequency(existing, names);
        List<ProjectDatabase.EntityInput> out = new ArrayList<>();

        for (String name : names) {
            String nickname;
            if (kind == ProjectDatabase.EntityKind.CLASS) {
                nickname = name;
            } else if (kind == ProjectDatabase.EntityKind.TEACHER) {
                nickname = generatePersonNickname(name, tokenFrequency, reservedNicknames);
            } else {
                nickname = generateSubjectNickname(name, tokenFrequency, reservedNicknames);
            }

            // Reserving each chosen nickname at once stops later lines in the same paste from
            // picking the same one.
            reservedNicknames.add(normalizeKey(nickname));
            out.add(new ProjectDatabase.EntityInput(name, nickname));
        }
        return out;
    }

    /**
     * "\\R" splits on any line break. The -1 limit keeps trailing empty pieces, and the isEmpty
     * check then drops them along with blank lines.
     */
    private static List<String> parseNames(ProjectDatabase.EntityKind kind, String pastedText) {
        List<String> names = new ArrayList<>();
        String text = pastedText == null ? "" : pastedText;

        for (String raw : text.split("\\R", -1)) {
            String value = cleanDisplayName(raw);
            if (value.isEmpty()) continue;
            names.add(value);
        }
        return names;
    }

    /**
     * Tries candidates in this order: the last usable token, then the first, then the middle
     * tokens, rarest first and shorter first on a tie. It returns the first one not reserved. For
     * example, with usable tokens A B C D and A and D already taken, it tries B and C by
     * frequency. If all of them are taken, it falls back to the last token plus a number, such as
     * D2. A name with no usable tokens becomes a numbered default.
     */
    private static String generatePersonNickname(String name,
                                                 Map<String, Integer> frequency,
                                                 Set<String> reserved) {
        List<String> usable = usableNameTokens(name);
        if (usable.isEmpty()) return uniqueWithNumber("اسم", reserved);
        if (usable.size() == 1) return chooseOrNumber(usable.get(0), reserved);

        String first = usable.get(0);
        String last = usable.get(usable.size() - 1);
        List<String> candidates = new ArrayList<>();
        addCandidate(candidates, last);
        addCandidate(candidates, first);

        List<String> middle = new ArrayList<>();
        for (int i = 1; i < usable.size() - 1; i++) middle.add(usable.get(i));
        // Tokens missing from the frequency map sort as Integer.MAX_VALUE, so they come after
        // every counted token.
        middle.sort(Comparator.comparingInt((String t) -> frequency.getOrDefault(normalizeKey(t), Integer.MAX_VALUE))
                .thenComparingInt(String::length));
        for (String token : middle) addCandidate(candidates, token);

        for (String candidate : candidates) {
            if (!reserved.contains(normalizeKey(candidate))) return cleanNickname(candidate);
        }
        return uniqueWithNumber(last, reserved);
    }

    /**
     * Same candidate order as the person version, but built from all tokens. Particles and
     * one-letter tokens are allowed here, and since buildTokenFrequency does not count them, they
     * sort after counted middle tokens.
     */
    private static String generateSubjectNickname(String name,
                                                  Map<String, Integer> frequency,
                                                  Set<String> reserved) {
        List<String> parts = tokens(name);
        if (parts.isEmpty()) return uniqueWithNumber("مادة", reserved);
        if (parts.size() == 1) return chooseOrNumber(parts.get(0), reserved);

        String first = parts.get(0);
        String last = parts.get(parts.size() - 1);
        List<String> candidates = new ArrayList<>();
        addCandidate(candidates, last);
        addCandidate(candidates, first);

        List<String> middle = new ArrayList<>();
        for (int i = 1; i < parts.size() - 1; i++) middle.add(parts.get(i));
        middle.sort(Comparator.comparingInt((String t) -> frequency.getOrDefault(normalizeKey(t), Integer.MAX_VALUE))
                .thenComparingInt(String::length));
        for (String token : middle) addCandidate(candidates, token);

        for (String candidate : candidates) {
            if (!reserved.contains(normalizeKey(candidate))) return cleanNickname(candidate);
        }
        return uniqueWithNumber(last, reserved);
    }

    private static List<String> usableNameTokens(String name) {
        List<String> usable = new ArrayList<>();
        for (String token : tokens(name)) {
            if (isUsableNameToken(token)) usable.add(token);
        }
        return usable;
    }

    /**
     * Counts in how many names a token appears, not how many times in total, because addNameTokens
     * counts a token only once per name.
     */
    private static Map<String, Integer> buildTokenFrequency(List<ProjectDatabase.EntityRecord> existing,
                                                            List<String> newNames) {
        Map<String, Integer> frequency = new HashMap<>();
        for (ProjectDatabase.EntityRecord record : existing) addNameTokens(frequency, record.name);
        for (String name : newNames) addNameTokens(frequency, name);
        return frequency;
    }

    private static void addNameTokens(Map<String, Integer> frequency, String name) {
        Set<String> seenInName = new HashSet<>();
        for (String token : tokens(name)) {
            if (!isUsableNameToken(token)) continue;
            String key = normalizeKey(token);
            if (key.isEmpty() || !seenInName.add(key)) continue;
            frequency.merge(key, 1, Integer::sum);
        }
    }

    /**
     * The particle and length checks use the normalized form, so spelling variants of a particle
     * are also rejected. Tokens shorter than two code points are rejected.
     */
    private static boolean isUsableNameToken(String token) {
        String value = cleanNickname(token);
        String normalized = normalizeArabic(value);
        if (value.isEmpty() || normalized.isEmpty()) return false;
        if (NAME_PARTICLES.contains(normalized)) return false;
        return normalized.codePointCount(0, normalized.length()) >= 2;
    }

    /**
     * Skips blanks and anything containing whitespace. A candidate whose normalized key matches
     * one already listed is dropped, so the first spelling in candidate order is kept.
     */
    private static void addCandidate(List<String> candidates, String candidate) {
        String clean = cleanNickname(candidate);
        if (clean.isEmpty() || containsWhitespace(clean)) return;
        String key = normalizeKey(clean);
        for (String existing : candidates) {
            if (normalizeKey(existing).equals(key)) return;
        }
        candidates.add(clean);
    }

    private static String chooseOrNumber(String base, Set<String> reserved) {
        String clean = cleanNickname(base);
        if (!reserved.contains(normalizeKey(clean))) return clean;
        return uniqueWithNumber(clean, reserved);
    }

    /**
     * Appends 2, 3, … until the normalized key is free. For example, with "x" and "x2" reserved,
     * the result is "x3". A blank base becomes a fixed default word before the check.
     */
    private static String uniqueWithNumber(String base, Set<String> reserved) {
        String clean = cleanNickname(base);
        if (clean.isEmpty()) clean = "اسم";
        if (!reserved.contains(normalizeKey(clean))) return clean;
        int n = 2;
        while (reserved.contains(normalizeKey(clean + n))) n++;
        return clean + n;
    }

    /**
     * Strips leading and trailing punctuation and symbols from each space-separated piece, so
     * "(Math)," becomes "Math". Pieces made only of such characters are dropped.
     */
    private static List<String> tokens(String name) {
        String clean = cleanDisplayName(name);
        if (clean.isEmpty()) return List.of();
        List<String> out = new ArrayList<>();
        for (String raw : clean.split("\\s+")) {
            String token = raw.replaceAll("^[\\p{P}\\p{S}]+|[\\p{P}\\p{S}]+$", "");
            if (!token.isEmpty()) out.add(token);
        }
        return out;
    }

    /**
     * Returns null rather than an empty string for a blank or null input.
     */
    static String normalizeClassName(String raw) {
        String value = cleanDisplayName(raw);
        return value.isEmpty() ? null : value;
    }

    /**
     * True only when, after trimming, the value is non-empty and has no whitespace inside.
     */
    static boolean isSingleWordNickname(String value) {
        String clean = cleanNickname(value);
        return !clean.isEmpty() && !containsWhitespace(clean);
    }

    static String normalizedKey(String value) {
        return normalizeKey(value);
    }

    static String cleanName(String value) {
        return cleanDisplayName(value);
    }

    static String cleanShortName(String value) {
        return cleanNickname(value);
    }
    /**
     * Turns no-break spaces into spaces, trims, and collapses runs of spaces and tabs into one
     * space. Other whitespace inside the text is left as is.
     */
    private static String cleanDisplayName(String value) {
        if (value == null) return "";
        return value.replace('\u00A0', ' ').trim().replaceAll("[\\t ]+", " ");
    }

    /**
     * Only trims. Inner spaces are kept so that containsWhitespace can still spot a nickname of
     * more than one word.
     */
    private static String cleanNickname(String value) {
        return value == null ? "" : value.replace('\u00A0', ' ').trim();
    }

    private static boolean containsWhitespace(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) return true;
        }
        return false;
    }

    /**
     * Builds the comparison key used everywhere in this class: digits to ASCII, Arabic letters
     * folded, all whitespace removed, then lowercased. For example, "Grade ١" and "grade1" give
     * the same key.
     */
    private static String normalizeKey(String value) {
        return normalizeArabic(normalizeDigits(value == null ? "" : value))
                .replaceAll("\\s+", "")
                .toLowerCase();
    }

    /**
     * Removes the elongation character and the diacritic marks, folds the alef variants to a bare
     * alef, and maps alef maksura to yeh. After this, the variant spellings compare equal.
     */
    private static String normalizeArabic(String value) {
        if (value == null) return "";
        String s = value.replace('\u00A0', ' ').replace("ـ", "");
        s = DIACRITICS.matcher(s).replaceAll("");
        s = s.replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا').replace('ٱ', 'ا');
        s = s.replace('ى', 'ي');
        return s.trim();
    }

    /**
     * Maps Arabic-Indic and extended Arabic-Indic digits to ASCII by their offset from zero; for
     * example, '٣' becomes '3'. All other characters pass through unchanged.
     */
    private static String normalizeDigits(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '٠' && c <= '٩') out.append((char) ('0' + (c - '٠')));
            else if (c >= '۰' && c <= '۹') out.append((char) ('0' + (c - '۰')));
            else out.append(c);
        }
        return out.toString();
    }

    /**
     * Any kind other than teacher or subject gets the class title.
     */
    private static String titleFor(ProjectDatabase.EntityKind kind) {
        if (kind == ProjectDatabase.EntityKind.TEACHER) return "استيراد " + Terminology.teacherPlural();
        if (kind == ProjectDatabase.EntityKind.SUBJECT) return "استيراد المواد";
        return "استيراد الفصول";
    }

    private static String instructionFor(ProjectDatabase.EntityKind kind) {
        if (kind == ProjectDatabase.EntityKind.CLASS) {
            return "الصق أسماء الفصول، كل فصل في سطر مستقل، ثم اضغط استيراد.";
        }
        if (kind == ProjectDatabase.EntityKind.SUBJECT) {
            return "الصق أسماء المواد، كل مادة في سطر مستقل، ثم اضغط استيراد.";
        }
        return "الصق أسماء المعلمين، كل معلم في سطر مستقل، ثم اضغط استيراد.";
    }

    private static void styleSecondaryButton(Button button) {
        button.setStyle("-fx-background-color: white; -fx-border-color: #cfd7e3; -fx-border-width: 1; " +
                "-fx-background-radius: 5; -fx-border-radius: 5; -fx-font-weight: bold; -fx-padding: 7 18;");
    }

    /**
     * When there is no active dashboard controller, nothing is shown, and the import window simply
     * stays open.
     */
    private static void showWarning(String title, String message) {
        MainDashboardController controller = MainDashboardController.getActiveInstance();
        if (controller != null) controller.showWarningMessage(title, message);
    }
}
