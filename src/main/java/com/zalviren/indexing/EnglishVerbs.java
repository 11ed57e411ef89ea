/*
 * Loads the lines of the classpath resource english_verbs.txt into a shared set once, when the
 * class initializes, then answers word lookups against that set. A missing or unreadable resource
 * only logs an error, leaving the set with whatever lines were read, possibly none.
 */
package com.zalviren.indexing;

import com.zalviren.cover.logging.Loggers;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;

public class EnglishVerbs {

  private static final Logger logger = Loggers.getLogger(EnglishVerbs.class);

  private static Set<String> verbs = new LinkedHashSet<String>();

  static {
    // Each line becomes one entry exactly as read with the platform default charset, untrimmed, so
    // stray spaces prevent matches.
    try (
        BufferedReader reader =
            new BufferedReader(
                new InputStreamReader(
                    Optional.ofNullable(EnglishVerbs.class.getResourceAsStream("english_verbs.txt"))
                        .orElseThrow(() -> new FileNotFoundException("english_verbs.txt")),
                    Charset.defaultCharset()))) {
      String verb;
      while ((verb = reader.readLine()) != null) {
        verbs.add(verb);
      }
    } catch (FileNotFoundException e) {
      logger.error(
          "Cannot find the english verbs file 'english_verbs.txt'. The observer-detection "
              + "algorithm may not produce correct result.");
    } catch (IOException e) {
      logger.error(
          "Reading of verbs file 'english_verbs.txt' has FAILED. The observer-detection "
              + "algorithm may not produce correct result.");
    }
  }

  public static boolean isVerb(String word) {
    // Case-sensitive; also strips a leading "re" or "pre", so "redo" matches if "do" is listed,
    // and "prepare" checks "pare".
    return verbs.contains(word) ||
        (word.startsWith("re") && verbs.contains(word.substring(2))) ||
        (word.startsWith("pre") && verbs.contains(word.substring(3)));
  }

  private EnglishVerbs() {
  }
}
