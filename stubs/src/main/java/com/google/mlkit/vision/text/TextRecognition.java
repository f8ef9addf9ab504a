// Stand-in for ML Kit text recognition, whose native library runs only on Android: the called members only.
// The recogniser hands the image to Debian's tesseract (`tesseract <image> - -l deu`) on a background
// thread; a failure (no tesseract, an unreadable image) fails the task.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class TextRecognition {
    private TextRecognition() {
    }

    /**
     * The options are ignored and every client runs tesseract with German, whereas ML Kit
     * configures the recogniser from the options passed.
     */
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TesseractRecognizer();
    }

    private static class TesseractRecognizer implements TextRecognizer {
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        @Override
        public Task<Text> process(InputImage image) {
            return Tasks.call(executor, () -> {
                File file = File.createTempFile("ocr", ".img");
                try {
                    Files.write(file.toPath(), image.getBytes());
                    Process process = new ProcessBuilder("tesseract", file.getPath(), "-", "-l", "deu")
                            .redirectError(ProcessBuilder.Redirect.DISCARD)
                            .start();
                    String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                        throw new IllegalStateException("Texterkennung fehlgeschlagen (tesseract)");
                    }
                    return new Text(text);
                } finally {
                    file.delete();
                }
            });
        }

        @Override
        public void close() {
            executor.shutdown();
        }
    }
}
