package support;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import helpers.ProjectDatabase;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.stage.Window;
import main.SqliteConnection;

/** Runs test code on the JavaFX thread against a fresh working database. */
public final class Fx {

    private static boolean started;

    private Fx() {
    }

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
        new File(SqliteConnection.DATABASE_FILE).delete();
        try (Connection conn = SqliteConnection.connect()) {
            ProjectDatabase.ensureSchema(conn);
        }
    }

    public static <T> T call(Callable<T> action) throws Exception {
        start();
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
            return result.get(30, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException ex) {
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
                Node node = window.getScene().getRoot().lookup("#" + id);
                if (node != null) return node;
            }
            return null;
        });
    }
}
