// Stand-in for the outside OpenVPN client library: a small OpenVPN config parser. It reads directives (words
// split on blanks, with "double" and 'single' quotes and backslash escapes), skips blank lines and comments
// (a line or word starting with # or ;), keeps inline blocks such as <ca>...</ca>, and makes a VpnProfile
// from the first "remote host [port]" line (port 1194 when the line names none).
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigParser {

    private static final int DEFAULT_PORT = 1194;

    /** Each directive name to the word lists of its lines (the name first); an inline block is [name, body]. */
    private final Map<String, List<List<String>>> options = new LinkedHashMap<>();

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        int lineNo = 0;
        while ((line = in.readLine()) != null) {
            lineNo++;
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) continue;

            if (trimmed.matches("<[A-Za-z0-9_-]+>")) {
                String tag = trimmed.substring(1, trimmed.length() - 1);
                String end = "</" + tag + ">";
                StringBuilder body = new StringBuilder();
                int startLine = lineNo;
                boolean closed = false;
                while ((line = in.readLine()) != null) {
                    lineNo++;
                    if (line.trim().equals(end)) {
                        closed = true;
                        break;
                    }
                    body.append(line).append('\n');
                }
                if (!closed) throw new ConfigParseError("line " + startLine + ": <" + tag + "> has no " + end);
                List<String> block = new ArrayList<>();
                block.add(tag);
                block.add(body.toString());
                addOption(block);
                continue;
            }

            List<String> words = splitWords(trimmed, lineNo);
            if (!words.isEmpty()) addOption(words);
        }
    }

    /**
     * Only the first remote's host and port are used and every other directive is dropped, while
     * the real convertProfile also turns the other remotes and options such as ca and proto into
     * profile settings.
     */
    public VpnProfile convertProfile() throws ConfigParseError {
        List<List<String>> remotes = options.get("remote");
        if (remotes == null) throw new ConfigParseError("the config names no remote");
        List<String> remote = remotes.get(0);
        if (remote.size() < 2) throw new ConfigParseError("the remote line names no host");
        String host = remote.get(1);
        int port = DEFAULT_PORT;
        if (remote.size() > 2) {
            try {
                port = Integer.parseInt(remote.get(2));
            } catch (NumberFormatException e) {
                throw new ConfigParseError("bad remote port: " + remote.get(2));
            }
            if (port < 1 || port > 65535) throw new ConfigParseError("bad remote port: " + port);
        }
        return new VpnProfile(host, host, port);
    }

    private void addOption(List<String> words) {
        List<List<String>> lines = options.get(words.get(0));
        if (lines == null) {
            lines = new ArrayList<>();
            options.put(words.get(0), lines);
        }
        lines.add(words);
    }

    private static List<String> splitWords(String line, int lineNo) throws ConfigParseError {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean inWord = false;
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                if (inWord) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
                i++;
            } else if (!inWord && (c == '#' || c == ';')) {
                break;
            } else if (c == '"') {
                inWord = true;
                i++;
                while (i < line.length() && line.charAt(i) != '"') {
                    if (line.charAt(i) == '\\' && i + 1 < line.length()) i++;
                    word.append(line.charAt(i));
                    i++;
                }
                if (i >= line.length()) throw new ConfigParseError("line " + lineNo + ": unclosed \"");
                i++;
            } else if (c == '\'') {
                inWord = true;
                int close = line.indexOf('\'', i + 1);
                if (close < 0) throw new ConfigParseError("line " + lineNo + ": unclosed '");
                word.append(line, i + 1, close);
                i = close + 1;
            } else if (c == '\\' && i + 1 < line.length()) {
                inWord = true;
                word.append(line.charAt(i + 1));
                i += 2;
            } else {
                inWord = true;
                word.append(c);
                i++;
            }
        }
        if (inWord) words.add(word.toString());
        return words;
    }
}
