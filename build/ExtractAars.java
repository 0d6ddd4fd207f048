import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: writes the classes of every AAR in a folder (its classes.jar and libs/*.jar) into a
 * class folder, so that kotlinc, javac and the tests see them as plain classes. Given a resource
 * folder and a file, it also writes the AARs' id resources there and their packages, colon
 * separated, to the file, so that aapt gives each library an R class holding its ids.
 * Usage: java ExtractAars.java AAR_FOLDER CLASS_FOLDER [ID_RES_FOLDER PACKAGES_FILE]
 */
public class ExtractAars {
    public static void main(String[] args) throws IOException {
        Path aars = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        // TreeSets drop ids and packages that several AARs share and keep both outputs sorted, so
        // reruns write the same files.
        Set<String> ids = new TreeSet<>();
        Set<String> packages = new TreeSet<>();
        // Without an AAR folder nothing is written at all, not even the id resources or packages
        // file.
        if (!Files.isDirectory(aars)) {
            return;
        }
        try (var files = Files.list(aars)) {
            // Files.list gives no set order; when two AARs hold the same class path, whichever is
            // copied last replaces the other.
            for (Path aar : (Iterable<Path>) files::iterator) {
                if (!aar.toString().endsWith(".aar")) {
                    continue;
                }
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                        String name = entry.getName();
                        // Only the root classes.jar and jars under libs/ are taken; other entries,
                        // such as res/, are not copied.
                        if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                            try (InputStream in = zip.getInputStream(entry)) {
                                unjar(in.readAllBytes(), out);
                            }
                        } else if (name.equals("R.txt")) {
                            for (String line : text(zip, entry).split("\n")) {
                                if (line.startsWith("int id ")) {
                                    // An R.txt line "int id NAME VALUE" gives NAME as its third
                                    // space-separated field.
                                    ids.add(line.split(" ")[2]);
                                }
                            }
                        } else if (name.equals("AndroidManifest.xml")) {
                            // Only the first package attribute found in the manifest text counts.
                            Matcher matcher = Pattern.compile("package=\"([^\"]+)\"").matcher(text(zip, entry));
                            if (matcher.find()) {
                                packages.add(matcher.group(1));
                            }
                        }
                    }
                }
            }
        }
        // The id resources and packages file are written only when both optional arguments are
        // given; three arguments write neither.
        if (args.length > 3) {
            StringBuilder xml = new StringBuilder("<resources>\n");
            for (String id : ids) {
                xml.append("    <item type=\"id\" name=\"").append(id).append("\" />\n");
            }
            Path values = Paths.get(args[2], "values");
            Files.createDirectories(values);
            Files.writeString(values.resolve("aar_ids.xml"), xml.append("</resources>\n"));
            Files.writeString(Paths.get(args[3]), String.join(":", packages));
        }
    }

    private static String text(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            // Entry text is decoded as UTF-8.
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private static void unjar(byte[] jar, Path out) throws IOException {
        // The nested jar is read from memory, since ZipFile needs a file on disk.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                String name = entry.getName();
                // kotlin_module files are kept because kotlinc reads them to find top-level
                // declarations; other META-INF entries are dropped.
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
