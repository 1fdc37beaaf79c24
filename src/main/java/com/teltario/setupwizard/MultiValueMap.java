package com.teltario.setupwizard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Maps each key to a list of values in insertion order. Duplicate values under one key are kept.
 */
class MultiValueMap
{
  private final HashMap listMap;

  /**
   * The fragment argument is not used.
   */
  MultiValueMap(WifiSettingsFragment paramWifiSettingsFragment)
  {
    this.listMap = new HashMap();
  }

  /**
   * Unknown keys yield the shared immutable empty list, so callers must not add to the result.
   */
  List getAll(Object paramObject)
  {
    List localList = (List)this.listMap.get(paramObject);
    if (localList == null)
      localList = Collections.emptyList();
    return localList;
  }

  void put(Object paramObject1, Object paramObject2)
  {
    List localList = (List)this.listMap.get(paramObject1);
    if (localList == null)
    {
      // Lists are created lazily with capacity 3. A key exists only after its first put.
      localList = new ArrayList(3);
      this.listMap.put(paramObject1, localList);
    }
    localList.add(paramObject2);
  }
}
