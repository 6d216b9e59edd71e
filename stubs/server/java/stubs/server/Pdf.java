// Replacement for the app's backend (see StubServer): writes a result's PDF from its data.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A one-page PDF 1.4 written by hand: the result's header and one line per analysis, in the
 * standard Helvetica font. Cyrillic is transliterated, since that font has no Cyrillic glyphs.
 */
final class Pdf {

    private static final String CYR = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
    private static final String[] LAT = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p",
            "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya"};

    private Pdf() {
    }

    static byte[] of(JsonObject r) {
        List<String> lines = new ArrayList<>();
        lines.add("Laboratory result, order (INZ) " + r.get("inz").getAsString());
        lines.add("Patient: " + r.get("surname").getAsString() + " " + r.get("firstname").getAsString()
                + ", born " + r.get("birthdate").getAsString() + ", sex " + r.get("sex").getAsString());
        lines.add("Sent: " + r.get("sent").getAsString() + ", " + r.get("address").getAsString());
        lines.add("");
        for (JsonElement e : r.getAsJsonArray("analyses")) {
            JsonObject a = e.getAsJsonObject();
            String value = a.has("value") ? a.get("value").getAsString() + (a.has("unit") ? " " + a.get("unit").getAsString() : "")
                    : a.has("culture") ? a.get("culture").getAsString() : "not ready";
            String min = a.has("refmin") ? a.get("refmin").getAsString() : null;
            String max = a.has("refmax") ? a.get("refmax").getAsString() : null;
            String range = a.has("reftext") ? a.get("reftext").getAsString()
                    : min != null && max != null ? min + " - " + max : max != null ? "<= " + max : min != null ? ">= " + min : "";
            lines.add(a.get("ananame").getAsString() + ": " + value + (range.isEmpty() ? "" : "  (norm " + range + ")")
                    + (a.has("value") && out(a.get("value").getAsString(), min, max) ? "  *" : ""));
            if (a.has("comment")) {
                lines.add("    " + a.get("comment").getAsString());
            }
        }
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 50 800 Td\n");
        for (String line : lines) {
            text.append('(').append(escape(line)).append(") Tj T*\n");
        }
        text.append("ET\n");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "endstream",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int n = 0; n < objects.length; n++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(n + 1).append(" 0 obj\n").append(objects[n]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static boolean out(String value, String min, String max) {
        try {
            double v = Double.parseDouble(value);
            return (min != null && v < Double.parseDouble(min)) || (max != null && v > Double.parseDouble(max));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** ASCII only (so offsets are byte offsets), with PDF string escapes. */
    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            int k = CYR.indexOf(Character.toLowerCase(c));
            if (k >= 0) {
                String t = LAT[k];
                b.append(Character.isUpperCase(c) && !t.isEmpty() ? Character.toUpperCase(t.charAt(0)) + t.substring(1) : t);
            } else if (c == '(' || c == ')' || c == '\\') {
                b.append('\\').append(c);
            } else {
                b.append(c < 128 ? c : '?');
            }
        }
        return b.toString();
    }
}
