package helpers;

import java.io.File;

public final class MadrasatiExcelExportService {
    private MadrasatiExcelExportService() {
    }

    public static File ensureXlsxExtension(File file) {
        return file;
    }

    public static void export(File file) throws Exception {
        throw new UnsupportedOperationException("TODO issue 9");
    }
}
