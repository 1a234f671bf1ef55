/*
 * Wraps the activity_photo_answer layout in a typed holder whose root is a FrameLayout, unlike the
 * LinearLayout roots of the other holders here. inflate builds the tree and forwards its root to
 * bind, which may also be called on an existing tree. bind looks up the ten ids in a fixed order,
 * stops at the first missing one and throws a NullPointerException naming it, so a returned holder
 * has every field set.
 */
package com.example.floatingqa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.floatingqa.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Binding for activity_photo_answer: the camera preview with the status line, the result card and
 * the four buttons laid over it. All fields are non-null once bind returns.
 */
public final class ActivityPhotoAnswerBinding implements ViewBinding {
  /**
   * getRoot returns this typed as FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnAiToggle;

  @NonNull
  public final MaterialButton btnCapture;

  @NonNull
  public final MaterialButton btnClose;

  @NonNull
  public final MaterialButton btnMode;

  @NonNull
  public final MaterialCardView cardResult;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final TextView tvAiBadge;

  @NonNull
  public final TextView tvAnswer;

  @NonNull
  public final TextView tvResultTitle;

  @NonNull
  public final TextView tvStatus;

  /**
   * The four buttons share one type, as do the four TextViews, so the order of the constructor
   * call in bind must match this parameter list.
   */
  private ActivityPhotoAnswerBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnAiToggle, @NonNull MaterialButton btnCapture,
      @NonNull MaterialButton btnClose, @NonNull MaterialButton btnMode,
      @NonNull MaterialCardView cardResult, @NonNull PreviewView previewView,
      @NonNull TextView tvAiBadge, @NonNull TextView tvAnswer, @NonNull TextView tvResultTitle,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnAiToggle = btnAiToggle;
    this.btnCapture = btnCapture;
    this.btnClose = btnClose;
    this.btnMode = btnMode;
    this.cardResult = cardResult;
    this.previewView = previewView;
    this.tvAiBadge = tvAiBadge;
    this.tvAnswer = tvAnswer;
    this.tvResultTitle = tvResultTitle;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoAnswerBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root is left detached and gets no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoAnswerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so root is the layout's FrameLayout itself; with
    // attaching on, the inflater would return parent instead.
    View root = inflater.inflate(R.layout.activity_photo_answer, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoAnswerBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still in "id" so it can be reported.
    int id;
    missingId: {
      id = R.id.btn_ai_toggle;
      MaterialButton btnAiToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnAiToggle == null) {
        break missingId;
      }

      id = R.id.btn_capture;
      MaterialButton btnCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnCapture == null) {
        break missingId;
      }

      id = R.id.btn_close;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_mode;
      MaterialButton btnMode = ViewBindings.findChildViewById(rootView, id);
      if (btnMode == null) {
        break missingId;
      }

      id = R.id.card_result;
      MaterialCardView cardResult = ViewBindings.findChildViewById(rootView, id);
      if (cardResult == null) {
        break missingId;
      }

      id = R.id.preview_view;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      // With the four buttons, the card and the preview found but tv_ai_badge missing, id is
      // R.id.tv_ai_badge when the block is left.
      id = R.id.tv_ai_badge;
      TextView tvAiBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvAiBadge == null) {
        break missingId;
      }

      id = R.id.tv_answer;
      TextView tvAnswer = ViewBindings.findChildViewById(rootView, id);
      if (tvAnswer == null) {
        break missingId;
      }

      id = R.id.tv_result_title;
      TextView tvResultTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvResultTitle == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Reached only after all ten lookups pass; a root other than a FrameLayout makes this cast
      // throw.
      return new ActivityPhotoAnswerBinding((FrameLayout) rootView, btnAiToggle, btnCapture,
          btnClose, btnMode, cardResult, previewView, tvAiBadge, tvAnswer, tvResultTitle, tvStatus);
    }
    // getResourceName gives the id's name, so the error points at the absent view instead of a
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
