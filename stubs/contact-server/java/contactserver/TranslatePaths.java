// Stand-in for the web translator, which can't be had: translates word by word from a small glossary (glossary.json beside accounts.json), keeping unknown words.
package contactserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * translate_a/single (sl, tl, q; Google's nested-array reply), where the system property
 * webdict.google.url points WebDictUtil. The viewer's Baidu branch never runs (it compares a
 * display language with "zh-CN"), so no Baidu path is answered.
 */
public final class TranslatePaths {
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");
    private static JsonArray sWords;

    public static void register(ContactServer server) {
        server.get("translate_a/single", TranslatePaths::google);
    }

    public static Object google(Request request) {
        String q = request.param("q");
        JsonArray sentence = new JsonArray();
        sentence.add(translate(request.param("sl"), request.param("tl"), q));
        sentence.add(q);
        JsonArray sentences = new JsonArray();
        sentences.add(sentence);
        JsonArray reply = new JsonArray();
        reply.add(sentences);
        reply.add((JsonElement) null);
        // The reply's third element is the sl parameter as sent, so a request with sl=auto gets
        // "auto" back, whereas Google's reply names the language it detected there.
        reply.add(request.param("sl"));
        return new ContactServer.Raw("application/json;charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Each word found in the glossary under the source language ("auto": any) becomes the target's word. */
    static String translate(String from, String to, String text) {
        StringBuilder out = new StringBuilder();
        Matcher m = WORD.matcher(text == null ? "" : text);
        int last = 0;
        while (m.find()) {
            out.append(text, last, m.start()).append(word(from, to, m.group()));
            last = m.end();
        }
        return out.append(text == null ? "" : text.substring(last)).toString();
    }

    private static String word(String from, String to, String word) {
        for (JsonElement e : words()) {
            JsonObject entry = e.getAsJsonObject();
            if (!entry.has(to)) {
                continue;
            }
            for (Map.Entry<String, JsonElement> lang : entry.entrySet()) {
                if (("auto".equals(from) || lang.getKey().equals(from)) && lang.getValue().getAsString().equalsIgnoreCase(word)) {
                    String found = entry.get(to).getAsString();
                    return Character.isUpperCase(word.charAt(0)) ? found.substring(0, 1).toUpperCase(Locale.ROOT) + found.substring(1) : found;
                }
            }
        }
        return word;
    }

    private static synchronized JsonArray words() {
        if (sWords == null) {
            sWords = new JsonArray();
            File file = new File(ServerState.defaultDataFile().getAbsoluteFile().getParentFile(), "glossary.json");
            try {
                sWords = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("words");
            } catch (Exception e) {
                // no glossary: every word is kept
            }
        }
        return sWords;
    }
}
