package helpers;

import java.io.File;

public final class AscTimetableImportService {
    private AscTimetableImportService() {
    }

    public static void importFile(File file) throws Exception {
        throw new UnsupportedOperationException("TODO issue 9");
    }
}
