package support;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import controllers.MainDashboardController;

import helpers.ProjectDatabase;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import main.Main;
import main.SqliteConnection;

/** Runs test code on the JavaFX thread against a fresh working database. */
public final class Fx {

    private static boolean started;

    private Fx() {
    }

    /**
     * Platform.startup throws when the toolkit is already running, so the flag turns repeat calls
     * into no-ops; implicit exit is off so that closing every window does not end the toolkit for
     * later tests.
     */
    public static synchronized void start() {
        if (started) return;
        CompletableFuture<Void> ready = new CompletableFuture<>();
        Platform.setImplicitExit(false);
        Platform.startup(() -> ready.complete(null));
        ready.join();
        started = true;
    }

    /** Deletes the working database and creates the schema anew. */
    public static void freshDatabase() throws Exception {
        // The result of delete is ignored, so a run with no file yet still works.
        new File(SqliteConnection.DATABASE_FILE).delete();
        try (Connection conn = SqliteConnection.connect()) {
            ProjectDatabase.ensureSchema(conn);
        }
    }

    public static <T> T call(Callable<T> action) throws Exception {
        start();
        // On the FX thread the action runs at once, because posting it and then waiting would
        // deadlock that thread.
        if (Platform.isFxApplicationThread()) return action.call();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        try {
            // After 30 seconds a TimeoutException is thrown, though the posted action may still
            // run later.
            return result.get(30, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException ex) {
            // Checked and runtime exceptions are rethrown as they were thrown; an Error such as a
            // failed assertion stays wrapped.
            if (ex.getCause() instanceof Exception cause) throw cause;
            throw ex;
        }
    }

    public static void run(Runnable action) throws Exception {
        call(() -> {
            action.run();
            return null;
        });
    }

    /** Polls the condition on the FX thread until it holds, failing after the timeout. */
    public static void waitUntil(String what, BooleanSupplier condition, long timeoutMillis) throws Exception {
        // Call this from a test thread, since the sleep would freeze the FX thread. A timeout of
        // zero or less fails without checking once.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            if (call(condition::getAsBoolean)) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for: " + what);
    }

    /** Texts of every labelled control in the showing windows. */
    public static List<String> shownTexts() throws Exception {
        return call(() -> {
            List<String> texts = new ArrayList<>();
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window.getScene() != null) collectTexts(window.getScene().getRoot(), texts);
            }
            return texts;
        });
    }

    private static void collectTexts(Node node, List<String> texts) {
        // A control's children include its skin, so texts shown inside controls are collected as
        // well.
        if (node instanceof Labeled labeled && labeled.getText() != null) texts.add(labeled.getText());
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) collectTexts(child, texts);
        }
    }

    /** Looks a node up by fx:id in every showing window. */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T lookup(String id) throws Exception {
        return (T) call(() -> {
            for (Window window : Window.getWindows()) {
                if (!window.isShowing() || window.getScene() == null) continue;
                // Node.lookup returns the first match, so with duplicate ids the first window in
                // the list wins.
                Node node = window.getScene().getRoot().lookup("#" + id);
                if (node != null) return node;
            }
            return null;
        });
    }

    /** Fresh database, then the program starts as a new install does (dashboard with the signup page). */
    public static void startProgram() throws Exception {
        freshDatabase();
        startMain();
        waitUntil("signup page", () -> find("#signupButton") != null, 10000);
    }

    /** Starts the program on a new stage, as the launcher does. */
    public static void startMain() throws Exception {
        call(() -> {
            new Main().start(new Stage());
            return null;
        });
    }

    /** Opens a view the way StartPageController.openWindow does. */
    public static Stage openWindow(String fxml) throws Exception {
        return call(() -> {
            // The program is started first when no dashboard is up, for its messages and confirmations.
            if (MainDashboardController.getActiveInstance() == null) new Main().start(new Stage());
            Scene scene = new Scene(new FXMLLoader(Fx.class.getResource("/views/" + fxml)).<Parent>load());
            scene.getStylesheets().add(Fx.class.getResource("/css/jadwal.css").toExternalForm());
            Stage stage = new Stage();
            stage.getIcons().add(new Image(Fx.class.getResourceAsStream("/images/AljadwalPlus_32.png")));
            stage.initOwner(Main.getPrimaryStage());
            stage.setScene(scene);
            stage.show();
            return stage;
        });
    }

    /** Waits until a node with this fx:id (or a ".style-class" selector) shows and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T await(String id) throws Exception {
        // A leading dot marks a style-class selector; anything else is taken as an fx:id.
        String selector = id.startsWith(".") ? id : "#" + id;
        waitUntil(id, () -> find(selector) != null, 10000);
        return (T) call(() -> find(selector));
    }

    /** Fires a button without waiting: its handler may block in a modal showAndWait. */
    public static void fireLater(ButtonBase button) {
        // Returns at once; an exception from the handler goes to the FX thread's handler and never
        // reaches the test.
        Platform.runLater(button::fire);
    }

    /** Waits for a button with this text (newest window first) and fires it without waiting. */
    public static void press(String text) throws Exception {
        waitUntil("button " + text, () -> buttonWithText(text) != null, 10000);
        // The button is looked up again; if it vanished meanwhile, fireLater gets null and throws.
        fireLater(call(() -> buttonWithText(text)));
    }

    /** A primary-button mouse click on the node, for cells that act on clicks. */
    public static void click(Node node) {
        try {
            // A single click at 0,0 with the primary button down, marked as synthesized.
            run(() -> node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null)));
        } catch (Exception ex) {
            // Checked failures are wrapped so that click can be used in lambdas that declare no
            // exceptions.
            throw new IllegalStateException(ex);
        }
    }

    /** The first node of the showing windows that passes the test, or null (call on the FX thread). */
    public static Node find(Predicate<Node> test) {
        // A copy is walked so that windows opened or closed by the predicate do not disturb the
        // loop.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene() != null) {
                Node node = find(window.getScene().getRoot(), test);
                if (node != null) return node;
            }
        }
        return null;
    }

    private static Node find(Node node, Predicate<Node> test) {
        // The walk is depth first, testing a parent before its children.
        if (test.test(node)) return node;
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                Node hit = find(child, test);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The showing node with this fx:id, or null (call on the FX thread). */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T byId(String id) {
        return (T) find(n -> id.equals(n.getId()));
    }

    /** The showing button with this exact text, or null (call on the FX thread). */
    public static Button button(String text) {
        // The text must match exactly, unlike awaitText, which accepts a part.
        return (Button) find(n -> n instanceof Button b && text.equals(b.getText()));
    }

    public static void awaitText(String part) throws Exception {
        waitUntil("text " + part, () -> {
            try {
                return shownTexts().stream().anyMatch(t -> t.contains(part));
            } catch (Exception ex) {
                return false;
            }
        }, 10000);
    }

    private static Node find(String selector) {
        for (Window window : Window.getWindows()) {
            if (!window.isShowing() || window.getScene() == null) continue;
            Node node = window.getScene().getRoot().lookup(selector);
            if (node != null) return node;
        }
        return null;
    }

    private static ButtonBase buttonWithText(String text) {
        List<Window> windows = new ArrayList<>(Window.getWindows());
        // Later windows in the list are searched first, so a dialog opened on top wins over a
        // window under it that has the same button.
        for (int i = windows.size() - 1; i >= 0; i--) {
            Window window = windows.get(i);
            if (!window.isShowing() || window.getScene() == null) continue;
            ButtonBase found = buttonWithText(window.getScene().getRoot(), text);
            if (found != null) return found;
        }
        return null;
    }

    private static ButtonBase buttonWithText(Node node, String text) {
        // Disabled buttons are skipped, so press keeps waiting until the button is enabled.
        if (node instanceof ButtonBase button && text.equals(button.getText()) && !button.isDisabled()) return button;
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                ButtonBase found = buttonWithText(child, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
