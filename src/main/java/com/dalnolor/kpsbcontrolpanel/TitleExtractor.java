package com.dalnolor.kpsbcontrolpanel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the title of a web page.
 */
public class TitleExtractor {

    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** The page's title, or the URL when the page has none. */
    public static String getPageTitle(String url) throws IOException {
        try (InputStream in = new URL(url).openStream(); Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            String html = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            Matcher matcher = TITLE.matcher(html);
            return matcher.find() ? matcher.group(1).trim() : url;
        }
    }
}
