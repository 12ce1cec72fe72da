/*
 * Groups data into one section per locality, each backed by a LocalityAdapter. It keeps three
 * filters (data types, rock unit ids and symbol ids) and pushes them down to the sections. A
 * setter stores the new filter and hands it to every existing section, and addSection gives the
 * stored values to sections added later, so all sections share the same filters. It also serves as
 * the LRU bitmap memory cache for its rows, sized in kilobytes.
 */
package com.selvevel.fieldmove.clino.listadapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.Adapter;
import android.widget.ArrayAdapter;

import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.util.BitmapCacheProvider;

import java.util.Set;

/**
 * A section list adapter for localities where the sub-adapters are Locality
 * adapters,
 * 
 */
public class ProjectAdapter extends SeparatedListAdapter<Locality> implements BitmapCacheProvider {

  private LruCache<String, Bitmap> m_memoryCache;
  private Set<Datum.DataType> m_visibleDataTypes;
  private Set<Integer> m_visibleRockUnitIds;
  private Set<Integer> m_visibleSymbolIds;

  public ProjectAdapter(Context context, ArrayAdapter<Locality> headers) {
    super(context, headers);

    // Initialise the memory cache to an eighth of the maximum memory, in KB
    int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    // For example, a 256 MB heap limit gives 262144 KB and a cache of 32768 KB.
    int cacheSize = maxMemory / 8;

    m_memoryCache = new LruCache<String, Bitmap>(cacheSize) {
      @Override
      protected int sizeOf(String key, Bitmap bitmap) {
        // Sizes are counted in KB to match the cache limit, so a bitmap with 4000 row bytes and
        // 1000 rows counts as 3906.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
      }
    };
  }

  @Override
  public void addSection(Locality section, Adapter adapter) {
    super.addSection(section, adapter);

    // pass the current filters to the new adapter
    LocalityAdapter localityAdapter = (LocalityAdapter) adapter;
    // Every section adapter must be a LocalityAdapter or the cast above throws. Before any setter
    // runs, the filters passed on are null.
    localityAdapter.setVisibleDataTypes(m_visibleDataTypes);
    localityAdapter.setVisibleRockUnits(m_visibleRockUnitIds);
    localityAdapter.setVisibleSymbols(m_visibleSymbolIds);
  }

  public void setVisibleDataTypes(Set<Datum.DataType> visibleDataTypes) {
    m_visibleDataTypes = visibleDataTypes;
    // update the child adapters
    for (Locality header : sections.keySet()) {
      LocalityAdapter adapter = (LocalityAdapter) sections.get(header);
      adapter.setVisibleDataTypes(m_visibleDataTypes);
    }
    notifyDataSetChanged();
  }

  public void setVisibleRockUnits(Set<Integer> visibleRockUnitIds) {
    m_visibleRockUnitIds = visibleRockUnitIds;
    // update the child adapters
    for (Locality header : sections.keySet()) {
      LocalityAdapter adapter = (LocalityAdapter) sections.get(header);
      adapter.setVisibleRockUnits(m_visibleRockUnitIds);
    }
    notifyDataSetChanged();
  }

  public void setVisibleSymbols(Set<Integer> visibleSymbolIds) {
    m_visibleSymbolIds = visibleSymbolIds;
    // update the child adapters
    for (Locality header : sections.keySet()) {
      LocalityAdapter adapter = (LocalityAdapter) sections.get(header);
      adapter.setVisibleSymbols(m_visibleSymbolIds);
    }
    notifyDataSetChanged();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
    // The first bitmap stored under a key is kept, and later puts for the same key are ignored
    // while it remains in the cache.
    if (getBitmapFromMemCache(key) == null)
      m_memoryCache.put(key, bitmap);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Bitmap getBitmapFromMemCache(String key) {
    return m_memoryCache.get(key);
  }
}
