/*
 * Generates a small resource project that declares, at their real ids, the public framework
 * resources found in an android-all jar but absent from a framework-res.apk. It first runs aapt
 * dump resources on the APK and parses each spec line into the names each type already has and the
 * type id that type uses. It then loads android.R from the jar in its own class loader and reads
 * the static int constants of each nested type class. From these it keeps the names not already
 * present whose type id matches the one chosen for the type. Finally it writes values/extra.xml
 * with a placeholder per resource, values/public.xml pinning their ids, and a manifest with
 * package android.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the sources of framework-extra.apk: the public framework resources of the android-all
 * jar (SDK 35) that Debian's API-29 framework-res.apk lacks (android:lStar, @android:color/system_*,
 * ...), declared at their real ids in a package named "android". android-resources.sh builds it
 * with "aapt package -x" and gives it to aapt as a second -I. Only the ids matter: at test time
 * Robolectric uses the real SDK-35 framework resources.
 *
 *   java build/FrameworkExtra.java <android-all.jar> <framework-res.apk> <out dir>
 */
public class FrameworkExtra {
    /**
     * Group 1 is the eight-digit hex id, group 2 the type and group 3 the entry name from one spec
     * line of the dump.
     */
    private static final Pattern SPEC = Pattern.compile("spec resource 0x([0-9a-fA-F]{8}) android:([a-z0-9_-]+)/(\\S+):");

    public static void main(String[] args) throws Exception {
        File androidAll = new File(args[0]);
        String frameworkRes = args[1];
        Path out = Path.of(args[2]);

        // what API 29 has: type -> names, and the type id each type uses there
        Map<String, Set<String>> existing = new HashMap<>();
        Map<String, Integer> typeIds = new HashMap<>();
        // stderr is merged so the child cannot block on a full error pipe; those lines fail SPEC
        // and are skipped.
        Process p = new ProcessBuilder("aapt", "dump", "resources", frameworkRes).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = SPEC.matcher(line);
                if (!m.find()) continue;
                // The id is parsed as a long and then narrowed, because ids of 0x80000000 and up
                // overflow Integer.parseInt. Bits 16 to 23 hold the type id, so 0x01050003 gives
                // 5.
                int id = (int) Long.parseLong(m.group(1), 16);
                existing.computeIfAbsent(m.group(2), k -> new HashSet<>()).add(m.group(3));
                typeIds.putIfAbsent(m.group(2), (id >> 16) & 0xff);
            }
        }
        // An empty result also fails, since it would make every SDK resource look missing.
        if (p.waitFor() != 0 || existing.isEmpty()) throw new IllegalStateException("aapt dump resources " + frameworkRes + " failed");

        // what SDK 35 declares public: android.R$<type> fields
        Map<String, Map<String, Integer>> missing = new TreeMap<>();
        int skipped = 0;
        // A null parent keeps class lookups to the jar and the bootstrap classes.
        try (URLClassLoader cl = new URLClassLoader(new URL[] {androidAll.toURI().toURL()}, null)) {
            Class<?> rClass = Class.forName("android.R", false, cl);
            for (Class<?> c : rClass.getDeclaredClasses()) {
                String type = c.getSimpleName();
                // styleable holds arrays and attribute indexes rather than resource ids, so it is
                // skipped.
                if (type.equals("styleable")) continue;
                Set<String> have = existing.getOrDefault(type, Set.of());
                Map<String, Integer> fields = new TreeMap<>();
                for (Field f : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
                    // R field names turn the dots of style names into underscores, so
                    // Theme_Material becomes Theme.Material; both spellings are checked against
                    // the dump.
                    String name = type.equals("style") ? f.getName().replace('_', '.') : f.getName();
                    if (have.contains(name) || have.contains(f.getName())) continue;
                    fields.put(name, f.getInt(null));
                }
                if (fields.isEmpty()) continue;
                Integer typeId = typeIds.get(type);
                // A type absent from the old APK takes the smallest type id among its new fields;
                // fields is non-empty here, so get() succeeds.
                if (typeId == null) typeId = fields.values().stream().map(v -> (v >> 16) & 0xff).min(Integer::compare).get();
                Map<String, Integer> keep = new TreeMap<>();
                for (Map.Entry<String, Integer> e : fields.entrySet()) {
                    // aapt 1 allows one type id per type: leave out entries of a second type id
                    if (((e.getValue() >> 16) & 0xff) == typeId) keep.put(e.getKey(), e.getValue());
                    else skipped++;
                }
                if (!keep.isEmpty()) missing.put(type, keep);
            }
        }

        StringBuilder values = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        int count = 0;
        // The TreeMaps sort the output by type and then by name, so reruns write identical files.
        for (Map.Entry<String, Map<String, Integer>> t : missing.entrySet()) {
            String type = t.getKey();
            for (Map.Entry<String, Integer> e : t.getValue().entrySet()) {
                String name = e.getKey();
                values.append("  ").append(declare(type, name)).append('\n');
                pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, e.getValue()));
                count++;
            }
        }
        values.append("</resources>\n");
        pub.append("</resources>\n");

        Path valuesDir = out.resolve("res/values");
        Files.createDirectories(valuesDir);
        Files.writeString(valuesDir.resolve("extra.xml"), values.toString());
        Files.writeString(valuesDir.resolve("public.xml"), pub.toString());
        // Naming the package android gives the built package the framework's package name, so its
        // ids resolve under android:.
        Files.writeString(out.resolve("AndroidManifest.xml"),
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                        + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        System.out.println("FrameworkExtra: " + count + " public resources missing from API 29 declared"
                + (skipped > 0 ? " (" + skipped + " of a second type id left out)" : ""));
    }

    /** A placeholder of the right type; only its name and id are used. */
    private static String declare(String type, String name) {
        // Each case is the smallest valid declaration of its type; any other type becomes a
        // generic item whose value is @null.
        switch (type) {
            case "attr": return "<attr name=\"" + name + "\"/>";
            case "id": return "<item type=\"id\" name=\"" + name + "\"/>";
            case "style": return "<style name=\"" + name + "\"/>";
            case "string": return "<string name=\"" + name + "\"></string>";
            case "color": return "<color name=\"" + name + "\">#ff000000</color>";
            case "dimen": return "<dimen name=\"" + name + "\">0dp</dimen>";
            case "integer": return "<integer name=\"" + name + "\">0</integer>";
            case "bool": return "<bool name=\"" + name + "\">false</bool>";
            case "fraction": return "<item type=\"fraction\" name=\"" + name + "\">0%</item>";
            case "array": return "<array name=\"" + name + "\"/>";
            case "plurals": return "<plurals name=\"" + name + "\"><item quantity=\"other\"></item></plurals>";
            case "drawable": return "<drawable name=\"" + name + "\">#00000000</drawable>";
            default: return "<item type=\"" + type + "\" name=\"" + name + "\">@null</item>";
        }
    }
}
