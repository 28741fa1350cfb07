// Stand-in for the runtime's Bootstrap: only its key ring loading.
package com.tridium.nre.bootstrap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class Bootstrap
{
  /**
   * Load each file with the given extension in the folder as a key ring; none where the folder is
   * missing. This stand-in does not use the flag.
   */
  static void loadKeyRings(String folder, String extension, boolean flag) throws IOException
  {
    File[] files = new File(folder).listFiles((dir, name) -> name.endsWith(extension));
    if (files == null) return;
    for (File file : files)
    {
      keyRings.put(file.getName(), Files.readAllBytes(file.toPath()));
      log.info("Loaded key ring " + file);
    }
  }

  private static final Logger log = Logger.getLogger("bootstrap");
  private static final Map<String, byte[]> keyRings = new HashMap<>();
}
