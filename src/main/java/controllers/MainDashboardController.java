/*
 * Controls the main window: it shows a start page behind a loading overlay, checks access on a
 * background thread, and then unlocks the UI, opens a signup page, or shows a notice and exits.
 * The access check first reads the newest signup row from the local SQLite database, then asks the
 * license service about that phone, this program code and this device ID, and mirrors the answer
 * back into the local row. Short notices appear in a transparent floating Stage owned by the main
 * window, which follows it as it moves or resizes and fades out after a delay based on message
 * length. Blocking confirm and custom dialogs can be called from any thread; off the FX thread
 * they are run on it through a FutureTask and the caller waits for the answer. Shared state is the
 * lazily built notice Stage, its labels and running animations, the current start page controller,
 * and the top menu lock flag.
 */
package controllers;

import helpers.SchedulerEngine;

import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ResourceBundle;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import main.DeviceIdManager;
import main.LicenseApiClient;
import main.SqliteConnection;

public class MainDashboardController implements Initializable {

    /**
     * Sent to the license service as the program identifier and used as the program_code filter
     * when looking up a device binding.
     */
    private static final String PROGRAM_CODE = "aljadwalPlus";
    /**
     * Sent to the license service with each startup check.
     */
    private static final String APP_VERSION = "2.5";

    /**
     * Set in initialize, so it points at the most recently initialized controller; other screens
     * reach the dashboard through getActiveInstance.
     */
    private static MainDashboardController activeInstance;

    @FXML private StackPane rootPane;
    @FXML private BorderPane mainBorderPane;
    @FXML private StackPane loaderPane;
    @FXML private StackPane contentHolder;
    /**
     * Only hidden in initialize; notices are shown in the floating Stage built by
     * ensureFloatingMessageStage instead.
     */
    @FXML private HBox topMessageBar;

    // مكونات داخل FXML غير مرئية ولا مدارة.
    // الإشعارات العلوية تظهر في نافذة عائمة فوق Stage البرنامج.
    @FXML private Label topMessageTitleLabel;
    @FXML private Label topMessageTextLabel;

    /**
     * Auto-hide timer for the current notice; it is replaced on each new notice so an older timer
     * cannot hide a newer message.
     */
    private PauseTransition topMessageDelay;
    /**
     * Built once on first use and then reused; it stays null while the main window has no Stage,
     * and every notice call is then dropped.
     */
    private Stage topMessageStage;
    private VBox floatingMessageCard;
    private Label floatingMessageTitleLabel;
    private Label floatingMessageTextLabel;
    private FadeTransition topMessageFadeIn;
    private FadeTransition topMessageFadeOut;
    /**
     * Guards bindFloatingMessageStagePosition so the owner listeners are attached only once.
     */
    private boolean floatingMessageStageBound;

    /**
     * Set whenever loadCenter loads the start page; refreshFromProject and the menu lock are
     * forwarded to it.
     */
    private StartPageController startPageController;

    /**
     * Remembered lock state, pushed into a start page controller that is loaded later, since that
     * controller does not exist when the flag changes.
     */
    private boolean topMenuDisabled = true;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Registered first so that pages loaded just below can already reach this controller
        // through getActiveInstance.
        activeInstance = this;

        if (loaderPane != null) {
            loaderPane.setVisible(false);
            loaderPane.setManaged(false);
        }

        if (topMessageBar != null) {
            topMessageBar.setVisible(false);
            topMessageBar.setManaged(false);
        }

        // The menu starts locked and stays locked until the startup check succeeds; nothing here
        // unlocks it directly.
        setTopMenuDisabled(true);

        // The start page is loaded before the loader is shown, so its controller receives the
        // locked state in loadCenter and then sits behind the overlay.
        loadCenter("/views/StartPage.fxml");
        showLoader();

        // Deferred with runLater so the check starts after initialize returns, when rootPane is
        // more likely to be in a shown window and notices can find an owner Stage.
        Platform.runLater(this::runStartupAccessCheck);
    }

    /**
     * Loads an FXML view into the content area and links its controller to the dashboard. Any
     * failure, including a missing resource, is printed and the old content stays in place, so
     * callers get no error signal.
     */
    private void loadCenter(String fxmlPath) {
        try {
            URL url = getClass().getResource(fxmlPath);

            if (url == null) {
                throw new RuntimeException("FXML NOT FOUND: " + fxmlPath);
            }

            FXMLLoader loader = new FXMLLoader(url);
            Parent content = loader.load();

            Object controller = loader.getController();

            // The start page controller gets the current lock state before its view is placed on
            // screen, so it never appears briefly unlocked.
            if (controller instanceof StartPageController) {
                startPageController = (StartPageController) controller;
                startPageController.setTopMenuDisabled(topMenuDisabled);
            }

            if (controller instanceof SignupPageController) {
                ((SignupPageController) controller).setMainDashboardController(this);
            }

            // contentHolder is preferred; the BorderPane center is used only when the FXML has no
            // content holder.
            if (contentHolder != null) {
                contentHolder.getChildren().setAll(content);
            } else {
                mainBorderPane.setCenter(content);
            }

            // Any notice still on screen is faded out on every page change.
            hideTopMessageBar();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the flag and forwards it at once when a start page controller exists; otherwise
     * loadCenter applies it when the start page loads.
     */
    public void setTopMenuDisabled(boolean disabled) {
        topMenuDisabled = disabled;

        if (startPageController != null) {
            startPageController.setTopMenuDisabled(disabled);
        }
    }

    /**
     * Called after signup completes: it reloads a fresh start page, runs engine preparation off
     * the FX thread behind the loader, and only then unlocks the UI and shows the caller's
     * message. On failure the UI stays locked with a warning notice.
     */
    public void openStartPageAfterSignup(String messageTitle, String message) {
        setTopMenuDisabled(true);
        loadCenter("/views/StartPage.fxml");
        showLoader();

        Task<Void> prepareTask = new Task<Void>() {
            @Override
            protected Void call() {
                SchedulerEngine.prepare();
                return null;
            }
        };

        // Success and failure handlers of a Task run on the FX thread, so UI calls here need no
        // runLater.
        prepareTask.setOnSucceeded(event -> {
            try {
                // The refresh happens before hideLoader, so the user never sees a stale start page
                // in an unlocked state; a refresh exception leaves the UI locked.
                refreshFromProject();
                hideLoader();

                showInfoMessage(
                        messageTitle,
                        message
                );
            } catch (Exception ex) {
                ex.printStackTrace();
                stopLoaderAndKeepLocked();
                showWarningMessage(
                        "رسالة تنبيه:",
                        "تعذر تجهيز بيانات البرنامج، حاول مرة أخرى."
                );
            }
        });

        prepareTask.setOnFailed(event -> {
            if (prepareTask.getException() != null) {
                prepareTask.getException().printStackTrace();
            }

            stopLoaderAndKeepLocked();

            showWarningMessage(
                    "رسالة تنبيه:",
                    "تعذر تجهيز بيانات البرنامج، حاول مرة أخرى."
            );
        });

        // A daemon thread does not keep the JVM alive if the application exits while preparation
        // is still running.
        Thread thread = new Thread(prepareTask, "startup-core-preparation-after-signup");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Shows the overlay in front of everything and disables both the top menu and the content, so
     * no page input gets through while work runs.
     */
    public void showLoader() {
        if (loaderPane != null) {
            loaderPane.setManaged(true);
            loaderPane.setVisible(true);
            loaderPane.toFront();
        }

        setTopMenuDisabled(true);

        if (contentHolder != null) {
            contentHolder.setDisable(true);
        }
    }

    /**
     * Reverses showLoader and also unlocks the top menu, whatever lock state existed before the
     * loader was shown.
     */
    public void hideLoader() {
        if (loaderPane != null) {
            loaderPane.setVisible(false);
            loaderPane.setManaged(false);
        }

        setTopMenuDisabled(false);

        if (contentHolder != null) {
            contentHolder.setDisable(false);
        }
    }

    /**
     * Used on failures: the overlay is removed so the notice can be seen, but the menu and the
     * content stay disabled so the user cannot go on.
     */
    private void stopLoaderAndKeepLocked() {
        if (loaderPane != null) {
            loaderPane.setVisible(false);
            loaderPane.setManaged(false);
        }

        setTopMenuDisabled(true);

        if (contentHolder != null) {
            contentHolder.setDisable(true);
        }
    }

    /**
     * Runs the action on a daemon thread with the loader shown. The loader is hidden on both
     * success and failure, and hideLoader re-enables the menu and content either way; exceptions
     * are only printed.
     */
    public void runWithLoader(Runnable action) {
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                action.run();
                return null;
            }
        };

        // The running and success handlers already run on the FX thread; runLater only pushes the
        // loader change to the next pulse.
        task.setOnRunning(event -> Platform.runLater(() -> showLoader()));
        task.setOnSucceeded(event -> Platform.runLater(() -> hideLoader()));
        task.setOnFailed(event -> {
            Platform.runLater(() -> hideLoader());

            if (task.getException() != null) {
                task.getException().printStackTrace();
            }
        });

        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs the access check and, if access is allowed, engine preparation in one background task,
     * then picks one of three outcomes on the FX thread: unlock, open signup, or warn and exit.
     */
    private void runStartupAccessCheck() {
        Task<StartupCheckResult> accessTask = new Task<StartupCheckResult>() {
            @Override
            protected StartupCheckResult call() {
                StartupCheckResult result = checkAccessOnOpen();

                // بعد نجاح التحقق يبدأ تجهيز بيانات المحرك مباشرة داخل نفس اللودر.
                if (result != null && result.allowOpen) {
                    // Preparation is done inside the same task, so the loader stays up from the
                    // access check through data preparation with no gap.
                    SchedulerEngine.prepare();
                }

                return result;
            }
        };

        accessTask.setOnSucceeded(event -> {
            StartupCheckResult result = accessTask.getValue();

            // A null result is treated as a failed check: the UI stays locked and a warning is
            // shown, but the application does not exit.
            if (result == null) {
                stopLoaderAndKeepLocked();

                showWarningMessage(
                    "رسالة تنبيه:",
                    "تعذر التحقق من الحساب، حاول مرة أخرى."
                );

                return;
            }

            // The refresh and hideLoader run only after preparation has finished in the background
            // task, because the start page reads prepared data.
            if (result.allowOpen) {
                try {
                    refreshFromProject();
                    hideLoader();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    stopLoaderAndKeepLocked();

                    showWarningMessage(
                        "رسالة تنبيه:",
                        "تعذر تجهيز بيانات البرنامج، حاول مرة أخرى."
                    );
                }

                return;
            }

            // The signup page must be usable, so the overlay is removed and the content is
            // enabled, but the top menu stays locked until signup finishes through
            // openStartPageAfterSignup.
            if (result.openSignupPage) {
                if (loaderPane != null) {
                    loaderPane.setVisible(false);
                    loaderPane.setManaged(false);
                }

                if (contentHolder != null) {
                    contentHolder.setDisable(false);
                }

                setTopMenuDisabled(true);
                loadCenter("/views/SignupPage.fxml");
                return;
            }

            // Denied access: the UI stays locked while the alert is shown, and
            // showAlertAndExitAfterDelay ends the application five seconds later.
            stopLoaderAndKeepLocked();
            showAlertAndExitAfterDelay(result.alertType, result.alertTitle, result.alertMessage);
        });

        // Any exception escaping call() lands here; the UI stays locked with a warning and the
        // application keeps running.
        accessTask.setOnFailed(event -> {
            if (accessTask.getException() != null) {
                accessTask.getException().printStackTrace();
            }

            stopLoaderAndKeepLocked();

            showWarningMessage(
                "رسالة تنبيه:",
                "تعذر تجهيز بيانات البرنامج، حاول مرة أخرى."
            );
        });

        Thread thread = new Thread(accessTask, "startup-check-and-core-preparation");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Works in two phases: it reads the newest local signup phone, then asks the license service
     * whether this device may open. Every path returns a result, so errors become a deny that ends
     * in exit, a missing local row opens signup, and only an allow from the service unlocks the
     * UI.
     */
    private StartupCheckResult checkAccessOnOpen() {
        String schoolPhone;

        // The try-with-resources here closes only the connection; the statement and result set are
        // closed by hand on each path that returns.
        try (Connection localConn = SqliteConnection.connect()) {

            if (localConn == null) {
                return StartupCheckResult.deny(
                        Alert.AlertType.ERROR,
                        "رسالة تنبيه:",
                        "تعذر اعداد اتصال بالقاعدة، سيتم إغلاق البرنامج."
                );
            }

            // Only the row with the highest id counts, so after several signups the most recent
            // phone is the one that gets checked.
            String localSql =
                    "SELECT schoolPhone " +
                    "FROM signup " +
                    "ORDER BY id DESC " +
                    "LIMIT 1";

            PreparedStatement localStmt = localConn.prepareStatement(localSql);
            ResultSet localRs = localStmt.executeQuery();

            // An empty signup table means this install never signed up, which sends the user to
            // the signup page instead of denying access.
            if (!localRs.next()) {
                localRs.close();
                localStmt.close();
                return StartupCheckResult.openSignup();
            }

            schoolPhone = localRs.getString("schoolPhone");

            localRs.close();
            localStmt.close();

            // The trimmed phone must be exactly ten digits starting with 0 then 5; for example, a
            // value with a leading space passes once trimmed, while a nine-digit value or one
            // starting with 06 is denied.
            if (schoolPhone == null || schoolPhone.trim().isEmpty() || !schoolPhone.trim().matches("^[0][5][0-9]{8}$")) {
                return StartupCheckResult.deny(
                        Alert.AlertType.ERROR,
                        "رسالة تنبيه:",
                        "لا يوجد حساب محلي للجوال، سيتم إغلاق البرنامج."
                );
            }

            // The trimmed value is what goes to the service and is used as the local upsert key,
            // so stray spaces in the database do not change the lookup.
            schoolPhone = schoolPhone.trim();

        } catch (Exception e) {
            e.printStackTrace();
            return StartupCheckResult.deny(
                    Alert.AlertType.ERROR,
                    "رسالة تنبيه:",
                    "حدث خطأ أثناء التحقق من الحساب، سيتم إغلاق البرنامج."
            );
        }

        try {
            String currentDeviceID = DeviceIdManager.getDeviceID();

            LicenseApiClient.LicenseApiResponse apiResponse = LicenseApiClient.check(
                    schoolPhone,
                    PROGRAM_CODE,
                    currentDeviceID,
                    APP_VERSION
            );

            if (apiResponse == null) {
                return StartupCheckResult.deny(
                        Alert.AlertType.ERROR,
                        "رسالة تنبيه:",
                        "تعذر التحقق من الحساب، سيتم إغلاق البرنامج."
                );
            }

            // The service can also send the user to signup, for example when it has no account for
            // this phone; the local row is then left as it is.
            if (apiResponse.openSignupPage) {
                return StartupCheckResult.openSignup();
            }

            // Only a non-blank status is mirrored locally. An allow with a blank status still
            // opens the program, but the local row is not updated.
            if (apiResponse.allowOpen) {
                // القاعدة المحلية تحفظ نسخة من الجوال واسم المدرسة وآخر حالة.
                if (apiResponse.status != null && !apiResponse.status.trim().isEmpty()) {
                    updateLocalSignupState(
                            schoolPhone,
                            apiResponse.schoolName,
                            apiResponse.schoolCity,
                            currentDeviceID,
                            apiResponse.status,
                            apiResponse.isSignup
                    );
                }

                return StartupCheckResult.allow();
            }

            // A case-insensitive "expired" status maps to WARNING and anything else to ERROR;
            // showAlertAndExitAfterDelay shows both with the warning style.
            Alert.AlertType alertType =
                    "expired".equalsIgnoreCase(apiResponse.status)
                            ? Alert.AlertType.WARNING
                            : Alert.AlertType.ERROR;

            // The service's title and message are used only when non-blank; otherwise the fixed
            // fallback texts are used, so the notice is never empty.
            String title =
                    apiResponse.messageTitle != null && !apiResponse.messageTitle.trim().isEmpty()
                            ? apiResponse.messageTitle
                            : "رسالة تنبيه:";

            String message =
                    apiResponse.message != null && !apiResponse.message.trim().isEmpty()
                            ? apiResponse.message
                            : "تعذر التحقق من الحساب، سيتم إغلاق البرنامج.";

            return StartupCheckResult.deny(alertType, title, message);

        } catch (Exception e) {
            e.printStackTrace();
            return StartupCheckResult.deny(
                    Alert.AlertType.ERROR,
                    "رسالة تنبيه:",
                    "حدث خطأ أثناء التحقق من الحساب، سيتم إغلاق البرنامج."
            );
        }
    }

    /**
     * Checks the device binding for a signup and this program code on a server connection. It
     * returns true only when a binding row exists, its saved device ID is non-blank and exactly
     * equal to currentDeviceID. In that case it also stamps last_seen_at, and bumps signupCount
     * when asked. Any exception, including a null currentDeviceID, yields false.
     */
    private boolean validateProgramDevice(Connection serverConn, int signupId, String currentDeviceID, boolean incrementSignupCount) {
        try {
            String checkSql =
                    "SELECT id, deviceID " +
                    "FROM signup_program_devices " +
                    "WHERE signup_id = ? " +
                    "AND program_code = ?";

            PreparedStatement checkStmt = serverConn.prepareStatement(checkSql);
            checkStmt.setInt(1, signupId);
            checkStmt.setString(2, PROGRAM_CODE);

            ResultSet rs = checkStmt.executeQuery();

            // Only the first matching row is read; further rows for the same signup and program
            // are ignored.
            if (rs.next()) {
                int id = rs.getInt("id");
                String savedDeviceID = rs.getString("deviceID");

                rs.close();
                checkStmt.close();

                if (savedDeviceID == null || savedDeviceID.trim().isEmpty()) {
                    return false;
                }

                // The comparison is exact and case-sensitive, with no trimming of either ID.
                if (!currentDeviceID.equals(savedDeviceID)) {
                    return false;
                }

                // Only the boolean picks the optional SQL fragment, and the row id is still bound
                // as a parameter. For example, incrementSignupCount true gives "SET last_seen_at =
                // CURRENT_TIMESTAMP, signupCount = signupCount + 1 WHERE id = ?".
                String updateSql =
                        "UPDATE signup_program_devices " +
                        "SET last_seen_at = CURRENT_TIMESTAMP" +
                        (incrementSignupCount ? ", signupCount = signupCount + 1" : "") +
                        " WHERE id = ?";

                PreparedStatement updateStmt = serverConn.prepareStatement(updateSql);
                updateStmt.setInt(1, id);
                updateStmt.executeUpdate();
                updateStmt.close();

                return true;
            }

            // لا يوجد ربط مسبق، لا يتم الربط أثناء الفحص.
            rs.close();
            checkStmt.close();

            return false;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Upserts the local signup row keyed by schoolPhone with the service's latest answer. It
     * returns quietly when there is no connection or the phone is blank, and it only prints
     * errors, so a failed update never blocks the allow decision already made.
     */
    private void updateLocalSignupState(
            String schoolPhone,
            String schoolName,
            String schoolCity,
            String deviceID,
            String status,
            int isSignup
    ) {
        try (Connection conn = SqliteConnection.connect()) {

            if (conn == null || schoolPhone == null || schoolPhone.trim().isEmpty()) {
                return;
            }

            String checkSql = "SELECT id FROM signup WHERE schoolPhone = ?";
            PreparedStatement checkStmt = conn.prepareStatement(checkSql);
            checkStmt.setString(1, schoolPhone);
            ResultSet rs = checkStmt.executeQuery();

            if (rs.next()) {
                // COALESCE keeps the stored name and city when the service sends null for them, so
                // a partial answer does not wipe known values; device ID, status and is_signup are
                // always overwritten.
                String updateSql =
                        "UPDATE signup " +
                        "SET schoolName = COALESCE(?, schoolName), " +
                        "schoolCity = COALESCE(?, schoolCity), " +
                        "deviceID = ?, " +
                        "status = ?, " +
                        "is_signup = ? " +
                        "WHERE schoolPhone = ?";

                PreparedStatement pstmt = conn.prepareStatement(updateSql);
                pstmt.setString(1, schoolName);
                pstmt.setString(2, schoolCity);
                pstmt.setString(3, deviceID);
                pstmt.setString(4, status);
                pstmt.setInt(5, isSignup);
                pstmt.setString(6, schoolPhone);
                pstmt.executeUpdate();
                pstmt.close();

            } else {
                String insertSql =
                        "INSERT INTO signup (schoolName, schoolPhone, schoolCity, deviceID, status, is_signup) " +
                        "VALUES (?, ?, ?, ?, ?, ?)";

                PreparedStatement pstmt = conn.prepareStatement(insertSql);
                // A new row gets empty strings instead of nulls for a missing name or city, unlike
                // the update path, which keeps the old values.
                pstmt.setString(1, schoolName == null ? "" : schoolName);
                pstmt.setString(2, schoolPhone);
                pstmt.setString(3, schoolCity == null ? "" : schoolCity);
                pstmt.setString(4, deviceID);
                pstmt.setString(5, status);
                pstmt.setInt(6, isSignup);
                pstmt.executeUpdate();
                pstmt.close();
            }

            // The check statement stays open through the update or insert and is closed only
            // afterwards.
            rs.close();
            checkStmt.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null while rootPane is not yet in a scene or its window is not a Stage, for example
     * during initialize; callers treat null as "no owner yet".
     */
    private Stage resolveWindowStage() {
        try {
            if (rootPane == null || rootPane.getScene() == null) {
                return null;
            }

            if (!(rootPane.getScene().getWindow() instanceof Stage)) {
                return null;
            }

            return (Stage) rootPane.getScene().getWindow();

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stamps last_seen_at for the given phone on a server connection; a null connection or a blank
     * phone makes it a no-op, and errors are only printed.
     */
    private void updateServerLastSeen(Connection serverConn, String schoolPhone) {
        try {
            if (serverConn == null || schoolPhone == null || schoolPhone.trim().isEmpty()) {
                return;
            }

            String sql = "UPDATE signup SET last_seen_at = CURRENT_TIMESTAMP WHERE schoolPhone = ?";
            PreparedStatement stmt = serverConn.prepareStatement(sql);
            stmt.setString(1, schoolPhone);
            stmt.executeUpdate();
            stmt.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Outcome of the startup check. The three factories produce exactly one of allow, open signup,
     * or deny, and only deny carries the alert type, title and message.
     */
    private static class StartupCheckResult {
        private final boolean allowOpen;
        private final boolean openSignupPage;
        private final Alert.AlertType alertType;
        private final String alertTitle;
        private final String alertMessage;

        private StartupCheckResult(boolean allowOpen, boolean openSignupPage, Alert.AlertType alertType, String alertTitle, String alertMessage) {
            this.allowOpen = allowOpen;
            this.openSignupPage = openSignupPage;
            this.alertType = alertType;
            this.alertTitle = alertTitle;
            this.alertMessage = alertMessage;
        }

        private static StartupCheckResult allow() {
            return new StartupCheckResult(true, false, null, null, null);
        }

        private static StartupCheckResult openSignup() {
            return new StartupCheckResult(false, true, null, null, null);
        }

        private static StartupCheckResult deny(Alert.AlertType alertType, String alertTitle, String alertMessage) {
            return new StartupCheckResult(false, false, alertType, alertTitle, alertMessage);
        }
    }

    /**
     * Gives a dialog or notice Stage the same icons as the main window, falling back to the
     * bundled 32-pixel image; any error leaves the Stage without an icon.
     */
    private void applyAppIcon(Stage stage) {
        try {
            if (stage == null) {
                return;
            }

            // Clearing first keeps icons from piling up if this is called again on the same Stage.
            stage.getIcons().clear();

            Stage ownerStage = resolveWindowStage();

            if (ownerStage != null && !ownerStage.getIcons().isEmpty()) {
                stage.getIcons().addAll(ownerStage.getIcons());
                return;
            }

            tryLoadAlertIcon(stage, "/images/AljadwalPlus_32.png");

        } catch (Exception ignored) {
        }
    }

    /**
     * Returns false when the resource is missing or cannot be read, leaving the Stage icons
     * unchanged.
     */
    private boolean tryLoadAlertIcon(Stage stage, String path) {
        try (InputStream is = getClass().getResourceAsStream(path)) {

            if (is == null) {
                return false;
            }

            stage.getIcons().add(new Image(is));
            return true;

        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Shows the message as a notice and closes the application five seconds later whatever the
     * user does. ERROR and WARNING use the warning style; any other type uses the info style.
     */
    private void showAlertAndExitAfterDelay(
            Alert.AlertType type,
            String title,
            String message
    ) {
        if (type == Alert.AlertType.ERROR || type == Alert.AlertType.WARNING) {
            showWarningMessage(title, message);
        } else {
            showInfoMessage(title, message);
        }

        // Five seconds lets the notice be read; a long message with a visible time above five
        // seconds is cut off by the exit.
        PauseTransition delay = new PauseTransition(Duration.seconds(5));
        delay.setOnFinished(event -> Platform.exit());
        delay.play();
    }

    public static MainDashboardController getActiveInstance() {
        return activeInstance;
    }

    /**
     * Does nothing until a start page has been loaded.
     */
    public void refreshFromProject() {
        if (startPageController != null) {
            startPageController.refreshFromProject();
        }
    }

    public void showInfoMessage(String title, String message) {
        showTopMessageBar(title, message, false);
    }

    public void showWarningMessage(String title, String message) {
        showTopMessageBar(title, message, true);
    }

    /**
     * Blocking yes/no prompt that can be called from any thread. On the FX thread it opens the
     * dialog directly; elsewhere it waits on a FutureTask run by the FX thread. An interrupt or a
     * dialog error gives false.
     */
    public boolean showConfirmMessage(String title, String message) {
        if (Platform.isFxApplicationThread()) {
            return showConfirmDialog(title, message);
        }

        FutureTask<Boolean> future = new FutureTask<>(() -> showConfirmDialog(title, message));
        Platform.runLater(future);

        try {
            return future.get();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Shows a notice in the floating Stage, replacing any notice already shown, and hides it on a
     * timer. It runs on the FX thread, marshalled if needed, and is dropped silently while no
     * owner Stage exists.
     */
    private void showTopMessageBar(String title, String message, boolean warning) {
        Runnable action = () -> {
            ensureFloatingMessageStage();

            if (topMessageStage == null || floatingMessageCard == null || floatingMessageTitleLabel == null || floatingMessageTextLabel == null) {
                return;
            }

            // Stopping the old timer and fades first keeps an earlier notice's timer or fade-out
            // from hiding or dimming this one.
            stopTopMessageAnimations();

            String cleanTitle = title == null ? "" : title.trim();

            if (cleanTitle.isEmpty()) {
                // A blank title falls back to a default warning or confirmation heading, chosen by
                // the warning flag.
                cleanTitle = warning ? "رسالة تنبيه:" : "رسالة تأكيد:";
            }

            String cleanMessage = message == null ? "" : message.trim();

            floatingMessageTitleLabel.setText(cleanTitle);
            floatingMessageTextLabel.setText(cleanMessage);
            setMessageStyle(warning);

            // The card starts invisible and is sized and placed before the Stage is shown, so the
            // user sees no flash at the old size or position.
            floatingMessageCard.setOpacity(0);
            resizeFloatingMessageCard();
            topMessageStage.sizeToScene();
            positionFloatingMessageStage();

            if (!topMessageStage.isShowing()) {
                topMessageStage.show();
            } else {
                topMessageStage.toFront();
            }

            topMessageStage.setAlwaysOnTop(true);
            // Positioned again after show because showing can change the scene size, and the
            // focused owner window may differ from the one used before.
            positionFloatingMessageStage();

            topMessageFadeIn = new FadeTransition(Duration.millis(220), floatingMessageCard);
            topMessageFadeIn.setFromValue(0);
            topMessageFadeIn.setToValue(1);
            topMessageFadeIn.playFromStart();

            // Visible time is 2.8 seconds plus one second per 55 characters, clamped to 2.8..7.0.
            // For example, an empty message gives 2.8 s, 110 characters give 4.8 s, and 300
            // characters give 8.25 s, which becomes 7.0 s.
            double visibleSeconds = Math.max(2.8, Math.min(7.0, 2.8 + (cleanMessage.length() / 55.0)));

            topMessageDelay = new PauseTransition(Duration.seconds(visibleSeconds));
            topMessageDelay.setOnFinished(event -> hideTopMessageBar());
            topMessageDelay.playFromStart();
        };

        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    /**
     * Cancels the auto-hide timer, then fades the card from its current opacity to 0 over 180 ms
     * and hides the Stage. If the Stage is not showing, it only clears the text.
     */
    public void hideTopMessageBar() {
        Runnable action = () -> {
            if (topMessageDelay != null) {
                topMessageDelay.stop();
                topMessageDelay = null;
            }

            if (topMessageStage == null || floatingMessageCard == null) {
                return;
            }

            if (topMessageFadeIn != null) {
                topMessageFadeIn.stop();
                topMessageFadeIn = null;
            }

            if (topMessageFadeOut != null) {
                topMessageFadeOut.stop();
            }

            if (!topMessageStage.isShowing()) {
                clearFloatingMessageText();
                return;
            }

            topMessageFadeOut = new FadeTransition(Duration.millis(180), floatingMessageCard);
            // Starting from the current opacity means a notice hidden halfway through its fade-in
            // does not jump to full opacity first.
            topMessageFadeOut.setFromValue(floatingMessageCard.getOpacity());
            topMessageFadeOut.setToValue(0);
            // The Stage is hidden only when the fade-out ends; a new notice that arrives first
            // stops this fade, so its finish handler never runs.
            topMessageFadeOut.setOnFinished(event -> {
                if (topMessageStage != null) {
                    topMessageStage.hide();
                }

                topMessageFadeOut = null;
                clearFloatingMessageText();
            });
            topMessageFadeOut.playFromStart();
        };

        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    /**
     * Hides at once, with no fade, stopping every timer and animation first so none of them can
     * later show or hide the Stage again.
     */
    public void hideTopMessageBarNow() {
        Runnable action = () -> {
            stopTopMessageAnimations();

            if (floatingMessageCard != null) {
                floatingMessageCard.setOpacity(0);
            }

            if (topMessageStage != null && topMessageStage.isShowing()) {
                topMessageStage.hide();
            }

            clearFloatingMessageText();
        };

        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    /**
     * Stops and drops the auto-hide timer and both fades, so none of their finish handlers can run
     * afterwards.
     */
    private void stopTopMessageAnimations() {
        if (topMessageDelay != null) {
            topMessageDelay.stop();
            topMessageDelay = null;
        }

        if (topMessageFadeIn != null) {
            topMessageFadeIn.stop();
            topMessageFadeIn = null;
        }

        if (topMessageFadeOut != null) {
            topMessageFadeOut.stop();
            topMessageFadeOut = null;
        }
    }

    /**
     * Builds the notice Stage once, only when the main window's Stage is available. The Stage is
     * transparent, non-modal, owned by the main window and always on top, and it is kept and
     * reused for every later notice.
     */
    private void ensureFloatingMessageStage() {
        if (topMessageStage != null) {
            return;
        }

        Stage primaryStage = resolveWindowStage();

        if (primaryStage == null) {
            return;
        }

        floatingMessageTitleLabel = new Label();
        floatingMessageTitleLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        floatingMessageTitleLabel.setAlignment(Pos.CENTER_LEFT);
        floatingMessageTitleLabel.setMaxWidth(Double.MAX_VALUE);
        floatingMessageTitleLabel.setWrapText(true);
        floatingMessageTitleLabel.setTextOverrun(OverrunStyle.CLIP);

        floatingMessageTextLabel = new Label();
        floatingMessageTextLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        floatingMessageTextLabel.setAlignment(Pos.CENTER_LEFT);
        floatingMessageTextLabel.setMaxWidth(Double.MAX_VALUE);
        floatingMessageTextLabel.setWrapText(true);
        floatingMessageTextLabel.setTextOverrun(OverrunStyle.CLIP);

        floatingMessageCard = new VBox(4, floatingMessageTitleLabel, floatingMessageTextLabel);
        floatingMessageCard.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        floatingMessageCard.setAlignment(Pos.CENTER_LEFT);
        // These widths are starting values only; resizeFloatingMessageCard replaces them before
        // each show based on the owner window width.
        floatingMessageCard.setMinWidth(480);
        floatingMessageCard.setPrefWidth(760);
        floatingMessageCard.setMaxWidth(920);
        floatingMessageCard.setMinHeight(82);
        floatingMessageCard.setPrefHeight(Region.USE_COMPUTED_SIZE);
        floatingMessageCard.setMaxHeight(Region.USE_COMPUTED_SIZE);
        floatingMessageCard.setOpacity(0);

        StackPane overlay = new StackPane(floatingMessageCard);
        overlay.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // The card sits top-centered in a transparent overlay, so only the styled card is drawn.
        overlay.setAlignment(Pos.TOP_CENTER);
        overlay.setStyle("-fx-background-color: transparent;");

        Scene scene = new Scene(overlay);
        applyJadwalStylesheet(scene);
        scene.setFill(Color.TRANSPARENT);

        topMessageStage = new Stage(StageStyle.TRANSPARENT);
        topMessageStage.initModality(Modality.NONE);
        topMessageStage.initOwner(primaryStage);
        topMessageStage.setResizable(false);
        topMessageStage.setAlwaysOnTop(true);
        topMessageStage.setScene(scene);

        applyAppIcon(topMessageStage);

        // Repositioned on show as well, because the final size is known only once the Stage is
        // showing.
        topMessageStage.setOnShown(event -> positionFloatingMessageStage());
        // Text is cleared whenever the Stage hides, including when the owner is minimized.
        topMessageStage.setOnHidden(event -> clearFloatingMessageText());

        // Listeners are attached to the main Stage, not to whatever window is focused at the
        // moment.
        bindFloatingMessageStagePosition(primaryStage);
    }

    /**
     * Keeps the notice anchored to the owner as it moves or resizes, and hides it when the owner
     * is minimized so it does not float over other applications.
     */
    private void bindFloatingMessageStagePosition(Stage ownerStage) {
        if (ownerStage == null || floatingMessageStageBound) {
            return;
        }

        floatingMessageStageBound = true;

        ownerStage.xProperty().addListener((obs, oldVal, newVal) -> positionFloatingMessageStage());
        ownerStage.yProperty().addListener((obs, oldVal, newVal) -> positionFloatingMessageStage());
        ownerStage.widthProperty().addListener((obs, oldVal, newVal) -> positionFloatingMessageStage());
        ownerStage.heightProperty().addListener((obs, oldVal, newVal) -> positionFloatingMessageStage());
        ownerStage.iconifiedProperty().addListener((obs, oldVal, newVal) -> {
            if (Boolean.TRUE.equals(newVal) && topMessageStage != null) {
                topMessageStage.hide();
            }
        });
    }

    /**
     * Removing both variants before adding one leaves exactly one style class of each kind, so
     * switching from info to warning does not keep both.
     */
    private void setMessageStyle(boolean warning) {
        String cardClass = warning ? "jadwal-message-card-warning" : "jadwal-message-card-info";
        String titleClass = warning ? "jadwal-message-title-warning" : "jadwal-message-title-info";
        String textClass = warning ? "jadwal-message-text-warning" : "jadwal-message-text-info";

        floatingMessageCard.getStyleClass().removeAll("jadwal-message-card-info", "jadwal-message-card-warning");
        floatingMessageTitleLabel.getStyleClass().removeAll("jadwal-message-title-info", "jadwal-message-title-warning");
        floatingMessageTextLabel.getStyleClass().removeAll("jadwal-message-text-info", "jadwal-message-text-warning");

        floatingMessageCard.getStyleClass().add(cardClass);
        floatingMessageTitleLabel.getStyleClass().add(titleClass);
        floatingMessageTextLabel.getStyleClass().add(textClass);
    }

    /**
     * Fits the card to the owner width minus 40, clamped to 480..920, or to 900 minus 40 when no
     * owner is found. For example, an owner 1280 wide gives 920, 700 wide gives 660, and 400 wide
     * gives 480.
     */
    private void resizeFloatingMessageCard() {
        if (floatingMessageCard == null) {
            return;
        }

        Window owner = resolveMessageOwnerWindow();
        double ownerWidth = owner == null ? 900 : owner.getWidth();

        double cardWidth = Math.max(480, Math.min(920, ownerWidth - 40));

        floatingMessageCard.setMinWidth(cardWidth);
        floatingMessageCard.setPrefWidth(cardWidth);
        floatingMessageCard.setMaxWidth(cardWidth);

        // The labels are 36 narrower than the card for inner spacing; since the card is at least
        // 480, the result is always the card width minus 36, for example 660 gives 624.
        double textWidth = Math.max(420, cardWidth - 36);

        floatingMessageTitleLabel.setMinWidth(textWidth);
        floatingMessageTitleLabel.setPrefWidth(textWidth);
        floatingMessageTitleLabel.setMaxWidth(textWidth);

        floatingMessageTextLabel.setMinWidth(textWidth);
        floatingMessageTextLabel.setPrefWidth(textWidth);
        floatingMessageTextLabel.setMaxWidth(textWidth);
    }

    /**
     * Centers the notice horizontally over the owner window and places it 50 pixels below the
     * owner's top edge, after resizing and a CSS and layout pass so sizeToScene uses the current
     * text height.
     */
    private void positionFloatingMessageStage() {
        if (topMessageStage == null || floatingMessageCard == null) {
            return;
        }

        Window owner = resolveMessageOwnerWindow();

        if (owner == null) {
            return;
        }

        resizeFloatingMessageCard();

        if (topMessageStage.getScene() != null && topMessageStage.getScene().getRoot() != null) {
            topMessageStage.getScene().getRoot().applyCss();
            topMessageStage.getScene().getRoot().autosize();
        }

        topMessageStage.sizeToScene();

        double cardWidth = floatingMessageCard.getPrefWidth();
        // For example, an owner at x 100 and 1280 wide with a 920 card gives x = 100 + 180 = 280.
        // If the card is wider than the owner, it is aligned to the owner's left edge.
        double x = owner.getX() + Math.max(0, (owner.getWidth() - cardWidth) / 2.0);
        double y = owner.getY() + 50;

        topMessageStage.setX(x);
        topMessageStage.setY(y);
    }

    /**
     * Picks the first showing, focused window other than the notice Stage itself, for example an
     * open modal dialog, so notices and confirms appear over what the user is looking at. It falls
     * back to the main Stage, or null.
     */
    private Window resolveMessageOwnerWindow() {
        for (Window window : Window.getWindows()) {
            if (window == null) {
                continue;
            }

            if (window == topMessageStage) {
                continue;
            }

            if (window.isShowing() && window.isFocused()) {
                return window;
            }
        }

        return resolveWindowStage();
    }

    /**
     * Empties both labels and makes the card transparent, so stale text never shows the next time
     * the Stage is shown.
     */
    private void clearFloatingMessageText() {
        if (floatingMessageTitleLabel != null) {
            floatingMessageTitleLabel.setText("");
        }

        if (floatingMessageTextLabel != null) {
            floatingMessageTextLabel.setText("");
        }

        if (floatingMessageCard != null) {
            floatingMessageCard.setOpacity(0);
        }
    }

    /**
     * Builds and shows a modal confirmation card and blocks until it closes, so it must run on the
     * FX thread. Confirm or Enter returns true; Cancel, Escape or any other close returns false.
     */
    private boolean showConfirmDialog(String title, String message) {
        // Starts as false so any close without confirming counts as a refusal; the atomic holder
        // lets the event lambdas set the result.
        AtomicBoolean confirmed = new AtomicBoolean(false);

        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.initModality(Modality.APPLICATION_MODAL);

        Window owner = resolveMessageOwnerWindow();

        if (owner != null) {
            stage.initOwner(owner);
        }

        String cleanTitle = title == null ? "" : title.trim();

        if (cleanTitle.isEmpty()) {
            // A blank title falls back to a default confirmation heading.
            cleanTitle = "رسالة تأكيد:";
        }

        Label titleLabel = new Label(cleanTitle);
        titleLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        titleLabel.setAlignment(Pos.CENTER_LEFT);
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        titleLabel.setWrapText(true);
        titleLabel.getStyleClass().add("jadwal-confirm-title");

        Label messageLabel = new Label(message == null ? "" : message.trim());
        messageLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        messageLabel.setAlignment(Pos.CENTER_LEFT);
        messageLabel.setMaxWidth(Double.MAX_VALUE);
        messageLabel.setWrapText(true);
        messageLabel.getStyleClass().add("jadwal-confirm-text");

        // A title containing either of the two removal or deletion words adds an extra delete
        // style class to the message text.
        if (cleanTitle.contains("إزالة") || cleanTitle.contains("حذف")) {
            messageLabel.getStyleClass().add("jadwal-confirm-delete-text");
        }

        VBox contentBox = new VBox(14, titleLabel, messageLabel);
        contentBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        contentBox.setAlignment(Pos.CENTER_RIGHT);
        contentBox.setPadding(new Insets(26, 26, 18, 26));

        Button confirmButton = new Button("تأكيد");
        confirmButton.getStyleClass().add("jadwal-confirm-button-primary");

        Button cancelButton = new Button("إلغاء");
        cancelButton.getStyleClass().add("jadwal-confirm-button-secondary");

        cancelButton.setOnAction(event -> stage.close());

        confirmButton.setOnAction(event -> {
            confirmed.set(true);
            stage.close();
        });

        HBox buttonBox = new HBox(12, confirmButton, cancelButton);
        buttonBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        buttonBox.setAlignment(Pos.CENTER_LEFT);
        buttonBox.setPadding(new Insets(0, 26, 22, 26));

        VBox card = new VBox(contentBox, buttonBox);
        card.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.setMaxWidth(430);
        card.setPrefWidth(430);
        card.getStyleClass().add("jadwal-confirm-card");

        StackPane overlay = new StackPane(card);
        overlay.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        overlay.setAlignment(Pos.CENTER);
        overlay.setPadding(new Insets(20));
        overlay.setStyle("-fx-background-color: transparent;");

        Scene scene = new Scene(overlay);
        applyJadwalStylesheet(scene);
        scene.setFill(Color.TRANSPARENT);

        // Keys are handled at scene level, so Enter confirms and Escape cancels wherever focus is
        // in the dialog.
        scene.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                stage.close();
            } else if (event.getCode() == KeyCode.ENTER) {
                confirmed.set(true);
                stage.close();
            }
        });

        stage.setScene(scene);
        stage.setResizable(false);

        applyAppIcon(stage);

        // Focus goes to the confirm button once shown, so pressing Enter or Space right away
        // confirms.
        stage.setOnShown(event -> {
            stage.sizeToScene();
            confirmButton.requestFocus();
        });

        stage.showAndWait();

        return confirmed.get();
    }

    /**
     * Adds the shared stylesheet when the resource exists; when it is missing, the scene keeps the
     * default look and no error is raised.
     */
    private void applyJadwalStylesheet(Scene scene) {
        if (scene == null) {
            return;
        }

        URL cssUrl = getClass().getResource("/css/jadwal.css");

        if (cssUrl != null) {
            scene.getStylesheets().add(cssUrl.toExternalForm());
        }
    }

    /**
     * Same as the full overload with no confirm handler, so the first button always closes the
     * dialog with result 1.
     */
    public int showCustomDialog(
            String title,
            Node body,
            double boxWidth,
            double boxHeight,
            String buttonOneText,
            String buttonTwoText
    ) {
        return showCustomDialog(title, body, boxWidth, boxHeight, buttonOneText, buttonTwoText, null);
    }

    /**
     * Shows a modal dialog around the caller's body node and blocks until it closes, from any
     * thread. It returns 1 for the first button or Enter, 0 for the second or Escape, and -1 when
     * the dialog closes another way or the FX thread call fails. Blank labels fall back to default
     * confirm and cancel texts.
     */
    public int showCustomDialog(
            String title,
            Node body,
            double boxWidth,
            double boxHeight,
            String buttonOneText,
            String buttonTwoText,
            Supplier<Boolean> confirmHandler
    ) {
        String finalButtonTwoText =
                buttonTwoText == null || buttonTwoText.trim().isEmpty()
                        ? "إلغاء"
                        : buttonTwoText.trim();

        String[] finalButtonTexts = new String[] {
                buttonOneText == null || buttonOneText.trim().isEmpty()
                        ? "موافق"
                        : buttonOneText.trim(),
                finalButtonTwoText
        };

        // Starts at -1 so the result stays -1 unless one of the two actions runs.
        AtomicInteger result = new AtomicInteger(-1);

        Runnable action = () -> {
            Stage stage = new Stage(StageStyle.UNDECORATED);
            stage.initModality(Modality.APPLICATION_MODAL);

            Stage ownerStage = resolveWindowStage();

            if (ownerStage != null) {
                stage.initOwner(ownerStage);
            }

            Label titleLabel = new Label(title == null ? "" : title.trim());
            titleLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            titleLabel.setAlignment(Pos.CENTER_LEFT);
            titleLabel.setMaxWidth(Double.MAX_VALUE);
            titleLabel.setWrapText(true);

            // تنسيق مباشر للعنوان.
            titleLabel.setStyle(
                    "-fx-font-family: 'Cairo';" +
                    "-fx-font-size: 15px;" +
                    "-fx-font-weight: bold;" +
                    "-fx-text-fill: #0f172a;"
            );

            // The body node is added to this dialog's scene graph, so the same node cannot be in
            // another parent while the dialog is open.
            VBox contentBox = new VBox(14, titleLabel, body);
            contentBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            contentBox.setAlignment(Pos.CENTER_LEFT);
            contentBox.setPadding(new Insets(26, 26, 18, 26));
            contentBox.setPrefWidth(boxWidth);
            contentBox.setMinWidth(boxWidth);
            contentBox.setMaxWidth(boxWidth);

            // A height of 0 or less leaves the height computed from the content; only a positive
            // value fixes it.
            if (boxHeight > 0) {
                contentBox.setPrefHeight(boxHeight);
                contentBox.setMinHeight(boxHeight);
                contentBox.setMaxHeight(boxHeight);
            }

            HBox buttonBox = new HBox(12);
            buttonBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            buttonBox.setAlignment(Pos.CENTER_LEFT);
            buttonBox.setPadding(new Insets(0, 26, 22, 26));

            // The confirm handler runs on the FX thread before closing; false or null keeps the
            // dialog open so the body can be corrected, and only true or a missing handler sets 1
            // and closes.
            Runnable confirmAction = () -> {
                boolean canClose = confirmHandler == null
                        || Boolean.TRUE.equals(confirmHandler.get());

                if (canClose) {
                    result.set(1);
                    stage.close();
                }
            };

            Runnable cancelAction = () -> {
                result.set(0);
                stage.close();
            };

            // Index 0 is the primary confirm button and the default button; index 1 is the
            // secondary cancel button; the array always holds exactly these two.
            for (int i = 0; i < finalButtonTexts.length; i++) {
                String text = finalButtonTexts[i];

                Button button = new Button(text);

                boolean secondary = i == 1;
                styleMessageButton(button, secondary, "#3566b8");

                if (i == 0) {
                    button.setDefaultButton(true);
                }

                if (i == 1) {
                    button.setCancelButton(true);
                }

                if (i == 0) {
                    button.setOnAction(event -> confirmAction.run());
                } else {
                    button.setOnAction(event -> cancelAction.run());
                }

                buttonBox.getChildren().add(button);
            }

            VBox card = new VBox(contentBox, buttonBox);
            card.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            card.setAlignment(Pos.CENTER_RIGHT);
            // The card is 40 wider than the content box, for example 440 for a boxWidth of 400.
            card.setPrefWidth(boxWidth + 40);
            card.setMinWidth(boxWidth + 40);
            card.setMaxWidth(boxWidth + 40);
            card.setStyle(
                    "-fx-background-color: #ffffff;" +
                    "-fx-background-radius: 24;" +
                    "-fx-border-color: #f1f5f9;" +
                    "-fx-border-radius: 24;" +
                    "-fx-border-width: 2;"
            );

            StackPane overlay = new StackPane(card);
            overlay.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            overlay.setAlignment(Pos.CENTER);
            overlay.setPadding(new Insets(20));
            overlay.setStyle("-fx-background-color: TRANSPARENT;");

            Scene scene = new Scene(overlay);
            scene.setFill(Color.TRANSPARENT);

            // Enter goes through confirmAction, so the confirm handler can still block closing
            // from the keyboard. It is consumed so the default button's accelerator does not run
            // confirmAction a second time.
            scene.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.ESCAPE) {
                    cancelAction.run();
                } else if (event.getCode() == KeyCode.ENTER) {
                    confirmAction.run();
                    event.consume();
                }
            });

            stage.setScene(scene);
            stage.setResizable(false);

            applyAppIcon(stage);

            // Focus goes to the first button once shown, so pressing Space confirms right away.
            stage.setOnShown(event -> {
                stage.sizeToScene();

                if (!buttonBox.getChildren().isEmpty()) {
                    buttonBox.getChildren().get(0).requestFocus();
                }
            });

            stage.showAndWait();
        };

        // On the FX thread showAndWait runs a nested event loop; elsewhere the calling thread
        // waits on future.get until the dialog closes.
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            FutureTask<Void> future = new FutureTask<>(() -> {
                action.run();
                return null;
            });

            Platform.runLater(future);

            try {
                future.get();
            } catch (Exception e) {
                return -1;
            }
        }

        return result.get();
    }

    /**
     * Sets a fixed 100 by 38 inline style and swaps in a hover variant on mouse enter and back on
     * exit. The inline styles override stylesheet rules, and the hover variant differs only in
     * colors and a 0.94 opacity.
     */
    private void styleMessageButton(Button button, boolean secondary, String accent) {
        String normal = "-fx-font-family: 'Cairo';"
                + "-fx-font-size: 13px;"
                + "-fx-font-weight: bold;"
                + "-fx-background-radius: 14;"
                + "-fx-border-radius: 14;"
                + "-fx-min-width: 100;"
                + "-fx-pref-width: 100;"
                + "-fx-max-width: 100;"
                + "-fx-min-height: 38;"
                + "-fx-pref-height: 38;"
                + "-fx-padding: 0 18 0 18;"
                + "-fx-cursor: hand;"
                + "-fx-background-color: " + (secondary ? "#eef2f7" : accent) + ";"
                + "-fx-text-fill: " + (secondary ? "#334155" : "white") + ";"
                + "-fx-border-color: " + (secondary ? "#dbe3ee" : accent) + ";"
                + "-fx-border-width: 1;";

        String hover = "-fx-font-family: 'Cairo';"
                + "-fx-font-size: 13px;"
                + "-fx-font-weight: bold;"
                + "-fx-background-radius: 14;"
                + "-fx-border-radius: 14;"
                + "-fx-min-width: 100;"
                + "-fx-pref-width: 100;"
                + "-fx-max-width: 100;"
                + "-fx-min-height: 38;"
                + "-fx-pref-height: 38;"
                + "-fx-padding: 0 18 0 18;"
                + "-fx-cursor: hand;"
                + "-fx-background-color: " + (secondary ? "#e2e8f0" : accent) + ";"
                + "-fx-text-fill: " + (secondary ? "#1e293b" : "white") + ";"
                + "-fx-border-color: " + (secondary ? "#cbd5e1" : accent) + ";"
                + "-fx-border-width: 1;"
                + "-fx-opacity: 0.94;";

        button.setStyle(normal);
        button.setOnMouseEntered(event -> button.setStyle(hover));
        button.setOnMouseExited(event -> button.setStyle(normal));
    }
}
