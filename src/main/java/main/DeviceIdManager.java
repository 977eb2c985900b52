/*
 * Builds a device identifier once per process and caches it in a volatile field. A machine id, the
 * operating system name, the architecture and the user name are joined with "|" and hashed into a
 * name-based UUID, then upper-cased, so the same inputs always give the same value.
 */
package main;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * A stable identifier of this machine, sent with the licence requests.
 */
public final class DeviceIdManager {

    private static volatile String deviceId;

    private DeviceIdManager() {
    }

    public static String getDeviceID() {
        if (deviceId == null) {
            String source = readMachineId()
                    + "|" + System.getProperty("os.name", "")
                    + "|" + System.getProperty("os.arch", "")
                    + "|" + System.getProperty("user.name", "");
            deviceId = UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
        }
        return deviceId;
    }

    private static String readMachineId() {
        for (String path : new String[]{"/etc/machine-id", "/var/lib/dbus/machine-id"}) {
            try {
                String id = Files.readString(Path.of(path)).trim();
                if (!id.isEmpty()) return id;
            } catch (Exception ignored) {
                // the next source is tried
            }
        }
        // Falls back to the COMPUTERNAME variable, then HOSTNAME; String.valueOf turns a missing
        // HOSTNAME into the text "null" rather than null.
        String computer = System.getenv("COMPUTERNAME");
        return computer != null ? computer : String.valueOf(System.getenv("HOSTNAME"));
    }
}
