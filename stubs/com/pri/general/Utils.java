package com.pri.general;

import java.util.Arrays;

/**
 * Stand-in for the maker's com.pri helper library, which no registry serves: the command-line and
 * string helpers that SyvaRaTool calls.
 */
public class Utils {

  /** The value after "-name"; "" when it is absent and not required. */
  public static String getCmdParameter(String[] args, String name, boolean required) {
    for (int i = 0; i < args.length - 1; i++) {
      if (args[i].equals("-" + name)) {
        return args[i + 1];
      }
    }
    if (required) {
      throw new IllegalArgumentException("Missing required option -" + name);
    }
    return "";
  }

  public static int[] intSplit(String s, String separator) {
    return Arrays.stream(s.split(separator)).mapToInt(v -> Integer.parseInt(v.trim())).toArray();
  }

  public static String replaceAtLocation(String s, int index, String replacement) {
    return s.substring(0, index) + replacement + s.substring(index + 1);
  }
}
