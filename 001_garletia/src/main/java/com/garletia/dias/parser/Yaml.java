/*
 * Wraps SnakeYAML so that dump always writes block-style YAML with single-quoted scalars, and load
 * hands back the top-level mapping as a map.
 */
package com.garletia.dias.parser;

import java.util.HashMap;

import org.yaml.snakeyaml.DumperOptions;

public class Yaml {
  private org.yaml.snakeyaml.Yaml yaml;

  public Yaml() {
    final DumperOptions options = new DumperOptions();
    options.setDefaultScalarStyle(DumperOptions.ScalarStyle.SINGLE_QUOTED);
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    yaml = new org.yaml.snakeyaml.Yaml(options);
  }

  /**
   * A document whose root is not a mapping fails here with ClassCastException.
   */
  public HashMap<Object, Object> load(final String data) {
    return yaml.load(data);
  }

  public String dump(final HashMap<Object, Object> data) {
    return yaml.dump(data);
  }
}
