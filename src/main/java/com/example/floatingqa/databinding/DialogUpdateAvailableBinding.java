/*
 * Holds the NestedScrollView root of the dialog_update_available layout and its version text,
 * notes container, update button and exit text. inflate builds the view tree and passes its root
 * to bind. bind finds the four children in a fixed order and either constructs the binding or
 * throws for the first child that is absent.
 */
package com.example.floatingqa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.floatingqa.R;
import com.google.android.material.button.MaterialButton;

/**
 * 更新可用对话框 Update Available Dialog
 */
public final class DialogUpdateAvailableBinding implements ViewBinding {
  /**
   * The root is a NestedScrollView for this layout, and bind's cast requires that type.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnUpdateNow;

  @NonNull
  public final LinearLayout llUpdateNotes;

  @NonNull
  public final TextView tvUpdateExit;

  @NonNull
  public final TextView tvUpdateVersion;

  private DialogUpdateAvailableBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnUpdateNow, @NonNull LinearLayout llUpdateNotes,
      @NonNull TextView tvUpdateExit, @NonNull TextView tvUpdateVersion) {
    this.rootView = rootView;
    this.btnUpdateNow = btnUpdateNow;
    this.llUpdateNotes = llUpdateNotes;
    this.tvUpdateExit = tvUpdateExit;
    this.tvUpdateVersion = tvUpdateVersion;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateAvailableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateAvailableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed here even when attachToParent is true, and the root is added with addView
    // instead. Either way, bind receives the layout root rather than the parent.
    View root = inflater.inflate(R.layout.dialog_update_available, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateAvailableBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A break out of this labeled block skips the constructor and falls through to the throw
    // below. Only the return exits normally.
    missingId: {
      id = R.id.btn_update_now;
      MaterialButton btnUpdateNow = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateNow == null) {
        break missingId;
      }

      id = R.id.ll_update_notes;
      LinearLayout llUpdateNotes = ViewBindings.findChildViewById(rootView, id);
      if (llUpdateNotes == null) {
        break missingId;
      }

      id = R.id.tv_update_exit;
      TextView tvUpdateExit = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateExit == null) {
        break missingId;
      }

      id = R.id.tv_update_version;
      TextView tvUpdateVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateVersion == null) {
        break missingId;
      }

      // Throws ClassCastException if bind is given a root that is not a NestedScrollView.
      return new DialogUpdateAvailableBinding((NestedScrollView) rootView, btnUpdateNow,
          llUpdateNotes, tvUpdateExit, tvUpdateVersion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as NullPointerException, which matches the non-null contract of
    // the fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
