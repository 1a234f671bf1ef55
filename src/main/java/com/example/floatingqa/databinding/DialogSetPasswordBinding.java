/*
 * Holds the LinearLayout root of the dialog_set_password layout and its three TextInputEditText
 * fields: etNewPwd, etConfirmPwd and etDeviceName. Callers get an instance through inflate, which
 * inflates the layout and then calls bind, or through bind on an existing tree. The constructor is
 * private, so every instance has passed bind's checks.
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

/**
 * 设置密码对话框 Set Password Dialog
 */
public final class DialogSetPasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText etConfirmPwd;

  @NonNull
  public final TextInputEditText etDeviceName;

  @NonNull
  public final TextInputEditText etNewPwd;

  private DialogSetPasswordBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etConfirmPwd, @NonNull TextInputEditText etDeviceName,
      @NonNull TextInputEditText etNewPwd) {
    this.rootView = rootView;
    this.etConfirmPwd = etConfirmPwd;
    this.etDeviceName = etDeviceName;
    this.etNewPwd = etNewPwd;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSetPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attachment, so the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSetPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_set_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSetPasswordBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.et_confirm_pwd;
      // The variable's type fixes the generic type of findChildViewById. A view of another class
      // under this ID therefore throws ClassCastException on assignment instead of yielding null.
      TextInputEditText etConfirmPwd = ViewBindings.findChildViewById(rootView, id);
      if (etConfirmPwd == null) {
        // Skips the remaining lookups and reaches the end of the label with id still naming
        // et_confirm_pwd.
        break missingId;
      }

      id = R.id.et_device_name;
      TextInputEditText etDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (etDeviceName == null) {
        break missingId;
      }

      id = R.id.et_new_pwd;
      TextInputEditText etNewPwd = ViewBindings.findChildViewById(rootView, id);
      if (etNewPwd == null) {
        break missingId;
      }

      return new DialogSetPasswordBinding((LinearLayout) rootView, etConfirmPwd, etDeviceName,
          etNewPwd);
    }
    // getResourceName turns the numeric ID into a readable name for the message. When only
    // et_new_pwd is missing, for example, the name ends in id/et_new_pwd.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
