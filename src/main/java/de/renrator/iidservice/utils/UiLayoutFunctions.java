package de.renrator.iidservice.utils;

import android.view.View;
import android.view.ViewGroup;

public class UiLayoutFunctions
{
  /**
   * Enables or disables each direct child of the group, e.g. the radio buttons of a RadioGroup
   * or the device rows of a list.
   */
  public static void setEnabledChildren(ViewGroup group, boolean enabled)
  {
    for (int i = 0; i < group.getChildCount(); i++)
    {
      View child = group.getChildAt(i);
      child.setEnabled(enabled);
    }
  }
}
