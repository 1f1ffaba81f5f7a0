// Build step (run by exec-maven-plugin in generate-sources): puts the classes of the AAR libraries on the
// class path (main AARs into target/classes, test-only AARs into target/test-classes), and links the app's
// res with every AAR's res through Debian's aapt into R.java and the resource package that Robolectric reads.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * The method main reads two lists of AAR paths, unpacks each AAR in the test list once, and builds
 * up the aapt argument list as it goes, because the single aapt run needs every -S folder and
 * every library package collected first. Only AARs also found in the main list give resources and
 * packages; the others give classes only. After aapt exits, the generated R.java files are
 * patched, and a properties file naming the resource package and manifest is written for the
 * tests.
 */
public class AarPrepare {
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
    static final Pattern MACRO_USE = Pattern.compile("@macro/([\\w.]+)");
    /**
     * Matches folder names ending in -v30 through -v99, so values-v31 is skipped while values-v21
     * and plain drawable are kept.
     */
    static final Pattern NEW_QUALIFIER = Pattern.compile("-v([3-9]\\d)$");

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        List<String> main = list(target.resolve("aars-main.txt"));
        Path gen = target.resolve("generated-sources/r"), res = target.resolve("aar-res");
        Path testConfig = target.resolve("test-classes/com/android/tools");
        Path copy = target.resolve("src"); // the sources copied afresh after this step, less the left-out list
        // Reverse order puts each file before its parent directory, so every directory is already
        // empty when it is deleted.
        if (Files.exists(copy)) try (var walk = Files.walk(copy)) { walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
        Files.createDirectories(gen);
        Files.createDirectories(testConfig);
        // The TreeSet drops duplicates and keeps the names sorted, so --extra-packages lists each
        // package once, in a stable order.
        Set<String> packages = new TreeSet<>(List.of("com.lanbevex.yzn_pro"));
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(), "-S", "src/main/res"));
        if (Files.isDirectory(Path.of("stubs/res"))) aapt.addAll(List.of("-S", "stubs/res"));
        if (Files.isDirectory(Path.of("src/main/assets"))) aapt.addAll(List.of("-A", "src/main/assets"));
        for (String aar : list(target.resolve("aars-test.txt"))) {
            // AARs that appear only in the test list add classes to test-classes; their res and
            // manifest are ignored.
            boolean isMain = main.contains(aar);
            // Each library's res gets its own folder, named after the AAR file, so it can be
            // passed to aapt as a separate -S folder.
            Path libRes = res.resolve(Path.of(aar).getFileName().toString());
            Map<String, String> xmls = new LinkedHashMap<>();
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String name = e.getName();
                    // && binds tighter than ||, so this matches classes.jar or any .jar under
                    // libs/.
                    if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                        unjar(zip.getInputStream(e), target.resolve(isMain ? "classes" : "test-classes"));
                    } else if (isMain && name.startsWith("res/") && !e.isDirectory()
                            && !NEW_QUALIFIER.matcher(Path.of(name).getParent().getFileName().toString()).find()) {
                        // XML is held in memory because macros may be defined in one file and used
                        // in another, so all definitions must be read before any file is
                        // rewritten.
                        byte[] bytes = zip.getInputStream(e).readAllBytes();
                        if (name.endsWith(".xml")) xmls.put(name, new String(bytes, StandardCharsets.UTF_8));
                        else write(libRes.resolve(name), bytes);
                    } else if (isMain && name.equals("AndroidManifest.xml")) {
                        Matcher m = PACKAGE.matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        // Only the first package attribute counts; a manifest without one adds
                        // nothing.
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
            Map<String, String> macros = new HashMap<>();
            // If a macro name is defined twice, the later file in zip order wins.
            for (String xml : xmls.values()) for (Matcher m = MACRO.matcher(xml); m.find(); ) macros.put(m.group(1), m.group(2).trim());
            for (Map.Entry<String, String> x : xmls.entrySet()) {
                String xml = MACRO.matcher(edit(x.getValue())).replaceAll("");
                if (x.getKey().startsWith("res/layout")) xml = xml.replace("\"@id/", "\"@+id/");
                // The matcher is rebuilt after each replacement, so a macro whose text holds
                // another @macro/ gets expanded too. Every macro that is used must be defined,
                // otherwise quoteReplacement receives null and throws.
                for (Matcher m; (m = MACRO_USE.matcher(xml)).find(); ) xml = m.replaceFirst(Matcher.quoteReplacement(macros.get(m.group(1))));
                write(libRes.resolve(x.getKey()), xml.getBytes(StandardCharsets.UTF_8));
            }
            // Only folders that received at least one file are passed to aapt.
            if (Files.isDirectory(libRes.resolve("res"))) aapt.addAll(List.of("-S", libRes.resolve("res").toString()));
        }
        aapt.addAll(List.of("--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        // Output goes to the build log, and a non-zero exit stops the step before any R.java is
        // patched.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // androidx.core reads ColorStateListItem_android_lStar, whose attribute was dropped above: it takes
        // the index of the library's own lStar attribute.
        try (var rs = Files.walk(gen)) {
            // Path.endsWith compares whole name elements, so only files named exactly R.java
            // match.
            for (Path r : rs.filter(f -> f.endsWith("R.java")).toList()) {
                String java = Files.readString(r);
                // Copies the index digits: "ColorStateListItem_lStar = 3;" gains
                // "ColorStateListItem_android_lStar = 3;". A file with neither field is written
                // back unchanged.
                if (!java.contains("ColorStateListItem_android_lStar")) Files.writeString(r, java.replaceFirst(
                        "(public static final int ColorStateListItem_lStar = (\\d+);)", "$1 public static final int ColorStateListItem_android_lStar = $2;"));
            }
        }
        // Both paths are made absolute against the current directory, so the properties stay valid
        // wherever the tests run.
        Files.writeString(testConfig.resolve("test_config.properties"),
                "android_resource_apk=" + target.toAbsolutePath().resolve("resources.ap_") + "\n"
                + "android_merged_manifest=" + Path.of("src/main/AndroidManifest.xml").toAbsolutePath() + "\n"
                + "android_custom_package=com.renvovan.rbchat\n");
    }

    static List<String> list(Path file) throws IOException {
        String text = Files.readString(file).trim();
        // Splits on the platform path separator (':' on Unix); a blank file gives an empty list
        // rather than one empty path.
        return text.isEmpty() ? List.of() : List.of(text.split(File.pathSeparator));
    }

    static void write(Path out, byte[] bytes) throws IOException {
        Files.createDirectories(out.getParent());
        Files.write(out, bytes);
    }

    // The edits aapt 10 needs: no android:lStar (API 31), no short <id/> form, no folders for API 30 and up,
    // no format on a framework attribute, fractions as dimen items, ids in layouts declared where used, and material's macros (above) replaced by what they stand for.
    static String edit(String xml) {
        // The format attribute is dropped only when it comes before name. A dimen such as 50%
        // becomes an item with type dimen and format fraction.
        return xml.replaceAll("<attr name=\"android:lStar\"[^>]*/>", "")
                .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "")
                .replaceAll("\\s+android:lStar=\"[^\"]*\"", "")
                .replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
                .replaceAll("<dimen name=\"([^\"]+)\">([\\d.]+%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>")
                .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
    }

    static void unjar(InputStream in, Path dir) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                // Normalizing first means a name containing ../ that leads outside dir fails the
                // startsWith check and is skipped.
                Path out = dir.resolve(e.getName()).normalize();
                // Skipping existing files lets the first jar to supply a class keep it; without
                // this check, Files.copy would throw on the duplicate.
                if (e.isDirectory() || !out.startsWith(dir) || Files.exists(out)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(jar, out);
            }
        }
    }
}
