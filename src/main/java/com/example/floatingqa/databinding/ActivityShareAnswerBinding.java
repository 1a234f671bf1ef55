/*
 * Inflates the activity_share_answer layout and holds typed references to sixteen of its views
 * plus its LinearLayout root, so callers reach each view through a field instead of a lookup. Both
 * inflate overloads end in bind. bind resolves every id below the root in a fixed order and builds
 * the object only once all of them are found. The first id that fails to resolve becomes a
 * NullPointerException naming that resource. The object keeps no state beyond these final
 * references, so it can be created once per inflated hierarchy and read freely afterwards.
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
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityShareAnswerBinding implements ViewBinding {
  /**
   * Held privately and exposed through getRoot, as the ViewBinding interface requires. Its type
   * comes from the cast in bind, so a root of any other class throws ClassCastException there
   * before this field is ever set.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field is final and non-null because bind calls the constructor only after each
   * lookup has returned a view, so no path leaves one unset.
   */
  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnCloseSession;

  @NonNull
  public final MaterialButton btnCopyCode;

  @NonNull
  public final MaterialButton btnModeGuest;

  @NonNull
  public final MaterialButton btnModeHost;

  @NonNull
  public final MaterialButton btnSend;

  @NonNull
  public final MaterialCardView cardAnswer;

  @NonNull
  public final TextInputEditText etQuestion;

  @NonNull
  public final TextInputEditText etSessionCode;

  @NonNull
  public final LinearLayout groupGuest;

  @NonNull
  public final LinearLayout groupHost;

  @NonNull
  public final TextView tvAnswerText;

  @NonNull
  public final TextView tvAnswerTitle;

  @NonNull
  public final TextView tvCode;

  @NonNull
  public final TextView tvGuestStatus;

  @NonNull
  public final TextView tvHostStatus;

  /**
   * Private, so instances come only from bind, which has already checked every argument; the
   * constructor just stores them.
   */
  private ActivityShareAnswerBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnCloseSession, @NonNull MaterialButton btnCopyCode,
      @NonNull MaterialButton btnModeGuest, @NonNull MaterialButton btnModeHost,
      @NonNull MaterialButton btnSend, @NonNull MaterialCardView cardAnswer,
      @NonNull TextInputEditText etQuestion, @NonNull TextInputEditText etSessionCode,
      @NonNull LinearLayout groupGuest, @NonNull LinearLayout groupHost,
      @NonNull TextView tvAnswerText, @NonNull TextView tvAnswerTitle, @NonNull TextView tvCode,
      @NonNull TextView tvGuestStatus, @NonNull TextView tvHostStatus) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCloseSession = btnCloseSession;
    this.btnCopyCode = btnCopyCode;
    this.btnModeGuest = btnModeGuest;
    this.btnModeHost = btnModeHost;
    this.btnSend = btnSend;
    this.cardAnswer = cardAnswer;
    this.etQuestion = etQuestion;
    this.etSessionCode = etSessionCode;
    this.groupGuest = groupGuest;
    this.groupHost = groupHost;
    this.tvAnswerText = tvAnswerText;
    this.tvAnswerTitle = tvAnswerTitle;
    this.tvCode = tvCode;
    this.tvGuestStatus = tvGuestStatus;
    this.tvHostStatus = tvHostStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Form with no parent: the root is not attached and gets no layout params from a parent, so the
   * caller must add it somewhere itself.
   */
  @NonNull
  public static ActivityShareAnswerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShareAnswerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, so a given parent only supplies layout params.
    // Attaching is done by hand below so that bind still receives the layout's own root rather
    // than the parent.
    View root = inflater.inflate(R.layout.activity_share_answer, parent, false);
    // attachToParent true requires a non-null parent; otherwise addView is called on null and
    // throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShareAnswerBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still in "id" so it can be reported.
    int id;
    // Labelled block: each failed lookup jumps past the return to the error code after the block,
    // so the code below the block runs only after a break.
    missingId: {
      // Lookups run in this fixed order, so when several views are absent the error names the
      // first of them, btn_back before btn_close_session and so on.
      id = R.id.btn_back;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_close_session;
      MaterialButton btnCloseSession = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSession == null) {
        break missingId;
      }

      id = R.id.btn_copy_code;
      MaterialButton btnCopyCode = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyCode == null) {
        break missingId;
      }

      id = R.id.btn_mode_guest;
      MaterialButton btnModeGuest = ViewBindings.findChildViewById(rootView, id);
      if (btnModeGuest == null) {
        break missingId;
      }

      id = R.id.btn_mode_host;
      MaterialButton btnModeHost = ViewBindings.findChildViewById(rootView, id);
      if (btnModeHost == null) {
        break missingId;
      }

      id = R.id.btn_send;
      MaterialButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.card_answer;
      MaterialCardView cardAnswer = ViewBindings.findChildViewById(rootView, id);
      if (cardAnswer == null) {
        break missingId;
      }

      id = R.id.et_question;
      TextInputEditText etQuestion = ViewBindings.findChildViewById(rootView, id);
      if (etQuestion == null) {
        break missingId;
      }

      id = R.id.et_session_code;
      TextInputEditText etSessionCode = ViewBindings.findChildViewById(rootView, id);
      if (etSessionCode == null) {
        break missingId;
      }

      id = R.id.group_guest;
      LinearLayout groupGuest = ViewBindings.findChildViewById(rootView, id);
      if (groupGuest == null) {
        break missingId;
      }

      id = R.id.group_host;
      LinearLayout groupHost = ViewBindings.findChildViewById(rootView, id);
      if (groupHost == null) {
        break missingId;
      }

      id = R.id.tv_answer_text;
      TextView tvAnswerText = ViewBindings.findChildViewById(rootView, id);
      if (tvAnswerText == null) {
        break missingId;
      }

      id = R.id.tv_answer_title;
      TextView tvAnswerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAnswerTitle == null) {
        break missingId;
      }

      id = R.id.tv_code;
      TextView tvCode = ViewBindings.findChildViewById(rootView, id);
      if (tvCode == null) {
        break missingId;
      }

      id = R.id.tv_guest_status;
      TextView tvGuestStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvGuestStatus == null) {
        break missingId;
      }

      id = R.id.tv_host_status;
      TextView tvHostStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvHostStatus == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeeded; the cast assumes the layout's root is a
      // LinearLayout.
      return new ActivityShareAnswerBinding((LinearLayout) rootView, btnBack, btnCloseSession,
          btnCopyCode, btnModeGuest, btnModeHost, btnSend, cardAnswer, etQuestion, etSessionCode,
          groupGuest, groupHost, tvAnswerText, tvAnswerTitle, tvCode, tvGuestStatus, tvHostStatus);
    }
    // Example: if only tv_code is missing, id still holds R.id.tv_code, getResourceName gives a
    // name of the form package:id/tv_code, and the exception message is the fixed prefix followed
    // by that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
