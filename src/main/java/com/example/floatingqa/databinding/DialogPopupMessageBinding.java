/*
 * Holds the LinearLayout root of the dialog_popup_message layout and its title, content and close
 * TextViews as public fields. Both inflate overloads inflate the layout and pass its root to bind.
 * bind looks up each child by ID and throws if any is absent, so a built instance has no null
 * fields.
 */
package com.example.floatingqa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.floatingqa.R;

/**
 * 弹窗消息对话框 Popup Message Dialog
 */
public final class DialogPopupMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvPopupClose;

  @NonNull
  public final TextView tvPopupContent;

  @NonNull
  public final TextView tvPopupTitle;

  private DialogPopupMessageBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvPopupClose, @NonNull TextView tvPopupContent,
      @NonNull TextView tvPopupTitle) {
    this.rootView = rootView;
    this.tvPopupClose = tvPopupClose;
    this.tvPopupContent = tvPopupContent;
    this.tvPopupTitle = tvPopupTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPopupMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPopupMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params, because attaching is never left to the inflater.
    // With attachToParent true and a null parent, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_popup_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPopupMessageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // id is set before each lookup, so after a break it holds the ID of the first missing view
      // in this lookup order.
      id = R.id.tv_popup_close;
      TextView tvPopupClose = ViewBindings.findChildViewById(rootView, id);
      if (tvPopupClose == null) {
        break missingId;
      }

      id = R.id.tv_popup_content;
      TextView tvPopupContent = ViewBindings.findChildViewById(rootView, id);
      if (tvPopupContent == null) {
        break missingId;
      }

      id = R.id.tv_popup_title;
      TextView tvPopupTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPopupTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new DialogPopupMessageBinding((LinearLayout) rootView, tvPopupClose, tvPopupContent,
          tvPopupTitle);
    }
    // For example, with only tv_popup_content absent, the message ends with a name such as
    // package:id/tv_popup_content.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
