import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: writes the classes of every AAR in a folder (its classes.jar and libs/*.jar) into a
 * class folder, so that kotlinc, javac and the tests see them as plain classes.
 * Usage: java ExtractAars.java AAR_FOLDER CLASS_FOLDER
 */
public class ExtractAars {
    public static void main(String[] args) throws IOException {
        Path aars = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        if (!Files.isDirectory(aars)) {
            return;
        }
        try (var files = Files.list(aars)) {
            for (Path aar : (Iterable<Path>) files::iterator) {
                if (!aar.toString().endsWith(".aar")) {
                    continue;
                }
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                        String name = entry.getName();
                        if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                            try (InputStream in = zip.getInputStream(entry)) {
                                unjar(in.readAllBytes(), out);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void unjar(byte[] jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                String name = entry.getName();
                boolean signature = name.startsWith("META-INF/") && !name.endsWith(".kotlin_module");
                if (entry.isDirectory() || signature) {
                    continue;
                }
                Path target = out.resolve(name);
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
