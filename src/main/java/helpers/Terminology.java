package helpers;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import main.SqliteConnection;

/**
 * The words for teachers follow the school type: feminine for a girls' school ("بنات"). The type
 * is read on every call, so a saved change shows at once.
 */
public final class Terminology {

    private Terminology() {
    }

    /**
     * Any failure to read the setting, a missing row or a null type all give false, so the
     * masculine words are the fallback.
     */
    public static boolean isGirlsSchool() {
        try (Connection conn = SqliteConnection.connect();
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT school_type FROM school_settings WHERE id=1")) {
            // The stored type is trimmed before the match, so surrounding spaces still count as a
            // girls' school.
            return rs.next() && "بنات".equals(rs.getString(1) == null ? "" : rs.getString(1).trim());
        } catch (Exception ex) {
            return false;
        }
    }

    public static String teacherSingular() {
        return isGirlsSchool() ? "المعلمة" : "المعلم";
    }

    public static String teacherPlural() {
        return isGirlsSchool() ? "المعلمات" : "المعلمين";
    }

    public static String teacherPluralAcc() {
        return isGirlsSchool() ? "معلمات" : "معلمين";
    }
}
