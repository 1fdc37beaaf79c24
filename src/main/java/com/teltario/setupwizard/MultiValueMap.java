/*
 * Maps each key to a list of values: put appends, creating a list on the key's first use, and
 * getAll reads the list back.
 */
package com.teltario.setupwizard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

class MultiValueMap
{
  private final HashMap listMap;

  MultiValueMap(WifiSettingsFragment fragment)
  {
    this.listMap = new HashMap();
  }

  List getAll(Object key)
  {
    List values = (List)this.listMap.get(key);
    // An absent key returns an immutable empty list rather than null.
    if (values == null)
      values = Collections.emptyList();
    return values;
  }

  void put(Object key, Object value)
  {
    List values = (List)this.listMap.get(key);
    if (values == null)
    {
      values = new ArrayList(3);
      this.listMap.put(key, values);
    }
    values.add(value);
  }
}
