// The Android build steps Maven has no plugin for (see ../shared/BUILD-NOTES.md), run by exec-maven-plugin:
// unzips each AAR's classes onto the main or test class path, links the app's and the libraries' resources
// with Debian's aapt into one resource apk with an R class per package, compiles those R classes, and
// tells Robolectric where the manifest, resources and assets are.
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Runs as a program whose only argument is the build target directory; its work goes under
 * target/android, wiped first, while unpacked classes and the compiled R classes go to
 * target/classes or target/test-classes and the Robolectric config to target/test-classes.
 */
public class AndroidBuild {
    /**
     * The framework resource apk given to aapt with -I, so android: references in the resources
     * resolve.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * The android:lStar attribute id that restoreLStar puts back; written in 0x form so
     * Long.decode can read it while sorting.
     */
    static final String L_STAR = "0x01010647";

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]).toAbsolutePath();
        Path out = target.resolve("android");
        // Clearing the output first keeps resources of libraries from earlier runs out of the
        // link.
        deleteTree(out);
        Path libRes = out.resolve("res"), rSrc = out.resolve("r-src"), assets = out.resolve("assets");
        Files.createDirectories(rSrc);
        Files.createDirectories(assets);
        Path manifest = Path.of("src/main/AndroidManifest.xml").toAbsolutePath();
        Path apk = out.resolve("resources.ap_");

        // With -m, aapt writes each R.java under package folders in r-src; the app's own res comes
        // first, so with aapt's left-to-right precedence it wins over library resources, and
        // --auto-add-overlay lets later folders add new resources.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "--no-version-vectors", "-M", manifest.toString(), "-I", FRAMEWORK, "-J", rSrc.toString(),
            "-F", apk.toString(), "-A", assets.toString(), "-S", Path.of("src/main/res").toAbsolutePath().toString()));
        List<String> packages = new ArrayList<>();
        // Compile-scope AARs feed the main class path and test-scope ones the test class path;
        // only compile scope adds resources.
        for (String scope : List.of("compile", "test")) {
            Path dir = target.resolve("aar").resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            Path classes = target.resolve(scope.equals("test") ? "test-classes" : "classes");
            List<Path> aars;
            // Sorting makes the order of the -S folders and the package list the same on every
            // run.
            try (Stream<Path> s = Files.list(dir)) { aars = s.sorted().toList(); }
            for (Path aar : aars) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : zip.stream().toList()) {
                        String name = e.getName();
                        // Each classes.jar and any jar under libs/ is unpacked into the class
                        // folder, later entries replacing earlier files.
                        if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                            unzip(zip.getInputStream(e), classes);
                        }
                    }
                    if (!scope.equals("compile")) continue;
                    ZipEntry symbols = zip.getEntry("R.txt");
                    // An AAR without an R.txt, or with an empty one, adds no resources and no R
                    // package.
                    if (symbols == null || symbols.getSize() == 0) continue;
                    // Each AAR's resources get their own folder named after the AAR file.
                    Path res = libRes.resolve(aar.getFileName().toString());
                    for (ZipEntry e : zip.stream().toList()) {
                        if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
                        // Cutting the first 4 characters drops the res/ prefix.
                        Path file = res.resolve(e.getName().substring(4));
                        Files.createDirectories(file.getParent());
                        Files.copy(zip.getInputStream(e), file, StandardCopyOption.REPLACE_EXISTING);
                        // Only files in values folders are rewritten into a form aapt v1 reads.
                        if (file.getParent().getFileName().toString().startsWith("values")) fixValues(file);
                    }
                    String libManifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes());
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(libManifest);
                    // The library manifest's package attribute joins --extra-packages, so aapt
                    // also writes an R class in that package with the same ids.
                    if (m.find()) packages.add(m.group(1));
                    // The folder exists only if the AAR had at least one file under res/.
                    if (Files.isDirectory(res)) {
                        aapt.add("-S");
                        aapt.add(res.toString());
                    }
                }
            }
        }
        aapt.add("--extra-packages");
        // Packages are joined with ':'; with no libraries this passes an empty list.
        aapt.add(String.join(":", packages));
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        // inheritIO shows aapt's messages in the build log; a nonzero exit stops the build.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The R classes are compiled straight into the main class folder, with warnings turned
        // off.
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", target.resolve("classes").toString()));
        try (Stream<Path> s = Files.walk(rSrc)) {
            for (Path r : s.filter(f -> f.toString().endsWith(".java")).toList()) {
                // Every R.java is passed through restoreLStar first; files without the
                // ColorStateListItem styleable are left as they are.
                restoreLStar(r);
                javac.add(r.toString());
            }
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed on the R classes");
        }

        // Robolectric reads this properties file from the test class path to find the manifest,
        // the resource apk and the assets, and com.alvinia names the package of the app's R class.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
            + "\nandroid_merged_assets=" + assets + "\nandroid_custom_package=com.alvinia\n");
    }

    /** aapt v1 reads neither aapt2's `<id name="x"/>` shorthand nor API 31's android:lStar (see restoreLStar). */
    static void fixValues(Path file) throws IOException {
        // For example, <id name="x"/> becomes <item type="id" name="x"/>, and an empty
        // android:lStar attr declaration is removed; the file is written only when something
        // changed.
        String xml = Files.readString(file);
        String fixed = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
            .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
        if (!fixed.equals(xml)) Files.writeString(file, fixed);
    }

    /** Puts android:lStar back into core's ColorStateListItem styleable, in id order, shifting the later indices. */
    static void restoreLStar(Path rJava) throws IOException {
        String src = Files.readString(rJava);
        // Finds the ColorStateListItem array and captures its opening and the ids inside the
        // braces.
        Matcher array = Pattern.compile("(int\\[\\] ColorStateListItem = \\{)([^}]*)\\}").matcher(src);
        if (!array.find()) return;
        List<String> ids = new ArrayList<>();
        for (String id : array.group(2).split(",")) if (!id.isBlank()) ids.add(id.trim());
        List<String> sorted = new ArrayList<>(ids);
        sorted.add(L_STAR);
        // Sorting by numeric value puts lStar where aapt would have placed it: with ids A<B<C and
        // lStar between B and C the array becomes A, B, lStar, C.
        sorted.sort(Comparator.comparingLong(id -> Long.decode(id)));
        StringBuilder result = new StringBuilder(src.substring(0, array.start()))
            .append(array.group(1)).append(String.join(", ", sorted)).append("}");
        Matcher index = Pattern.compile("int ColorStateListItem_(\\w+) = (\\d+);").matcher(src);
        int from = array.end();
        // Each index constant after the array is rewritten to its id's new place; in the example,
        // C's index goes from 2 to 3, while A and B keep 0 and 1.
        while (index.find(from)) {
            result.append(src, from, index.start());
            int shifted = sorted.indexOf(ids.get(Integer.parseInt(index.group(2))));
            result.append("int ColorStateListItem_").append(index.group(1)).append(" = ").append(shifted).append(";");
            from = index.end();
        }
        result.append(src.substring(from));
        int at = result.indexOf("int ColorStateListItem_");
        // The new constant goes just before the first index constant; its trailing public static
        // final lets the existing declaration keep its modifiers, and its value is lStar's place
        // in the sorted ids, 2 in the example.
        result.insert(at, "int ColorStateListItem_android_lStar = " + sorted.indexOf(L_STAR) + "; public static final ");
        Files.writeString(rJava, result.toString());
    }

    /**
     * Unpacks a jar into dir, skipping directory entries and any entry whose normalized path would
     * leave dir, and replacing files already there.
     */
    static void unzip(InputStream jar, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path file = dir.resolve(e.getName()).normalize();
                if (e.isDirectory() || !file.startsWith(dir)) continue;
                Files.createDirectories(file.getParent());
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Deletes in reverse path order so each folder's contents go before the folder itself; a
     * missing folder is not an error.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
