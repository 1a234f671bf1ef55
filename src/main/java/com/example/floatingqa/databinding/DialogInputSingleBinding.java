/*
 * Inflates the dialog_input_single layout and wraps its one TextInputEditText together with the
 * LinearLayout root. inflate builds the hierarchy and then calls bind. bind either finds et_input
 * below the root and returns the binding, or throws a NullPointerException naming et_input.
 */
package com.example.floatingqa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.floatingqa.R;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogInputSingleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Final and non-null, because the only constructor call follows a successful lookup of et_input.
   */
  @NonNull
  public final TextInputEditText etInput;

  private DialogInputSingleBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etInput) {
    this.rootView = rootView;
    this.etInput = etInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInputSingleBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root is detached and carries no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInputSingleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the returned view is the layout root. Attaching happens below
    // and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_input_single, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInputSingleBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still in "id" so it can be reported.
    int id;
    missingId: {
      id = R.id.et_input;
      TextInputEditText etInput = ViewBindings.findChildViewById(rootView, id);
      if (etInput == null) {
        break missingId;
      }

      // Reached only once et_input is found; the cast assumes the layout root is a LinearLayout
      // and throws ClassCastException otherwise.
      return new DialogInputSingleBinding((LinearLayout) rootView, etInput);
    }
    // The only lookup is et_input, so any failure here reports that resource's package:id/et_input
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
