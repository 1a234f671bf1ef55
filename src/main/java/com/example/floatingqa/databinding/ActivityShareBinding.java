/*
 * Inflates the activity_share layout and binds five of its views (three MaterialButtons, an
 * ImageView and a ProgressBar) along with the LinearLayout root. inflate delegates to bind, which
 * looks up each id in order. bind constructs the binding only when all five resolve; otherwise it
 * throws a NullPointerException naming the first absent id.
 */
package com.example.floatingqa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.floatingqa.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityShareBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnShare;

  @NonNull
  public final ImageView ivPoster;

  @NonNull
  public final ProgressBar progress;

  /**
   * Reachable only from bind, so each argument has already been checked as non-null before it is
   * stored.
   */
  private ActivityShareBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnSave, @NonNull MaterialButton btnShare,
      @NonNull ImageView ivPoster, @NonNull ProgressBar progress) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSave = btnSave;
    this.btnShare = btnShare;
    this.ivPoster = ivPoster;
    this.progress = progress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params. Attaching happens separately so bind always
    // receives the inflated root, and a true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShareBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still in "id" so it can be reported.
    int id;
    // Any null lookup leaves this block early, so the return inside it is the only way to get a
    // binding.
    missingId: {
      id = R.id.btn_back;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_save;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btn_share;
      MaterialButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.iv_poster;
      ImageView ivPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivPoster == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      return new ActivityShareBinding((LinearLayout) rootView, btnBack, btnSave, btnShare, ivPoster,
          progress);
    }
    // Example: with btn_back present but btn_save absent, the block is left while id is
    // R.id.btn_save. The message then ends with that resource's package:id/btn_save name, and
    // btn_share is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
