/*
 * Inflates the dialog_admin_login layout and binds its one TextInputEditText to a LinearLayout
 * root. inflate creates the hierarchy and calls bind. bind returns a binding only if the view with
 * id et_admin_pass exists below the root; otherwise it throws a NullPointerException naming that
 * id.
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

public final class DialogAdminLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Non-null, because bind constructs the binding only after finding this view.
   */
  @NonNull
  public final TextInputEditText etAdminPass;

  private DialogAdminLoginBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etAdminPass) {
    this.rootView = rootView;
    this.etAdminPass = etAdminPass;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAdminLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAdminLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by addView rather than by inflate so that bind gets the layout root; with
    // attachToParent true, the parent must not be null.
    View root = inflater.inflate(R.layout.dialog_admin_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAdminLoginBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still in "id" so it can be reported.
    int id;
    missingId: {
      id = R.id.et_admin_pass;
      TextInputEditText etAdminPass = ViewBindings.findChildViewById(rootView, id);
      if (etAdminPass == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; a different root type fails with
      // ClassCastException.
      return new DialogAdminLoginBinding((LinearLayout) rootView, etAdminPass);
    }
    // Only one id is checked, so a failure here always names et_admin_pass.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
