/*
 * Data-binding mapper for a module that has no bound layouts of its own. Its lookups return 0 or
 * null, and collectDependencies gives the framework the base adapters mapper to consult.
 */
package com.lanralor.mobile3.direct;

import android.util.SparseIntArray;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final SparseIntArray emptyArray = new SparseIntArray(0);

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // emptyArray has no entries, so get returns its default of 0 for every layoutId; the exception
    // branch is never taken and null is returned.
    int localizedLayoutId = emptyArray.get(layoutId);
    if(localizedLayoutId > 0) {
      throw new IllegalArgumentException("The tag for the layout is invalid.");
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    final ArrayList<DataBinderMapper> dependencies = new ArrayList<>(1);
    dependencies.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return dependencies;
  }
}
