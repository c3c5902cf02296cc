package io.embrace.android.whether;

import java.io.File;

/**
 * TestWhetherApplication for a class of several tests. Robolectric gives each test a new data
 * directory, but FileProvider keeps the roots it read for the first test for the rest of the JVM,
 * so the SDK's cache files of every later test would fall outside them and their writes throw.
 * As a process has one, this keeps one files directory for the JVM.
 */
public class OneFilesDirApplication extends TestWhetherApplication {

    private static final File FILES =
            new File(System.getProperty("java.io.tmpdir"), "files-" + ProcessHandle.current().pid());

    @Override
    public File getFilesDir() {
        FILES.mkdirs();
        return FILES;
    }
}
