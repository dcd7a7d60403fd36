/*
 * Gives the hand-written bindings a base on the data binding runtime: hasPendingBindings reports
 * the flag, so the runtime's rebind pass runs executeBindings after invalidateAll or a field
 * change.
 */
package com.jaltezo.sdk.databinding;

import android.view.View;
import androidx.databinding.ViewDataBinding;

/**
 * What the hand-written bindings share: one dirty flag, set by invalidateAll and by a change of any LiveData a
 * binding registers, and cleared when executeBindings runs (a binding's own executeBindings calls this one first).
 * A binding that binds nothing takes every variable as unknown and has nothing to execute.
 */
public abstract class JalteZoViewDataBinding extends ViewDataBinding {
  private boolean dirty;

  protected JalteZoViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
    super(bindingComponent, root, localFieldCount);
  }

  @Override
  public void invalidateAll() {
    dirty = true;
    // The flag is set first, so hasPendingBindings is already true when the scheduled rebind
    // checks it.
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    return dirty;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    dirty = true;
    // Returning true makes the runtime request a rebind for the change.
    return true;
  }

  @Override
  protected void executeBindings() {
    dirty = false;
  }
}
