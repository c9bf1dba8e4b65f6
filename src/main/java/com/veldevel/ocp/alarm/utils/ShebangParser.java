package com.veldevel.ocp.alarm.utils;

/**
 * Reads the interpreter named on a script's shebang line.
 */
public final class ShebangParser {

    private static final String SHEBANG = "#!";

    private ShebangParser() {}

    /**
     * The program after "#!" on the first line, trimmed and with inner runs of blanks collapsed
     * to one space, e.g. "#!/usr/bin/env   python" gives "/usr/bin/env python". A script without
     * a shebang line gives "".
     */
    public static String parseProgram(String scriptContent) {
        if (scriptContent == null) {
            return "";
        }
        String content = scriptContent.startsWith("\uFEFF") ? scriptContent.substring(1) : scriptContent;
        int end = content.indexOf('\n');
        String firstLine = end < 0 ? content : content.substring(0, end);
        firstLine = firstLine.trim();
        if (!firstLine.startsWith(SHEBANG)) {
            return "";
        }
        return firstLine.substring(SHEBANG.length()).trim().replaceAll("\\s+", " ");
    }
}
