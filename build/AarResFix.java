/*
 * Rewrites resource XML files in place across each directory tree named on the command line, then
 * prints how many files changed. For each tree, fixResDir lists the .xml files once and reads
 * every macro definition from files in values* directories. It then resolves macros that refer to
 * other macros, and only after that rewrites each file, because a macro declared in one file may
 * be used in any other. Files are written back only when their text changed.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Rewrites AAR resources written for aapt2 into the syntax Debian's aapt 1 accepts.
 * Run by build/android-resources.sh once per unpack:  java build/AarResFix.java <res dir>...
 *
 * <ul>
 * <li>{@code <id name="x"/>} becomes {@code <item type="id" name="x"/>};</li>
 * <li>{@code <macro name="m">v</macro>} is dropped and every {@code @macro/m} replaced by v;</li>
 * <li>{@code <attr name="android:..." format="..."/>} loses its format;</li>
 * <li>{@code <dimen name="x">30%</dimen>} becomes an item of format fraction;</li>
 * <li>outside values/, {@code "@id/} becomes {@code "@+id/} (forward references).</li>
 * </ul>
 */
public class AarResFix {
    /**
     * The lazy group and the separate \s* keep trailing spaces out of group 1, so <id name="x" />
     * becomes <item type="id" name="x"/>.
     */
    private static final Pattern ID_EMPTY = Pattern.compile("<id(\\s[^>]*?)\\s*/>");
    private static final Pattern ID_PAIR = Pattern.compile("<id(\\s[^>]*?)>\\s*</id>");
    /**
     * DOTALL lets a macro body span lines; the trailing \s* also removes the whitespace after the
     * element, so a dropped macro leaves no blank line.
     */
    private static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*", Pattern.DOTALL);
    private static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    private static final Pattern ANDROID_ATTR = Pattern.compile("<attr(\\s[^>]*?name=\"android:[^\"]+\"[^>]*?)>");
    private static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");
    /**
     * Accepts signed plain or parent-relative percentages such as 30% or -12.5%p; any other dimen
     * value stays a dimen.
     */
    private static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen(\\s+name=\"[^\"]+\")\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>");

    public static void main(String[] args) throws IOException {
        int changed = 0;
        for (String arg : args) {
            changed += fixResDir(Path.of(arg));
        }
        System.out.println("AarResFix: rewrote " + changed + " files");
    }

    static int fixResDir(Path res) throws IOException {
        List<Path> files = new ArrayList<>();
        try (Stream<Path> s = Files.walk(res)) {
            s.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".xml")).forEach(files::add);
        }
        // macros first: they are declared in values and used anywhere
        Map<String, String> macros = new LinkedHashMap<>();
        for (Path p : files) {
            if (!isValues(p)) continue;
            Matcher m = MACRO.matcher(read(p));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        // Each round expands one more level of nesting: with a = @macro/b, b = @macro/c and c = 1,
        // round one makes a @macro/c, round two makes it 1, and round three sees no change. The
        // cap of ten ends cyclic definitions.
        for (int round = 0; round < 10; round++) { // macros may name macros
            boolean again = false;
            for (Map.Entry<String, String> e : macros.entrySet()) {
                String v = replaceMacros(e.getValue(), macros);
                if (!v.equals(e.getValue())) { e.setValue(v); again = true; }
            }
            if (!again) break;
        }
        int changed = 0;
        for (Path p : files) {
            String text = read(p);
            String out = text;
            if (isValues(p)) {
                out = ID_EMPTY.matcher(out).replaceAll("<item type=\"id\"$1/>");
                out = ID_PAIR.matcher(out).replaceAll("<item type=\"id\"$1/>");
                // Macro definitions are removed before the expansion below, so their bodies are
                // not rewritten where they stand.
                out = MACRO.matcher(out).replaceAll("");
                out = dropAndroidAttrFormats(out);
                out = FRACTION_DIMEN.matcher(out).replaceAll("<item type=\"dimen\" format=\"fraction\"$1>$2</item>");
            } else {
                // This is a plain text replacement, so only references that follow a double quote,
                // as in attribute values, are changed.
                out = out.replace("\"@id/", "\"@+id/");
            }
            // Unknown macro names are left as written; expansion runs on values files and on all
            // other files alike.
            if (!macros.isEmpty()) out = replaceMacros(out, macros);
            if (!out.equals(text)) {
                Files.writeString(p, out, StandardCharsets.UTF_8);
                changed++;
            }
        }
        return changed;
    }

    private static String dropAndroidAttrFormats(String text) {
        Matcher m = ANDROID_ATTR.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String attrs = FORMAT.matcher(m.group(1)).replaceAll("");
            // quoteReplacement keeps any $ or \ in the attribute text from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement("<attr" + attrs + ">"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String replaceMacros(String text, Map<String, String> macros) {
        Matcher m = MACRO_REF.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String v = macros.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static boolean isValues(Path p) {
        return p.getParent().getFileName().toString().startsWith("values");
    }

    private static String read(Path p) throws IOException {
        return Files.readString(p, StandardCharsets.UTF_8);
    }
}
