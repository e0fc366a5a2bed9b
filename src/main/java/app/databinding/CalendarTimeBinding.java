/*
 * Holds typed references to the calendar-and-time layout's four views so callers reach them as
 * fields. A concrete subclass finds the views and passes them in, and the protected constructor
 * stores them after ViewDataBinding's setup.
 */
package app.databinding;

import android.view.View;
import android.widget.CalendarView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.ViewDataBinding;

public abstract class CalendarTimeBinding extends ViewDataBinding {
  public final CalendarView calendarView;

  public final Guideline guideline;

  public final TimePicker timeView;

  public final Toolbar toolBar;

  protected CalendarTimeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CalendarView calendarView, Guideline guideline, TimePicker timeView, Toolbar toolBar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.calendarView = calendarView;
    this.guideline = guideline;
    this.timeView = timeView;
    this.toolBar = toolBar;
  }
}
