/*
 * Holds the FrameLayout root of the floating_window layout and its public parts. Eight TextViews,
 * the fwDragArea LinearLayout and the pbCapture ProgressBar are all found by ID, and fwRoot is
 * taken from the root itself. bind runs the ten lookups in alphabetical field order and throws on
 * the first child it does not find. The root thus appears twice, as the private rootView and as
 * the public fwRoot.
 */
package com.example.floatingqa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.floatingqa.R;

/**
 * 悬浮窗 Floating Window
 */
public final class FloatingWindowBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView fwAiToggle;

  @NonNull
  public final TextView fwAnswer;

  @NonNull
  public final TextView fwCapture;

  @NonNull
  public final TextView fwClose;

  @NonNull
  public final LinearLayout fwDragArea;

  @NonNull
  public final TextView fwDragTitle;

  @NonNull
  public final TextView fwHint;

  @NonNull
  public final TextView fwQno;

  /**
   * This is the same object as rootView. bind assigns it by casting the root rather than by a
   * lookup, so no missing-view check covers it.
   */
  @NonNull
  public final FrameLayout fwRoot;

  @NonNull
  public final TextView fwTitle;

  @NonNull
  public final ProgressBar pbCapture;

  private FloatingWindowBinding(@NonNull FrameLayout rootView, @NonNull TextView fwAiToggle,
      @NonNull TextView fwAnswer, @NonNull TextView fwCapture, @NonNull TextView fwClose,
      @NonNull LinearLayout fwDragArea, @NonNull TextView fwDragTitle, @NonNull TextView fwHint,
      @NonNull TextView fwQno, @NonNull FrameLayout fwRoot, @NonNull TextView fwTitle,
      @NonNull ProgressBar pbCapture) {
    this.rootView = rootView;
    this.fwAiToggle = fwAiToggle;
    this.fwAnswer = fwAnswer;
    this.fwCapture = fwCapture;
    this.fwClose = fwClose;
    this.fwDragArea = fwDragArea;
    this.fwDragTitle = fwDragTitle;
    this.fwHint = fwHint;
    this.fwQno = fwQno;
    this.fwRoot = fwRoot;
    this.fwTitle = fwTitle;
    this.pbCapture = pbCapture;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same FrameLayout as fwRoot.
    return rootView;
  }

  @NonNull
  public static FloatingWindowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FloatingWindowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With the null parent from the one-argument overload, the root's layout params are not
    // resolved against any container.
    View root = inflater.inflate(R.layout.floating_window, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FloatingWindowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run in alphabetical field order, so if both fw_hint and pb_capture are missing, the
    // error names fw_hint, the earlier one.
    missingId: {
      id = R.id.fw_ai_toggle;
      TextView fwAiToggle = ViewBindings.findChildViewById(rootView, id);
      if (fwAiToggle == null) {
        break missingId;
      }

      id = R.id.fw_answer;
      TextView fwAnswer = ViewBindings.findChildViewById(rootView, id);
      if (fwAnswer == null) {
        break missingId;
      }

      id = R.id.fw_capture;
      TextView fwCapture = ViewBindings.findChildViewById(rootView, id);
      if (fwCapture == null) {
        break missingId;
      }

      id = R.id.fw_close;
      TextView fwClose = ViewBindings.findChildViewById(rootView, id);
      if (fwClose == null) {
        break missingId;
      }

      id = R.id.fw_drag_area;
      LinearLayout fwDragArea = ViewBindings.findChildViewById(rootView, id);
      if (fwDragArea == null) {
        break missingId;
      }

      id = R.id.fw_drag_title;
      TextView fwDragTitle = ViewBindings.findChildViewById(rootView, id);
      if (fwDragTitle == null) {
        break missingId;
      }

      id = R.id.fw_hint;
      TextView fwHint = ViewBindings.findChildViewById(rootView, id);
      if (fwHint == null) {
        break missingId;
      }

      id = R.id.fw_qno;
      TextView fwQno = ViewBindings.findChildViewById(rootView, id);
      if (fwQno == null) {
        break missingId;
      }

      // There is no lookup and no break here, because the root itself stands for fwRoot. id still
      // holds R.id.fw_qno until fw_title is set.
      FrameLayout fwRoot = (FrameLayout) rootView;

      id = R.id.fw_title;
      TextView fwTitle = ViewBindings.findChildViewById(rootView, id);
      if (fwTitle == null) {
        break missingId;
      }

      id = R.id.pb_capture;
      ProgressBar pbCapture = ViewBindings.findChildViewById(rootView, id);
      if (pbCapture == null) {
        break missingId;
      }

      // rootView and fwRoot receive the same reference, cast the same way as above.
      return new FloatingWindowBinding((FrameLayout) rootView, fwAiToggle, fwAnswer, fwCapture,
          fwClose, fwDragArea, fwDragTitle, fwHint, fwQno, fwRoot, fwTitle, pbCapture);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resource name of id, such as package:id/pb_capture when only the
    // progress bar is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
