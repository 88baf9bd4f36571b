package com.lanralor.mobile3.direct;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds no bindings of its own. It only pulls in the base adapters mapper as a dependency.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  private static final SparseIntArray emptyArray = new SparseIntArray(0);
  @Override
  public List<DataBinderMapper> collectDependencies() {
    final ArrayList<DataBinderMapper> dependencies = new ArrayList<>(1);
    dependencies.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return dependencies;
  }
}
